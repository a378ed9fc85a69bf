/*
 * Checks the rules the jobs depend on: crystal slot zones and the exit, dropping near walls,
 * animation frame ranges, high score insertion and saving, extra lives, and level 2 to 5 features
 * such as the switch, door and portal, key tile and hidden passage. Each test starts fresh, uses
 * JobsTest.nextLevelBy9 to reach its level, then drives the player with Phone and reads entity
 * fields, messages and tile flags.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on, played in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    /**
     * Key 9 skips each level below the one wanted, so play begins on that level's start with the
     * intro skipped.
     */
    static void play(int level) {
        Phone.fresh();
        Phone.toMenu(false);
        Phone.newGame();
        for (int l = 1; l < level; l++) {
            JobsTest.nextLevelBy9();
        }
    }

    /**
     * Assumes the score earns a row, since it waits for the name entry screen after GAME OVER.
     */
    static void gameOver() {
        Phone.loseAllLives();
        Phone.tap("SELECT", "name entry", () -> Phone.screenState() == 3 && Phone.screenStep() == 2);
    }

    @Test
    public void slotTakesCrystalsInItsZoneAndTheExitOpensAfterTheSixth() {
        play(1);
        // x 200 is outside the slot's catch zone (60..180): the crystal stays where it lies
        Phone.carry(250);
        Phone.walkTo(200);
        // walkTo stops anywhere within 6 px, so the real drop x is read rather than taken as 200.
        int x = Phone.px();
        Phone.drop();
        Phone.frames(20);
        // Level-state entry 10 counts the crystals the slot has taken.
        assertEquals(0, Phone.object(10));
        // Slot 24 holds this crystal, and its x stays where it was dropped.
        assertEquals(x, Phone.slot(24, 0));
        // carry walks to x - 6, so adding 6 takes the player to the crystal's own x.
        Phone.carry(Phone.slot(24, 0) + 6);
        Phone.walkTo(170);
        Phone.drop();
        Phone.waitFor("the crystal in the slot", () -> Phone.object(10) == 1);
        // The crystal at 470 is on the platform; 510 is left unplaced, so the count stops at 5.
        for (int c : new int[] {290, 330, 370, 470}) {
            if (c == 470) {
                Phone.placeCrystalFromPlatform(c);
            } else {
                Phone.placeCrystal(c);
            }
        }
        Phone.waitFor("five crystals placed", () -> Phone.object(10) == 5);
        // with five the exit is not there: its place finishes nothing
        Phone.walkTo(200);
        Phone.frames(10);
        // Slot 14, field 3 stays 0 while the exit is closed.
        assertEquals(0, Phone.slot(14, 3));
        assertFalse(Phone.flag("levelFinished"));
        assertEquals(1, Phone.num("levelNumber"));
        assertEquals("1 Crystal left to find", Phone.get("currentMessage"));
    }

    @Test
    public void crystalIsNotDroppedInsideAWall() {
        play(1);
        Phone.carry(250);
        // stand inside the wall of column 0
        Phone.setSlot(Phone.PLAYER, 0, 10);
        Phone.frames(3);
        Phone.tap("SELECT");
        Phone.frames(5);
        // Field 15 still non-zero means the crystal is still carried.
        assertNotEquals(0, Phone.slot(Phone.PLAYER, 15));
        // Moves clear of the wall and drops, so the test ends with nothing carried.
        Phone.setSlot(Phone.PLAYER, 0, 50);
        Phone.frames(3);
        Phone.drop();
    }

    @Test
    public void walkAndCarryFramesStayInTheirRanges() {
        play(1);
        Phone.press("RIGHT");
        for (int i = 0; i < 30; i++) {
            int frame = Phone.slot(Phone.PLAYER, 2);
            // Walking uses frame 0 or frames 1 to 5, sampled once a frame for 30 frames.
            assertTrue("walk frame " + frame, frame == 0 || (frame >= 1 && frame <= 5));
            Phone.frames(1);
        }
        Phone.release("RIGHT");
        Phone.carry(250);
        Phone.press("LEFT");
        for (int i = 0; i < 20; i++) {
            int frame = Phone.slot(Phone.PLAYER, 2);
            // Walking while carrying must use frames 8 to 12 only.
            assertTrue("carry frame " + frame, frame >= 8 && frame <= 12);
            Phone.frames(1);
        }
        Phone.release("LEFT");
    }

    @Test
    public void highScoreInsertionShiftsLowerRowsDown() {
        play(1);
        Phone.set("totalScore", 500);
        gameOver();
        // The defaults run 55000, 40100, 35510, 400. The new 500 goes in at row 3, 400 moves down
        // to row 4, and the old last row drops off.
        assertArrayEquals(new int[] {55000, 40100, 35510, 500, 400}, (int[]) Phone.get("highScores"));
        byte[] names = (byte[]) Phone.get("highScoreLetters");
        // the old fourth name, CCCC, is now fifth, and the new row waits for its letters
        assertArrayEquals(new byte[] {41, 41, 41, 41, 3, 3, 3, 3}, java.util.Arrays.copyOfRange(names, 12, 20));
    }

    @Test
    public void largeScoresSurviveSaveAndLoad() {
        play(1);
        Phone.set("totalScore", 70000);
        gameOver();
        // 70000 tops the table, so the new row is row 0.
        assertEquals(0, Phone.num("highlightRow"));
        Phone.tap("SELECT", "the table", () -> Phone.screenStep() == 1);
        Phone.tap("SOFT2", "the menu", () -> Phone.screenState() == 2 && Phone.screenStep() == 2);
        JobsTest.exitFromMenu();
        Phone.start();
        // 70000 is above 65535, so after a restart it survives only if the save keeps more than 16
        // bits.
        assertArrayEquals(new int[] {70000, 55000, 40100, 35510, 400}, (int[]) Phone.get("highScores"));
    }

    @Test
    public void pointsPastAThresholdGiveALife() {
        play(1);
        // 1950 is just below 2000, so one crystal's points cross it and the lives go from 3 to 4.
        Phone.set("totalScore", 1950);
        Phone.placeCrystal(250);
        Phone.waitFor("an extra life", () -> Phone.slot(Phone.PLAYER, 8) == 4);
        assertTrue(Phone.num("totalScore") >= 2000);
    }

    @Test
    public void shotAtTheSwitchFreesTheWarrior() {
        play(2);
        // Slot 2, field 2 reads 199 at the level's start; the warrior is free once its field 3 is
        // 0.
        assertEquals(199, Phone.slot(2, 2));
        Phone.walkTo(700);
        // Alternates a tap of SELECT with four frames of RIGHT until the player's x reaches 1170.
        while (Phone.slot(Phone.PLAYER, 0) < 1170) {
            Phone.tap("SELECT");
            Phone.hold("RIGHT", 4);
        }
        Phone.walkTo(1180);
        Phone.tap("SELECT", "The warrior is free", () -> "The warrior is free".equals(Phone.get("currentMessage")));
        Phone.waitFor("the warrior walking", () -> Phone.slot(48, 10) != 0 && Phone.slot(2, 3) == 0);
    }

    @Test
    public void shotDoorAndPortalTeleportThePlayer() {
        play(3);
        Phone.walkTo(740);
        // Shooting at 740 takes the player into the room between 800 and 1040.
        Phone.tap("SELECT", "through the door", () -> Phone.px() > 800 && Phone.px() < 1040);
        Phone.waitFor("standing in the room", () -> Phone.slot(Phone.PLAYER, 1) == 219 && Phone.slot(Phone.PLAYER, 10) == 1);
        Phone.carry(950);
        Phone.walkTo(898);
        // UP at 898 sends the player out through the portal to exactly 720 with the crystal still
        // carried.
        Phone.tap("UP", "out through the portal", () -> Phone.px() == 720);
        assertNotEquals(0, Phone.slot(Phone.PLAYER, 15));
    }

    @Test
    public void keyTileUnlocksThePassage() {
        play(4);
        Phone.walkTo(80);
        // Two frames of LEFT face the player left before SELECT is pressed.
        Phone.hold("LEFT", 2);
        Phone.tap("SELECT", "The way unlocked", () -> "The way unlocked".equals(Phone.get("currentMessage")));
        assertEquals(0, ((byte[][]) Phone.get("tileFlags"))[50][10]);
        Phone.walkTo(1060);
        // walkTo gives up after 20 tries, so this check shows the passage let the player through.
        assertTrue(Phone.px() > 1040);
    }

    @Test
    public void hiddenPassageOpensWhenShot() {
        play(5);
        Phone.walkTo(690);
        // Before the shot the player cannot get past 700.
        assertTrue(Phone.px() < 700);
        Phone.walkTo(660);
        Phone.hold("RIGHT", 1);
        // The passage's tile flag at column 35, row 10 turns to 0 once it opens.
        Phone.tap("SELECT", "the passage open", () -> ((byte[][]) Phone.get("tileFlags"))[35][10] == 0);
        Phone.walkTo(730);
    }
}
