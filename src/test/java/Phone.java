import java.lang.reflect.Field;
import java.util.Enumeration;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the AstralMobile MIDlet in MicroEmulator's headless host (J2SE device, record stores in
 * memory), presses the phone's keys and reads back the game's fields. Each start loads the
 * MIDlet's classes afresh, as a new start on the phone does; the record stores stay.
 */
final class Phone {
    static final long TIMEOUT = 45000;
    static final int PLAYER = 49;
    static MIDlet midlet;
    static Object screen;

    /** A new start with no saved progress. */
    static void fresh() {
        if (midlet != null) {
            try {
                MIDletBridge.getRecordStoreManager().deleteRecordStore("astralmobile");
            } catch (Exception e) {
                // nothing saved yet
            }
        }
        start();
    }

    /** Starts the MIDlet again in the same host, keeping what it saved. */
    static void start() {
        Object old = screen;
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"AstralMobile"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the first screen", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m == null || !m.getClass().getName().equals("AstralMobile")) {
                return false;
            }
            midlet = m;
            screen = read(m, "screen");
            return screen != old && num("screenState") == 0 && num("screenStep") == 1;
        });
    }

    static J2SEButton button(String name) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            Object b = e.nextElement();
            if (b instanceof J2SEButton && ((J2SEButton) b).getName().equals(name)) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void press(String name) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
    }

    /**
     * Lets a key go; the host reports the release 50 ms later, so a new press waits for it. The
     * soft keys and 0 act through inputState, which keyReleased sets and every flush clears, so a
     * release reported after a frame has read inputState and before it is flushed is lost. Those
     * keys are let go between frames.
     */
    static void release(String name) {
        if (!((name.startsWith("SOFT") || name.equals("0")) && releasedBetweenFrames(name))) {
            ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
        }
        frames(2);
    }

    /**
     * Lets a key go while the game thread waits on the canvas between frames, and keeps it
     * waiting until keyReleased has set inputState. Returns false, with the key still down, when
     * the game thread does not wait within a quarter second, as while a text page waits for Next.
     */
    static boolean releasedBetweenFrames(String name) {
        Object game = get("gameThread");
        for (long end = System.currentTimeMillis() + 250; game instanceof Thread && System.currentTimeMillis() < end;) {
            synchronized (screen) {
                if (((Thread) game).getState() == Thread.State.TIMED_WAITING) {
                    ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
                    waitFor("the release of " + name, () -> num("inputState") != 0);
                    return true;
                }
            }
            Thread.yield();
        }
        return false;
    }

    /** Holds a key down for some frames, then lets it go. */
    static void hold(String name, int frames) {
        press(name);
        frames(frames);
        release(name);
        frames(1);
    }

    static void tap(String name) {
        hold(name, 3);
    }

    /** Taps a key, then waits for what it should bring about. */
    static void tap(String name, String what, Condition c) {
        tap(name);
        waitFor(what, c);
    }

    static void frames(int n) {
        try {
            Thread.sleep(62L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            while (!c.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(15);
            }
        } catch (RuntimeException e) {
            throw new AssertionError(what, e);
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    static Field field(Class k, String name) {
        for (; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object read(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        return read(screen, name);
    }

    static int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean flag(String name) {
        return num(name) != 0;
    }

    static void set(String name, Object value) {
        try {
            field(screen.getClass(), name).set(screen, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Field k of entity slot s. */
    static int slot(int s, int k) {
        return ((short[]) get("entities"))[s * 32 + k];
    }

    /** entities[levelStateBase + k]: the level's flags and markers. */
    static int object(int k) {
        return ((short[]) get("entities"))[2944 + k];
    }

    static void setSlot(int s, int k, int v) {
        ((short[]) get("entities"))[s * 32 + k] = (short) v;
    }

    static int px() {
        return slot(PLAYER, 0);
    }

    static int screenState() {
        return num("screenState");
    }

    static int screenStep() {
        return num("screenStep");
    }

    static int phase() {
        return num("gamePhase");
    }

    /** The colour of a pixel the game last pushed to the screen. */
    static int pixel(int x, int y) {
        Image img = (Image) get("offscreenBuffer");
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Whether any pixel of a row band has the colour. */
    static boolean drawn(int colour, int y0, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = 0; x < 176; x++) {
                if (pixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Answers the sound prompt and steps through the title, logo and credits to the menu. */
    static void toMenu(boolean sound) {
        tap(sound ? "SOFT2" : "SOFT1", "the title", () -> screenStep() == 2);
        tap("SOFT2", "the logo", () -> screenState() == 1 && screenStep() == 1);
        tap("SOFT2", "the credits", () -> num("sequenceStep") == 1);
        tap("SOFT2", "the menu", () -> screenState() == 2 && screenStep() == 2);
    }

    /** From the menu: Start, New Game when offered, Skip Intro, then through the level intro. */
    static void newGame() {
        tap("SELECT", "the start menu", () -> screenStep() == 3 || screenStep() == 4);
        if (screenStep() == 3) {
            tap("SELECT", "the intro menu", () -> screenStep() == 4);
        }
        tap("DOWN", "Skip Intro", () -> num("menuSelection") == 1);
        tap("SELECT", "the level intro", () -> screenState() == 6 && phase() == 1 && screenStep() == 1);
        skipLevelIntro();
    }

    /** Steps over "Level N" and the level's text into play. */
    static void skipLevelIntro() {
        waitFor("Level N", () -> screenState() == 6 && phase() == 1 && screenStep() == 1);
        tap("SOFT2", "the level text", () -> screenStep() == 2);
        tap("SOFT2", "play", () -> phase() == 3);
        frames(5);
    }

    /** Walks the player until x is within 6 px of the target. */
    static void walkTo(int x) {
        for (int tries = 0; tries < 20 && Math.abs(px() - x) > 6; tries++) {
            boolean right = px() < x;
            String key = right ? "RIGHT" : "LEFT";
            press(key);
            waitFor("x " + x, () -> Math.abs(px() - x) <= 12 || (px() < x) != right);
            release(key);
            frames(3);
            if (Math.abs(px() - x) > 6) {
                hold(px() < x ? "RIGHT" : "LEFT", 1);
            }
        }
    }

    /** Takes the player's health away until no life is left and the game is over. */
    static void loseAllLives() {
        for (int lives = slot(PLAYER, 8); lives > 0; lives--) {
            int left = lives - 1;
            waitFor("the player in play", () -> slot(PLAYER, 10) == 1);
            setSlot(PLAYER, 5, 0);
            waitFor("a life lost", () -> slot(PLAYER, 8) == left);
        }
        waitFor("GAME OVER", () -> "GAME OVER".equals(get("currentMessage")) && flag("isGameOver"));
    }

    /** Walks to the crystal at x and picks it up. */
    static void carry(int x) {
        walkTo(x - 6);
        tap("SELECT", "a carried crystal", () -> slot(PLAYER, 15) != 0);
    }

    static void drop() {
        tap("SELECT", "the crystal dropped", () -> slot(PLAYER, 15) == 0);
    }

    /** Picks up the crystal at x, carries it to the slot's catch zone and drops it there. */
    static void placeCrystal(int x) {
        carry(x);
        walkTo(150);
        drop();
    }

    /** The same for a crystal on level 1's platform, up and down the ladder in column 20. */
    static void placeCrystalFromPlatform(int x) {
        walkTo(410);
        press("UP");
        waitFor("the top of the ladder", () -> slot(PLAYER, 1) == 139);
        release("UP");
        carry(x);
        walkTo(410);
        press("DOWN");
        waitFor("the floor", () -> slot(PLAYER, 1) == 219);
        release("DOWN");
        walkTo(150);
        drop();
    }
}
