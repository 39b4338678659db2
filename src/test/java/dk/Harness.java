package dk;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged game jar in MicroEmulator's headless host, as a player starts it, and
 * presses keys on its keypad. Game state is read back through GameWorld's static fields.
 */
final class Harness {
    static final int FIRE = -20, LSK = -21, RSK = -22, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;

    private static Class<?> world;

    private Harness() {}

    /** Starts the MIDlet from the jar (once per test JVM) and waits for its GameWorld. */
    static void start() throws Exception {
        if (world != null) {
            return;
        }
        final String jar = new java.io.File(System.getProperty("game.jar", "target/pmgame-1.0.0.jar"))
                .toURI().toString();
        Thread host = new Thread(() -> Headless.main(new String[] {
                "--device", "org/microemu/device/default/pmgame.xml", jar}));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && world == null; i++) {
            Thread.sleep(100);
            if (MIDletBridge.getCurrentMIDlet() instanceof Object
                    && MIDletBridge.getCurrentMIDlet() != null
                    && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("dk.PMMIDlet")) {
                world = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.GameWorld");
            }
        }
        if (world == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    /** A static field of GameWorld. */
    static Object get(String name) throws Exception {
        Field f = world.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int state() throws Exception {
        return ((Number) get("currentState")).intValue();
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

    /** Presses and releases one key, holding it for two frames. */
    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(120);
        display.keyReleased(key);
        Thread.sleep(200);
    }
}
