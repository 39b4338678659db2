package dk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 34, 35 and 39: the in-game menu (RSK in play, state 6), the host hiding and showing the
 * game (suspend screen), and the pause menu (LSK in play, state 5). A new game with sound on is
 * played to state 0 first; the tests run in order, each starting in play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    @BeforeClass
    public static void toPlay() throws Exception {
        Harness.start();
        assertTrue(Harness.toMainMenu(Harness.FIRE));
        assertEquals(1, Harness.state());
        for (int s : new int[] {11, 9, 10, 12}) {
            assertTrue(Harness.go(Harness.FIRE, s));
        }
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitState(15, 20000));
    }

    /** Back to calm play: FIRE turns tutorials and messages, LSK leaves a quest view or question. */
    private static void toMap() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            int s = Harness.state();
            if ((Boolean) Harness.get("confirmActive") || s == 4) {
                Harness.press(Harness.LSK);
            } else if (s != 0 || Harness.num("tutorialPending") >= 0 || Harness.num("messageCount") > 0) {
                Harness.press(Harness.FIRE);
            } else {
                Thread.sleep(1200);
                if (Harness.state() == 0 && !(Boolean) Harness.get("confirmActive")
                        && Harness.num("tutorialPending") < 0 && Harness.num("messageCount") == 0) {
                    return;
                }
            }
        }
    }

    /**
     * Job 35: RSK lists status (pages with LEFT/RIGHT), inventory and sims known; after sim 9's
     * quest is taken the current quest opens the quest view, once done the completed-quest list.
     */
    @Test
    public void a_inGameMenu() throws Exception {
        toMap();
        assertTrue(Harness.go(Harness.RSK, 6));
        // No quest is active or done yet, so the first two entries are hidden.
        assertArrayEquals(new short[] {-2, -2, 233, 234, 235, -2}, (short[]) Harness.get("mainMenuIds"));
        Harness.row(2);
        assertTrue(Harness.go(Harness.FIRE, 20));
        assertTrue(Harness.until(Harness.RIGHT, "menuPage", 1));
        assertTrue(Harness.until(Harness.LEFT, "menuPage", 0));
        assertTrue(Harness.go(Harness.LSK, 6));
        Harness.row(3);
        assertTrue(Harness.go(Harness.FIRE, 21));
        assertEquals(0, Harness.num("selectedItem"));
        assertTrue(Harness.go(Harness.LSK, 6));
        Harness.row(4);
        assertTrue(Harness.go(Harness.FIRE, 18));
        assertTrue(Harness.go(Harness.LSK, 6));
        assertTrue(Harness.go(Harness.LSK, 0));
        // Sim 9 gives quest 0: the current quest is listed and opens the quest view on its newest page.
        int sim9 = Harness.num("objectCount") + 9;
        Harness.order(sim9);
        assertTrue(Harness.waitFor("activeGroup", 0, 15000));
        toMap();
        assertTrue(Harness.go(Harness.RSK, 6));
        assertEquals(231, ((short[]) Harness.get("mainMenuIds"))[0]);
        Harness.row(0);
        assertTrue(Harness.go(Harness.FIRE, 4));
        assertEquals(-1, Harness.num("questArg"));
        assertTrue(Harness.go(Harness.LSK, 6));
        assertTrue(Harness.go(Harness.LSK, 0));
        // Both steps done, quest 0 is completed: the list (19) shows it and opens it in the view.
        Harness.order(sim9);
        assertTrue(Harness.waitFor("activeStep", 1, 15000));
        toMap();
        Harness.order(sim9);
        assertTrue(Harness.waitFor("completedMask", 1, 15000));
        toMap();
        assertTrue(Harness.go(Harness.RSK, 6));
        assertArrayEquals(new short[] {-2, 232, 233, 234, 235, -2}, (short[]) Harness.get("mainMenuIds"));
        Harness.row(1);
        assertTrue(Harness.go(Harness.FIRE, 19));
        assertTrue(Harness.go(Harness.FIRE, 4));
        assertEquals(0, Harness.num("questArg"));
        assertEquals(0, Harness.num("questPageIndex"));
        assertTrue(Harness.until(Harness.RIGHT, "questPageIndex", 1));
        assertTrue(Harness.go(Harness.LSK, 19));
        assertTrue(Harness.go(Harness.LSK, 6));
        // Taking the quest made its giver known: the sims-known list opens sim 9's detail.
        Harness.row(4);
        assertTrue(Harness.go(Harness.FIRE, 18));
        assertTrue(Harness.go(Harness.FIRE, 17));
        assertTrue(Harness.go(Harness.LSK, 18));
        assertTrue(Harness.go(Harness.LSK, 6));
        assertTrue(Harness.go(Harness.LSK, 0));
    }

    /** Job 39: hiding the canvas stops sound and shows the suspend screen; FIRE resumes play. */
    @Test
    public void b_suspendResume() throws Exception {
        toMap();
        Class<?> sound = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.Sound");
        java.lang.reflect.Field current = sound.getDeclaredField("current");
        java.lang.reflect.Field queued = sound.getDeclaredField("pendingSlot");
        current.setAccessible(true);
        queued.setAccessible(true);
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("call"));
        Thread.sleep(500);
        assertTrue((Boolean) Harness.get("interrupted"));
        // Nothing plays or waits to play (this host has no audio player, so nothing was playing).
        assertEquals(-1, current.getInt(null));
        assertEquals(-1, queued.getInt(null));
        display.setCurrent(game);
        Thread.sleep(500);
        assertTrue((Boolean) Harness.get("interrupted"));
        for (int i = 0; i < 3 && (Boolean) Harness.get("interrupted"); i++) {
            Harness.press(Harness.FIRE);
            Thread.sleep(500);
        }
        assertFalse((Boolean) Harness.get("interrupted"));
        assertEquals(0, Harness.state());
    }

    /** Presses FIRE until the confirm box is open (or, with open false, LSK until it is closed). */
    private static void confirm(boolean open) throws Exception {
        for (int i = 0; i < 3 && (Boolean) Harness.get("confirmActive") != open; i++) {
            Harness.press(open ? Harness.FIRE : Harness.LSK);
            long end = System.currentTimeMillis() + 2000;
            while ((Boolean) Harness.get("confirmActive") != open && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        assertEquals(open, Harness.get("confirmActive"));
    }

    /** Job 34: LSK pauses; resume, save, options and help (back to the menu), quit's no, main menu. */
    @Test
    public void c_pauseMenu() throws Exception {
        toMap();
        assertTrue(Harness.go(Harness.LSK, 5));
        assertArrayEquals(new short[] {110, 111, 216, 217, 112, 113}, (short[]) Harness.get("pauseItems"));
        Harness.row(0);
        assertTrue(Harness.go(Harness.FIRE, 0));
        assertTrue(Harness.go(Harness.LSK, 5));
        Harness.row(1);
        assertTrue(Harness.go(Harness.FIRE, 0));
        assertTrue(Harness.go(Harness.LSK, 5));
        Harness.row(2);
        assertTrue(Harness.go(Harness.FIRE, 1));
        assertEquals(1, Harness.num("menuPage"));
        assertTrue(Harness.go(Harness.LSK, 5));
        Harness.row(3);
        assertTrue(Harness.go(Harness.FIRE, 1));
        assertEquals(2, Harness.num("menuPage"));
        assertTrue(Harness.go(Harness.LSK, 5));
        Harness.row(5);
        confirm(true);
        confirm(false);
        assertEquals(5, Harness.state());
        Harness.row(4);
        // Ask-to-save is on: the question opens first; yes saves and goes to the main menu.
        confirm(true);
        assertEquals(1, Harness.num("confirmType"));
        assertTrue(Harness.go(Harness.FIRE, 1));
        assertEquals(0, Harness.num("menuPage"));
    }
}
