/*
 * Handset-specific services: the text id of the "press a key" prompt and vibration.
 *
 * Key label: per-handset builds differ in which key resumes the game; this build names none, so
 * getKeyLabelId gives -1, which the callers show as text 0.
 *
 * Vibration goes through MIDP's Display.vibrate for GameWorld.midlet.
 */
package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Static access to handset-specific features.
 */
public final class Device {

    /** Whether the handset has answered the vibration probe: 0 not yet, 1 yes, -1 no. */
    private static int vibrator = 0;


    private Device() {}

    /**
     * Returns the text id of the prompt naming the key to press, or -1 when this handset's build
     * names none.
     */
    public static int getKeyLabelId() {
        return -1;
    }

    /**
     * Whether the handset can vibrate. The first call probes with Display.vibrate(0), which
     * starts nothing and returns false on handsets without a vibrator.
     */
    public static boolean canVibrate() {
        if (vibrator == 0 && GameWorld.midlet != null) {
            vibrator = -1;
            try {
                if (Display.getDisplay(GameWorld.midlet).vibrate(0)) {
                    vibrator = 1;
                }
            } catch (Throwable t) {
            }
        }
        return vibrator > 0;
    }

    /** Starts a vibration of duration ms through MIDP's Display.vibrate. */
    public static void vibrate(int duration) {
        if (duration <= 0 || GameWorld.midlet == null) {
            return;
        }
        try {
            Display.getDisplay(GameWorld.midlet).vibrate(duration);
        } catch (Throwable t) {
        }
    }
}
