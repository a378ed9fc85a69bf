/*
 * Drives the AstralMobile MIDlet through Phone, one test for each thing the game does: the sound
 * prompt, the logo and menus, help, high scores, exiting and saving, intros, level select, play,
 * pausing, Skull Death, lives, name entry, the ending, and hiding the canvas. Each test taps keys
 * and then waits on game fields that Phone reads by reflection, so a wrong screen shows up as a
 * timeout rather than a hang. Each test opens with Phone.fresh(), which deletes the "astralmobile"
 * record store once a MIDlet has run, so saved progress from an earlier test does not leak in.
 * Phone keeps the current MIDlet and canvas in static fields, and every read goes to the instance
 * the latest start left. The helpers below are also shared by RulesTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test for each job of the game, played with the phone's keys in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * X positions of level 1's four floor crystals, placed one by one in job10; the other two lie
     * on the platform at 470 and 510.
     */
    static final int[] LEVEL1_CRYSTALS = {250, 290, 330, 370};

    /** Finishes the level in play with key '9', then steps through the next level's intro. */
    static void nextLevelBy9() {
        // The level is read before the tap so the wait can ask for exactly one more;
        // skipLevelIntro then waits for the "Level N" screen and taps on into play.
        int level = Phone.num("levelNumber");
        Phone.tap("9", "the next level", () -> Phone.num("levelNumber") == level + 1);
        Phone.skipLevelIntro();
    }

    /** Pauses play and takes Exit back to the title menu. */
    static void quitToMenu() {
        // Level-state entry 88 turns to 1 while the pause menu is up and back to 0 on resume, as
        // job11 shows.
        Phone.tap("SOFT2", "pause", () -> Phone.object(88) == 1);
        Phone.tap("DOWN", "Exit", () -> Phone.num("menuSelection") == 1);
        // Screen state 2 with step 2 is the title menu, the same test Phone.toMenu ends on.
        Phone.tap("SELECT", "the menu", () -> Phone.screenState() == 2 && Phone.screenStep() == 2);
    }

    /**
     * Expects the cursor on the first item: one UP from 0 wraps to 4, Exit, as job03 checks, while
     * from any other item the wait times out. The MIDlet has ended once its gameThread field reads
     * null.
     */
    static void exitFromMenu() {
        Phone.tap("UP", "Exit", () -> Phone.num("menuSelection") == 4);
        Phone.tap("SELECT", "the MIDlet destroyed", () -> Phone.get("gameThread") == null);
    }

    /**
     * True when the slot's x is within 119 px of the player's x and its field 10 is 1, the value
     * job13 reads as the player being in play. For example, a unit at 1000 with the player at 900
     * gives 100, which is under 120.
     */
    static boolean nearUnit(int slot) {
        return Math.abs(Phone.slot(slot, 0) - Phone.px()) < 120 && Phone.slot(slot, 10) == 1;
    }

    static byte[] record(int id) throws Exception {
        // Passing false opens the existing store without creating one, so this throws if the game
        // has saved nothing yet.
        RecordStore rs = RecordStore.openRecordStore("astralmobile", false);
        try {
            return rs.getRecord(id);
        } finally {
            // Closing in finally keeps each open matched by a close even when getRecord throws.
            rs.closeRecordStore();
        }
    }

    @Test
    public void job01_soundPromptYesPlaysMusicNoStaysSilent() {
        // At the sound prompt, SOFT2 answers yes and SOFT1 answers no.
        Phone.fresh();
        // "Do you want sound?" in white across the middle
        assertTrue(Phone.drawn(0xffffff, 100, 115));
        Phone.tap("SOFT2", "the title", () -> Phone.screenStep() == 2);
        Player music = (Player) Phone.get("musicPlayer");
        assertNotNull(music);
        // Player states rise from UNREALIZED through REALIZED and PREFETCHED to STARTED, so this
        // accepts either a prefetched or a playing player.
        assertTrue(music.getState() >= Player.PREFETCHED);
        assertTrue(Phone.flag("soundEnabled"));

        // The second start takes the other answer, which must leave no player at all.
        Phone.fresh();
        Phone.tap("SOFT1", "the title", () -> Phone.screenStep() == 2);
        assertNull(Phone.get("musicPlayer"));
        assertFalse(Phone.flag("soundEnabled"));
        // From the title, SOFT2 moves on to the logo, screen state 1.
        Phone.tap("SOFT2", "the logo", () -> Phone.screenState() == 1);
    }

    @Test
    public void job02_logoCreditsAndAbout() {
        Phone.fresh();
        Phone.tap("SOFT1", "the title", () -> Phone.screenStep() == 2);
        Phone.tap("SOFT2", "the logo", () -> Phone.screenState() == 1 && Phone.screenStep() == 1);
        // the logo is drawn in the middle of the background
        assertEquals(0xc8a028, Phone.pixel(88, 104));
        // The credits are step 1 of the sequence while the screen state stays at 1.
        Phone.tap("SOFT2", "the credits", () -> Phone.num("sequenceStep") == 1);
        assertEquals(1, Phone.screenState());
        Phone.tap("SOFT2", "the menu", () -> Phone.screenState() == 2 && Phone.screenStep() == 2);
        // Three DOWN taps from item 0 reach item 3, About. The taps are not checked one by one;
        // only the final selection is awaited.
        for (int i = 0; i < 3; i++) {
            Phone.tap("DOWN");
        }
        Phone.waitFor("About", () -> Phone.num("menuSelection") == 3);
        // Choosing About goes back to the logo screen, not to a page of its own.
        Phone.tap("SELECT", "the logo again", () -> Phone.screenState() == 1 && Phone.screenStep() == 1);
    }

    @Test
    public void job03_titleMenuCursorWraps() {
        Phone.fresh();
        Phone.toMenu(false);
        // A new menu opens on item 0, so UP wraps to the last item, 4, and DOWN wraps back to 0.
        assertEquals(0, Phone.num("menuSelection"));
        Phone.tap("UP", "the last item", () -> Phone.num("menuSelection") == 4);
        Phone.tap("DOWN", "the first item", () -> Phone.num("menuSelection") == 0);
        Phone.tap("DOWN", "Help", () -> Phone.num("menuSelection") == 1);
        // SOFT2 also chooses the item under the cursor; help pages use steps from 5 upward.
        Phone.tap("SOFT2", "Help chosen", () -> Phone.screenStep() >= 5);
    }

    @Test
    public void job04_helpPagesThenMenu() {
        Phone.fresh();
        Phone.toMenu(false);
        Phone.tap("DOWN", "Help", () -> Phone.num("menuSelection") == 1);
        Phone.tap("SELECT");
        Set<Integer> pages = new HashSet<Integer>();
        // Records each page's step and presses Next until the menu returns. The 20-page cap stops
        // a page that never advances from looping forever.
        for (int i = 0; i < 20 && !(Phone.screenState() == 2 && Phone.screenStep() == 2); i++) {
            pages.add(Phone.screenStep());
            Phone.tap("SOFT2");
            Phone.frames(3);
        }
        // Passing the set as the message prints the steps actually seen if a page is missing.
        assertTrue(pages.toString(), pages.contains(6) && pages.contains(7) && pages.contains(8) && pages.contains(9));
        Phone.waitFor("the menu", () -> Phone.screenState() == 2 && Phone.screenStep() == 2);
    }

    @Test
    public void job05_highScoreTable() {
        Phone.fresh();
        Phone.toMenu(false);
        // Two DOWN taps from item 0 reach item 2, High scores.
        Phone.tap("DOWN");
        Phone.tap("DOWN", "High scores", () -> Phone.num("menuSelection") == 2);
        Phone.tap("SELECT", "the table", () -> Phone.screenState() == 3 && Phone.screenStep() == 1);
        String[] rows = (String[]) Phone.get("highScoreTexts");
        // With no saved store, these texts come from the game's default table.
        assertEquals("AXEL", rows[3]);
        assertEquals("55000", rows[4]);
        assertEquals("130", rows[12]);
        Phone.tap("SOFT2", "the menu", () -> Phone.screenState() == 2);
    }

    @Test
    public void job06_exitSavesStopsMusicAndEnds() throws Exception {
        Phone.fresh();
        // Answering yes to sound, so there is music for the exit to stop.
        Phone.toMenu(true);
        Phone.waitFor("music", () -> Phone.flag("isSoundReady"));
        // The player is kept before exiting, so its state can still be checked after the MIDlet is
        // gone.
        Player music = (Player) Phone.get("musicPlayer");
        exitFromMenu();
        // Below STARTED means the music has stopped.
        assertTrue(music.getState() < Player.STARTED);
        assertFalse(Phone.flag("isSoundReady"));
        assertNotEquals("AstralMobile", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
        // Record 1's first byte is the highest level reached; it is still 1 after a fresh start
        // with no level finished.
        assertEquals(1, record(1)[0]);
        assertEquals(21, record(2).length);
        // Bytes 2 and 3 of record 3 are read big-endian. Masking with 255 undoes Java's sign
        // extension: 55000 is 0xD6D8, so byte 2 is 0xD6 (214, stored as -42) and byte 3 is 0xD8
        // (216), and 214 << 8 | 216 gives 55000.
        assertEquals(55000, ((record(3)[2] & 255) << 8) | (record(3)[3] & 255));
    }

    @Test
    public void job07_newGameWithIntroStartsLevel1() {
        Phone.fresh();
        Phone.toMenu(false);
        // A reached level of 2 makes Start offer New Game / Continue at step 3, rather than going
        // straight to step 4 as job09 does.
        Phone.set("highestLevel", (byte) 2);
        Phone.tap("SELECT", "New Game / Continue", () -> Phone.screenStep() == 3);
        Phone.tap("SELECT", "Show me intro", () -> Phone.screenStep() == 4 && Phone.num("menuSelection") == 0);
        Phone.tap("SELECT", "the story", () -> Phone.screenStep() == 10);
        // Presses Next at most ten times until the story reaches its second step; after that the
        // sequence runs on by itself.
        for (int page = 0; page < 10 && Phone.num("sequenceStep") < 2; page++) {
            Phone.tap("SOFT2");
        }
        Phone.waitFor("the second image", () -> Phone.num("sequenceStep") >= 7);
        Phone.waitFor("Level 1", () -> Phone.screenState() == 6 && Phone.phase() == 1);
        assertEquals(1, Phone.num("levelNumber"));
    }

    @Test
    public void job08_levelSelectStepsThroughReachedLevels() throws Exception {
        Phone.fresh();
        Phone.toMenu(false);
        // Two level finishes with key 9 bring the reached level to 3, so Continue opens the level
        // select on column 3.
        Phone.newGame();
        nextLevelBy9();
        nextLevelBy9();
        quitToMenu();
        Phone.tap("SELECT", "New Game / Continue", () -> Phone.screenStep() == 3);
        Phone.tap("DOWN", "Continue", () -> Phone.num("menuSelection") == 1);
        Phone.tap("SELECT", "the level select", () -> Phone.screenStep() == 11 && Phone.num("columnIndex") == 3);
        // Key 2 steps down a level and key 8 steps up one.
        Phone.tap("2", "level 2", () -> Phone.num("columnIndex") == 2);
        Phone.tap("8", "level 3", () -> Phone.num("columnIndex") == 3);
        // SOFT1 on the highest level reached wraps round to level 1.
        Phone.tap("SOFT1", "wrapped to level 1", () -> Phone.num("columnIndex") == 1);
        Phone.tap("SOFT1", "level 2", () -> Phone.num("columnIndex") == 2);
        // the left soft key steps on, so its label is the narrow "Next", not "Select"
        int labelEnd = 0;
        // Keeps the largest x in the left half of rows 196 to 207 that has a white pixel. Since x
        // is the outer loop, the last white pixel found is the rightmost, which marks where the
        // soft key's label ends.
        for (int x = 0; x < 88; x++) {
            for (int y = 196; y < 208; y++) {
                labelEnd = Phone.pixel(x, y) == 0xffffff ? x : labelEnd;
            }
        }
        // The label has to end more than 2 px short of where "Select" in the small bold font would
        // end.
        assertTrue(labelEnd < Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("Select") - 2);
        Phone.tap("2", "level 1", () -> Phone.num("columnIndex") == 1);
        Phone.tap("SELECT", "level 1 starts", () -> Phone.screenState() == 6);
        assertEquals(1, Phone.num("levelNumber"));
        // finishing a lower level keeps the highest level reached in the saved progress
        Phone.skipLevelIntro();
        nextLevelBy9();
        // Finishing level 1 would save 2; the saved 3 shows the higher level reached is kept.
        assertEquals(3, record(1)[0]);
    }

    @Test
    public void job09_levelIntroThenPlay() {
        Phone.fresh();
        Phone.toMenu(false);
        // With no saved progress, Start goes straight to the intro choice at step 4.
        Phone.tap("SELECT", "Show / Skip", () -> Phone.screenStep() == 4);
        Phone.tap("DOWN", "Skip Intro", () -> Phone.num("menuSelection") == 1);
        Phone.tap("SELECT", "Level 1", () -> Phone.phase() == 1 && Phone.screenStep() == 1);
        Phone.tap("SOFT2", "the level text", () -> Phone.screenStep() == 2);
        // SELECT starts play from the level text just as SOFT2 does in skipLevelIntro.
        Phone.tap("SELECT", "play", () -> Phone.phase() == 3);
        // Field 30 counts down the spawn blink; pixels read before it reaches 0 may miss the
        // player.
        Phone.waitFor("the spawn blink to end", () -> Phone.slot(Phone.PLAYER, 30) == 0);
        Phone.frames(2);
        // the floor of the map, the HUD strip and the player
        assertEquals(0x78553c, Phone.pixel(20, 170));
        assertEquals(0x282838, Phone.pixel(2, 182));
        assertTrue(Phone.drawn(0x4682ff, 140, 159));
    }

    @Test
    public void job10_playLevel1ToItsExit() throws Exception {
        Phone.fresh();
        Phone.toMenu(false);
        Phone.newGame();
        // Field 1 is the player's y. The floor is at 219, the same height placeCrystalFromPlatform
        // waits for on the way down.
        assertEquals(219, Phone.slot(Phone.PLAYER, 1));
        for (int x : LEVEL1_CRYSTALS) {
            Phone.placeCrystal(x);
        }
        // the last two crystals wait on the platform at the top of the ladder in column 20
        for (int x : new int[] {470, 510}) {
            Phone.placeCrystalFromPlatform(x);
        }
        Phone.waitFor("Go to exit!", () -> "Go to exit!".equals(Phone.get("currentMessage")));
        assertEquals(0, Phone.slot(91, 3));
        // RIGHT is held until the next level's intro appears, so the player walks through the open
        // exit.
        Phone.press("RIGHT");
        Phone.waitFor("level 2", () -> Phone.num("levelNumber") == 2 && Phone.screenState() == 6);
        Phone.release("RIGHT");
        // Finishing level 1 saves 2 as the highest level reached.
        assertEquals(2, record(1)[0]);
    }

    @Test
    public void job11_pauseResumeAndExit() {
        Phone.fresh();
        Phone.toMenu(false);
        Phone.newGame();
        // Key 0 opens the pause menu just as SOFT2 does.
        Phone.tap("0", "the pause menu", () -> Phone.object(88) == 1);
        int x = Phone.px();
        Phone.hold("RIGHT", 10);
        // While paused, ten frames of RIGHT must not move the player.
        assertEquals(x, Phone.px());
        Phone.tap("SELECT", "resumed", () -> Phone.object(88) == 0);
        Phone.press("RIGHT");
        // Moving more than 10 px shows that play and input have resumed.
        Phone.waitFor("walking on", () -> Phone.px() > x + 10);
        Phone.release("RIGHT");
        Phone.tap("SOFT2", "the pause menu", () -> Phone.object(88) == 1);
        Phone.tap("DOWN", "Exit", () -> Phone.num("menuSelection") == 1);
        // In the pause menu SOFT2 confirms Exit, where quitToMenu uses SELECT.
        Phone.tap("SOFT2", "the title menu", () -> Phone.screenState() == 2 && Phone.screenStep() == 2);
    }

    @Test
    public void job12_skullDeathDestroysEnemiesOnScreen() {
        Phone.fresh();
        Phone.toMenu(false);
        Phone.newGame();
        nextLevelBy9();
        // two crystals bring the mana to full
        Phone.placeCrystal(250);
        Phone.placeCrystal(290);
        // Energy above 175 counts as full mana here.
        Phone.waitFor("full mana", () -> Phone.num("energy") > 175);
        // carrying a crystal keeps the units from shooting while the player walks up to them
        Phone.carry(330);
        Phone.walkTo(900);
        // Waits for unit slot 32 or 33 to be in play and near the player.
        Phone.waitFor("a unit on screen", () -> nearUnit(32) || nearUnit(33));
        // Field 5 is the player's health; Skull Death must take at least 30 of it.
        int health = Phone.slot(Phone.PLAYER, 5);
        int score = Phone.num("totalScore");
        assertTrue(health > 40);
        // 100 for Skull Death and 55 for each type-2 unit it destroys
        Phone.tap("ASTERISK", "Skull Death", () -> Phone.num("totalScore") >= score + 155);
        // The spell leaves energy below 100.
        assertTrue(Phone.num("energy") < 100);
        assertTrue(Phone.slot(Phone.PLAYER, 5) <= health - 30);
    }

    @Test
    public void job13_deathCostsALifeThenGameOver() {
        Phone.fresh();
        Phone.toMenu(false);
        Phone.newGame();
        // The player starts with 3 lives in field 8. Setting health to 0 costs one life each time,
        // and after every loss except the last the player comes back with 150 health.
        for (int lives = 3; lives > 0; lives--) {
            assertEquals(lives, Phone.slot(Phone.PLAYER, 8));
            Phone.setSlot(Phone.PLAYER, 5, 0);
            // Copied to a final local, because the lambda below cannot capture the loop variable
            // that changes.
            int left = lives - 1;
            Phone.waitFor("a life lost", () -> Phone.slot(Phone.PLAYER, 8) == left);
            if (left > 0) {
                Phone.waitFor("back in play", () -> Phone.slot(Phone.PLAYER, 10) == 1 && Phone.slot(Phone.PLAYER, 5) == 150);
            }
        }
        Phone.waitFor("GAME OVER", () -> "GAME OVER".equals(Phone.get("currentMessage")) && Phone.flag("isGameOver"));
        Phone.tap("SELECT", "the menu", () -> Phone.screenState() == 2);
    }

    @Test
    public void job14_nameEntryIsKeptAfterRestart() {
        Phone.fresh();
        Phone.toMenu(false);
        Phone.newGame();
        Phone.placeCrystal(250);
        Phone.placeCrystal(290);
        // A score above 130 is enough to enter the table; highlightRow 4 then shows the new row
        // went in last.
        Phone.waitFor("a score above 130", () -> Phone.num("totalScore") > 130);
        Phone.loseAllLives();
        Phone.tap("SELECT", "name entry", () -> Phone.screenState() == 3 && Phone.screenStep() == 2);
        assertEquals(4, Phone.num("highlightRow"));
        // one frame a press: a held key repeats every fourth frame
        byte[] name = (byte[]) Phone.get("highScoreLetters");
        // A new row's letters start at 41, and UP wraps that to 0, a space, then to 1, A.
        Phone.hold("UP", 1);
        Phone.waitFor("a space", () -> name[16] == 0);
        Phone.hold("UP", 1);
        Phone.waitFor("A", () -> name[16] == 1);
        Phone.hold("RIGHT", 1);
        Phone.waitFor("the second letter", () -> Phone.num("nameCursor") == 1);
        // moving the cursor leaves the letters as they are
        assertEquals(41, name[17]);
        // Three UP presses take the second letter from 41 through 0 and 1 to 2, so the row reads
        // AB with its last two letters untouched.
        for (int letter = 0; letter <= 2; letter++) {
            int l = letter;
            Phone.hold("UP", 1);
            Phone.waitFor("letter " + l, () -> name[17] == l);
        }
        Phone.hold("LEFT", 1);
        Phone.waitFor("the first letter", () -> Phone.num("nameCursor") == 0);
        assertEquals(1, name[16]);
        Phone.tap("SELECT", "the table", () -> Phone.screenStep() == 1);
        assertEquals("AB__", ((String[]) Phone.get("highScoreTexts"))[11]);
        Phone.tap("SOFT2", "the menu", () -> Phone.screenState() == 2 && Phone.screenStep() == 2);
        exitFromMenu();

        // start, not fresh, keeps the record store, so the table read back comes from what was
        // saved.
        Phone.start();
        Phone.toMenu(false);
        Phone.tap("DOWN");
        Phone.tap("DOWN", "High scores", () -> Phone.num("menuSelection") == 2);
        Phone.tap("SELECT", "the table", () -> Phone.screenState() == 3 && Phone.screenStep() == 1);
        assertEquals("AB__", ((String[]) Phone.get("highScoreTexts"))[11]);
    }

    @Test
    public void job15_endingAfterLevel9() {
        Phone.fresh();
        Phone.toMenu(false);
        Phone.newGame();
        // Eight level finishes from level 1 reach level 9.
        for (int level = 1; level < 9; level++) {
            nextLevelBy9();
        }
        // Level 9's six crystals, all on the floor, so none needs the ladder.
        for (int x : new int[] {250, 290, 330, 370, 410, 450}) {
            Phone.placeCrystal(x);
        }
        Phone.waitFor("Go to exit!", () -> "Go to exit!".equals(Phone.get("currentMessage")));
        // the exit sends the player on into the pocket before the finish tile
        Phone.press("RIGHT");
        // RIGHT is held until the player is between 800 and 939, before walking on to 905.
        Phone.waitFor("the pocket", () -> Phone.px() >= 800 && Phone.px() < 940);
        Phone.release("RIGHT");
        Phone.walkTo(905);
        // Screen state 9 is the ending, which runs its pictures up to step 13 before SOFT2 goes
        // on.
        Phone.waitFor("the ending", () -> Phone.screenState() == 9);
        Phone.waitFor("the ending's pictures", () -> Phone.num("sequenceStep") >= 6);
        Phone.waitFor("THE END", () -> Phone.num("sequenceStep") == 13);
        Phone.tap("SOFT2", "the high scores", () -> Phone.screenState() == 3);
        // A fresh start's score after nine levels is expected to make the table.
        assertTrue(Phone.flag("isNewHighScore"));
    }

    @Test
    public void job16_progressKeptAfterRestart() {
        Phone.fresh();
        Phone.toMenu(false);
        Phone.newGame();
        nextLevelBy9();
        quitToMenu();
        exitFromMenu();

        Phone.start();
        // The reached level is loaded from the store at start, before any menu is shown.
        assertEquals(2, Phone.num("highestLevel"));
        Phone.toMenu(false);
        Phone.tap("SELECT", "New Game / Continue", () -> Phone.screenStep() == 3);
        Phone.tap("DOWN", "Continue", () -> Phone.num("menuSelection") == 1);
        // Continue opens the level select on the highest level reached.
        Phone.tap("SELECT", "the level select", () -> Phone.screenStep() == 11 && Phone.num("columnIndex") == 2);
    }

    @Test
    public void job17_key9FinishesTheLevel() {
        Phone.fresh();
        Phone.toMenu(false);
        Phone.newGame();
        // Key 9 finishes level 1 at once and goes to Level 2's intro.
        Phone.tap("9", "the level finished", () -> Phone.num("levelNumber") == 2);
        Phone.waitFor("Level 2", () -> Phone.screenState() == 6 && Phone.phase() == 1);
    }

    @Test
    public void job18_hiddenStopsTheThreadShownGoesOn() {
        Phone.fresh();
        Phone.toMenu(false);
        Phone.newGame();
        Phone.walkTo(120);
        // The thread is kept because the field goes null once the canvas is hidden.
        Thread thread = (Thread) Phone.get("gameThread");
        Display display = Display.getDisplay(Phone.midlet);
        // Showing a Form hides the canvas, which ends the game thread.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the thread to end", () -> !thread.isAlive());
        assertNull(Phone.get("gameThread"));
        // Making the canvas current again must start a new thread.
        display.setCurrent((javax.microedition.lcdui.Displayable) Phone.screen);
        Phone.waitFor("a new thread", () -> Phone.get("gameThread") != null);
        Phone.waitFor("the canvas to be current", () -> display.getCurrent() == Phone.screen);
        // Play carries on where it stopped: still in phase 3, with x within 6 of 120.
        assertEquals(3, Phone.phase());
        assertEquals(120, Phone.px(), 6);
        Phone.press("RIGHT");
        Phone.waitFor("walking on", () -> Phone.px() > 140);
        Phone.release("RIGHT");
    }
}
