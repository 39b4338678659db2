package dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged game jar in MicroEmulator's headless host, as a player starts it, and
 * presses keys on its keypad. Game state is read back through the game's static fields.
 */
final class Harness {
    static final int FIRE = -20, LSK = -21, RSK = -22, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;

    /** Class loader of the game started last. */
    private static ClassLoader game;

    private Harness() {}

    /** Starts the MIDlet from the jar (once per test JVM) and waits for its GameWorld. */
    static void start() throws Exception {
        if (game == null) {
            launch();
            if (game == null) {
                throw new IllegalStateException("the MIDlet did not start");
            }
        }
    }

    /**
     * Starts the jar in a new headless host, with the host arguments given (e.g. "--rms", "file",
     * which wins over the "--rms memory" that Headless puts first), and waits for the game.
     */
    static void launch(String... hostArgs) throws Exception {
        final String[] args = new String[hostArgs.length + 3];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        args[hostArgs.length] = "--device";
        args[hostArgs.length + 1] = "org/microemu/device/default/pmgame.xml";
        args[hostArgs.length + 2] = new File(System.getProperty("game.jar", "target/pmgame-1.0.0.jar"))
                .toURI().toString();
        Object before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(() -> Headless.main(args));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && !(running() && MIDletBridge.getCurrentMIDlet() != before); i++) {
            Thread.sleep(100);
        }
        if (running() && MIDletBridge.getCurrentMIDlet() != before) {
            game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    /** Whether the game's MIDlet is the host's current one. */
    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("dk.PMMIDlet");
    }

    /** A static field of a game class. */
    static Object field(String type, String name) throws Exception {
        Field f = game.loadClass(type).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A static field of GameWorld. */
    static Object get(String name) throws Exception {
        return field("unnamed.GameWorld", name);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** GameWorld's current state, or -2 when the game's MIDlet is not running. */
    static int state() throws Exception {
        return running() ? num("currentState") : -2;
    }

    /** Starts the jar again in a new headless host with file record stores, which outlive it. */
    static void restart() throws Exception {
        launch("--rms", "file");
        assertTrue("the MIDlet did not start", running());
    }

    /** Waits up to ms milliseconds for GameWorld to be in state s; returns whether it got there. */
    static boolean waitState(int s, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (state() == s) {
                return true;
            }
            Thread.sleep(50);
        }
        return state() == s;
    }

    /** Waits for state s and lets its first frames run, so the next key press reaches it. */
    static boolean enter(int s) throws Exception {
        boolean reached = waitState(s, 3000);
        Thread.sleep(300);
        return reached;
    }

    /**
     * Waits for the sound question, answers it with soundKey and presses FIRE through the splash
     * and title until the main menu shows; returns whether the sound question showed.
     */
    static boolean toMainMenu(int soundKey) throws Exception {
        boolean asked = waitState(7, 20000);
        Thread.sleep(1500);
        press(soundKey);
        long end = System.currentTimeMillis() + 20000;
        while (state() != 1 && System.currentTimeMillis() < end) {
            press(FIRE);
            Thread.sleep(500);
        }
        return asked;
    }

    /** Presses and releases one key, holding it for two frames. */
    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(120);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    /**
     * Presses key until state s comes (a busy host may still be entering the screen, which drops
     * keys pressed before its first frame), then lets s run its first frames.
     */
    static boolean go(int key, int s) throws Exception {
        for (int i = 0; i < 3 && state() != s; i++) {
            press(key);
            waitState(s, 3000);
        }
        return enter(s);
    }

    /** Waits up to ms for GameWorld's int field to hold value; returns whether it does. */
    static boolean waitFor(String field, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (num(field) != value && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return num(field) == value;
    }

    /** Presses key until field holds value (a press may come before the screen's first frame). */
    static boolean until(int key, String field, int value) throws Exception {
        for (int i = 0; i < 3 && num(field) != value; i++) {
            press(key);
            waitFor(field, value, 1000);
        }
        return num(field) == value;
    }

    /** Moves the open list's highlight (highlightedRow, an index into its ids) to row. */
    static void row(int row) throws Exception {
        for (int i = 0; i < 20 && num("highlightedRow") == -1; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 12 && num("highlightedRow") != row; i++) {
            press(num("highlightedRow") < row ? DOWN : UP);
        }
        assertEquals(row, num("highlightedRow"));
    }

    /** Moves the open list's highlight to row and presses FIRE. */
    static void option(int row) throws Exception {
        row(row);
        press(FIRE);
    }

    /** Picks the main-screen entry with text id id. */
    static void pick(int id) throws Exception {
        short[] items = (short[]) get("frontMenuIds");
        int index = 0;
        while (items[index] != id) {
            index++;
        }
        option(index);
        Thread.sleep(200);
    }

    /** Moves the cursor with the arrow keys until object or sim g (a global id) is hovered. */
    static boolean hover(int g) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 60 && num("snapTarget") != g; i++) {
            int x = ((int[]) get("objectX"))[g] >> 8, y = ((int[]) get("objectY"))[g] >> 8;
            // A map unit (x, y) is drawn at pixel (8(x - y) + 4, 4(x + y) + 2).
            int dx = (8 * (x - y) >> 8) + 4 - (num("cursorPosX") >> 16);
            int dy = (4 * (x + y) >> 8) + 2 - (num("cursorPosY") >> 16);
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            if (i % 2 == 1 && num("snapTarget") != -1) {
                // Snapped onto another thing: the nearest one ahead of a move wins, so two things
                // short of g can take turns. A diagonal towards g changes what lies ahead.
                key = dy < 0 ? (dx < 0 ? '1' : '3') : (dx < 0 ? '7' : '9');
            }
            d.keyPressed(key);
            Thread.sleep(Math.min(300, Math.max(40, 4 * Math.max(Math.abs(dx), Math.abs(dy)))));
            d.keyReleased(key);
            Thread.sleep(150);
        }
        return num("snapTarget") == g;
    }

    /** FIRE on g opens its action menu; FIRE again picks the first row (g's own action). */
    static void order(int g) throws Exception {
        assertTrue(hover(g));
        assertTrue(until(FIRE, "gameMode", 1));
        Thread.sleep(600);
        assertTrue(until(FIRE, "gameMode", 0));
    }

    /** Points user.home, where file record stores live, at an emptied directory. */
    static void freshHome(String dir) {
        File home = new File(dir);
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath());
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
