package dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Jobs 3 and 8-16: the front menu (state 1) and each of its entries, reached from the title with
 * "no" to the sound question. Every test starts and ends on the main screen (menu page 0); the
 * exit test, which ends the application, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontMenuTest {
    /** Durations the game asked the handset to vibrate for. */
    private static final StringBuffer pulses = new StringBuffer();

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Harness.start();
        assertTrue("sound question (state 7)", Harness.toMainMenu(Harness.LSK));
        assertEquals(1, Harness.state());
        vibrator();
    }

    /** Job 3: "no" to the sound question turns sound off and the volume down to 0. */
    @Test
    public void a_soundNoTurnsSoundOff() throws Exception {
        assertFalse((Boolean) sound("enabled"));
        assertEquals(0, sound("volume"));
    }

    /** Job 9: New game opens the profession picker; its left soft key comes back. */
    @Test
    public void b_newGameOpensProfessionPicker() throws Exception {
        pick(312);
        assertTrue(Harness.waitState(11, 3000));
        Harness.press(Harness.LSK);
        assertTrue(Harness.waitState(1, 3000));
    }

    /** Job 12: music on resumes playback at the kept volume, music off pauses it. */
    @Test
    public void c_musicOnAndOff() throws Exception {
        pick(216);
        Harness.option(0);
        assertTrue((Boolean) sound("enabled"));
        assertEquals(100, sound("volume"));
        Harness.option(0);
        assertFalse((Boolean) sound("enabled"));
        assertEquals(0, sound("volume"));
        back();
    }

    /** Job 12: vibration off, then on again with a pulse. */
    @Test
    public void d_vibrationPulsesWhenTurnedOn() throws Exception {
        pick(216);
        Harness.option(1);
        assertEquals(Boolean.FALSE, Harness.get("vibrationEnabled"));
        assertEquals("", pulses.toString());
        Harness.option(1);
        assertEquals(Boolean.TRUE, Harness.get("vibrationEnabled"));
        assertEquals("205 ", pulses.toString());
        back();
    }

    /** Job 12: the free-will flag and the ask-to-save flag flip on their picks. */
    @Test
    public void e_freeWillAndAskToSave() throws Exception {
        pick(216);
        Harness.option(2);
        assertEquals(Boolean.FALSE, Harness.get("freeWill"));
        Harness.option(3);
        assertEquals(Boolean.FALSE, Harness.get("askToSave"));
        back();
    }

    /** Job 12: reset asks first; no keeps the settings, yes resets them and shows the main screen. */
    @Test
    public void f_resetAsksThenResets() throws Exception {
        pick(216);
        Harness.option(4);
        assertEquals(Boolean.TRUE, Harness.get("confirmActive"));
        Harness.press(Harness.LSK);
        assertEquals(Boolean.FALSE, Harness.get("confirmActive"));
        assertEquals(Boolean.FALSE, Harness.get("freeWill"));
        Harness.option(4);
        Harness.press(Harness.RSK);
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, Harness.get("freeWill"));
        assertEquals(Boolean.TRUE, Harness.get("askToSave"));
        assertEquals(0, page());
    }

    /** Job 13: help topics, the sub-topics of the first, a scrolling page, and back at each level. */
    @Test
    public void g_helpTopicsPagesAndBack() throws Exception {
        pick(217);
        assertEquals(2, page());
        assertEquals(3, ((short[]) Harness.get("helpListTitles")).length);
        Harness.press(Harness.FIRE);
        assertSame(Harness.get("subTopicTitles"), Harness.get("helpListTitles"));
        Harness.press(Harness.FIRE);
        assertEquals(5, page());
        assertEquals(248, Harness.get("helpTextId"));
        Harness.press(Harness.DOWN);
        assertEquals(1, Harness.get("scrollPos"));
        Harness.press(Harness.UP);
        assertEquals(0, Harness.get("scrollPos"));
        Harness.press(Harness.LSK);
        assertEquals(2, page());
        Harness.press(Harness.LSK);
        assertSame(Harness.get("helpTitles"), Harness.get("helpListTitles"));
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(5, page());
        assertEquals(243, Harness.get("helpTextId"));
        Harness.press(Harness.LSK);
        Harness.press(Harness.LSK);
        assertEquals(0, page());
    }

    /** Job 14: About shows its text with the jar's MIDlet-Version. */
    @Test
    public void h_aboutShowsVersion() throws Exception {
        pick(314);
        assertEquals(3, page());
        assertTrue(String.valueOf(Harness.get("aboutText")).endsWith("1.0.0"));
        back();
    }

    /** Job 15: the more-games popup opens, a key closes it and the menu comes back. */
    @Test
    public void i_moreGamesPopupOpensAndCloses() throws Exception {
        pick(311);
        assertTrue(Harness.waitState(14, 3000));
        Object popup = Harness.get("moreGamesPopup");
        assertEquals(Boolean.TRUE, popup.getClass().getMethod("isVisible").invoke(popup));
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitState(1, 3000));
    }

    /** Job 16: quit asks first; no stays in the menu, yes ends the application. */
    @Test
    public void z_exitAsksThenEnds() throws Exception {
        pick(310);
        assertEquals(Boolean.TRUE, Harness.get("confirmActive"));
        Harness.press(Harness.LSK);
        assertEquals(Boolean.FALSE, Harness.get("confirmActive"));
        assertEquals(1, Harness.state());
        pick(310);
        Harness.press(Harness.RSK);
        Thread.sleep(500);
        assertNotEquals("dk.PMMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    /** The front menu's current page (0 main, 1 options, 2 help list, 3 about, 5 help page). */
    private static int page() throws Exception {
        return ((Number) Harness.get("menuPage")).intValue();
    }

    /** Picks the main-screen entry with text id id. */
    private static void pick(int id) throws Exception {
        assertEquals(0, page());
        short[] items = (short[]) Harness.get("frontMenuIds");
        int index = 0;
        while (items[index] != id) {
            index++;
        }
        Harness.option(index);
        Thread.sleep(200);
    }

    /** The left soft key back to the main screen. */
    private static void back() throws Exception {
        Harness.press(Harness.LSK);
        assertEquals(0, page());
    }

    /** A static field of the game's Sound class. */
    private static Object sound(String name) throws Exception {
        Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                .loadClass("unnamed.Sound").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * MicroEmulator's device has no vibrator (vibrate returns false); this gives it one that
     * records each requested duration in pulses.
     */
    private static void vibrator() {
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            int ms = ((Integer) args[0]).intValue();
                            if (ms > 0) {
                                pulses.append(ms).append(' ');
                            }
                            return Boolean.TRUE;
                        }
                        return m.invoke(device, args);
                    }
                }));
    }
}
