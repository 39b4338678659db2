package dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 27-32: events of play (state 0) on the start map (level 1) of a new game, as a player runs
 * them: tutorial pages, a need made low by work at the forge (warning, message, vibration),
 * the quest of sim 9 (accept, steps, completion, the quest view), the mirror's look editor with
 * undo and the door's level change. The tests run in order, each starting where the one before
 * stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayEventsTest {
    /** Global ids on level 1: objects first (forge 0, door 1, mirror 5), then sims. */
    private static final int FORGE = 0, DOOR = 1, MIRROR = 5;

    @BeforeClass
    public static void newGame() throws Exception {
        Harness.start();
        assertTrue(Harness.toMainMenu(Harness.LSK));
        for (int s : new int[] {11, 9, 10, 12}) {
            assertTrue(Harness.go(Harness.FIRE, s));
        }
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitState(15, 20000));
        Thread.sleep(300);
    }



    private static short need(int k) throws Exception {
        return ((short[][]) Harness.get("simNeeds"))[0][k];
    }

    /** Whether play (state 0) lasts ms with no message, tutorial, prompt or quest view coming up. */
    private static boolean calm(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (Harness.state() != 0 || Harness.num("tutorialPending") >= 0 || Harness.num("messageCount") > 0
                    || (Boolean) Harness.get("confirmActive")) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** Back to the map: FIRE turns tutorial pages and closes messages, LSK leaves the quest view
     * and answers no to the ask-to-save prompt. */
    private static void toMap() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!calm(1200) && System.currentTimeMillis() < end) {
            int s = Harness.state();
            if (s == 15 || s == 3) {
                Harness.press(Harness.FIRE);
            } else if (s == 4 || s == 0 && (Boolean) Harness.get("confirmActive")) {
                Harness.press(Harness.LSK);
            }
        }
        assertTrue(calm(0));
    }

    /** Job 29: FIRE turns a tutorial page, LSK skips the rest; play goes on. */
    @Test
    public void a_tutorialPages() throws Exception {
        assertEquals(0, Harness.num("tutorialPage"));
        int pages = ((int[][]) Harness.get("tutorialTextIds"))[Harness.num("tutorialIndex")].length;
        assertTrue(pages > 2);
        Harness.press(Harness.FIRE);
        Thread.sleep(200);
        assertEquals(1, Harness.num("tutorialPage"));
        assertEquals(15, Harness.state());
        Harness.press(Harness.LSK);
        assertTrue(Harness.waitState(0, 3000));
        toMap();
    }

    /** Job 27: work at the forge takes need 0 below the warning line: the HUD flags it, the
     * warning fires (vibration, statPanelState leaves 2) and a message is queued. */
    @Test
    public void b_lowNeedWarns() throws Exception {
        int before = need(0);
        Harness.order(FORGE);
        long end = System.currentTimeMillis() + 15000;
        while (need(0) > before - 60 * 256 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(need(0) < 8960);
        while (Harness.num("messageCount") == 0 && Harness.state() != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(((boolean[]) Harness.get("statLow"))[0]);
        assertTrue(Harness.num("messageCount") > 0);
        assertNotEquals(2, Harness.num("statPanelState"));
    }

    /** Job 28: the queued low-need message opens the message box (state 3); FIRE dismisses it. */
    @Test
    public void c_messageDismissed() throws Exception {
        assertTrue(Harness.waitState(3, 15000));
        int count = Harness.num("messageCount");
        short title = ((short[]) Harness.get("messageTitleIds"))[Harness.num("messageHead")];
        // A warning about need 0: low (unlockItem(2), title 68), or from the drift, tired (item 18,
        // title 74) or exhausted (item 19, title 75).
        assertTrue(title == 68 || title == 74 || title == 75);
        Harness.press(Harness.FIRE);
        assertEquals(count - 1, Harness.num("messageCount"));
        toMap();
    }

    /** Job 30: sim 9 offers the quest; accepting opens the quest view, each step's action moves it
     * on (a page more in the view, which pages with LEFT and RIGHT), the last completes it. */
    @Test
    public void d_quest() throws Exception {
        int sim9 = Harness.num("objectCount") + 9;
        Harness.order(sim9);
        assertTrue(Harness.waitFor("activeGroup", 0, 15000));
        assertTrue(Harness.waitState(4, 3000));
        assertEquals(0, Harness.num("activeStep"));
        toMap();
        Harness.order(sim9);
        assertTrue(Harness.waitFor("activeStep", 1, 15000));
        assertTrue(Harness.waitState(4, 3000));
        Thread.sleep(300);
        // Intro and the page of step 0; the view opens on the newest and pages with LEFT/RIGHT.
        assertEquals(2, Harness.num("questPageCount"));
        assertEquals(1, Harness.num("questPageIndex"));
        Harness.press(Harness.LEFT);
        assertEquals(0, Harness.num("questPageIndex"));
        Harness.press(Harness.RIGHT);
        assertEquals(1, Harness.num("questPageIndex"));
        toMap();
        Harness.order(sim9);
        assertTrue(Harness.waitFor("completedMask", 1, 15000));
        assertEquals(-1, Harness.num("activeGroup"));
        assertTrue(Harness.waitState(4, 3000));
        // Quest 1 (sim 8), which needs quest 0 done, is offered now.
        assertEquals(1, ((byte[]) Harness.get("offeredQuests"))[0]);
        toMap();
    }

    /** Job 32: the mirror opens the look editor from play; a change and LSK undo it, back in play. */
    @Test
    public void e_lookEditorUndo() throws Exception {
        byte[] look = ((byte[]) Harness.get("playerPalette")).clone();
        Harness.order(MIRROR);
        assertTrue(Harness.waitState(9, 15000));
        Thread.sleep(300);
        while (Harness.num("lookIndex") < 3) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.RIGHT);
        assertTrue(!Arrays.equals(look, (byte[]) Harness.get("playerPalette")));
        Harness.press(Harness.LSK);
        assertTrue(Harness.waitState(0, 3000));
        assertTrue(Arrays.equals(look, (byte[]) Harness.get("playerPalette")));
        toMap();
    }

    /** Job 31: the door's script changes the level from 1 to 2. */
    @Test
    public void f_doorChangesLevel() throws Exception {
        assertEquals(1, Harness.num("currentLevel"));
        Harness.order(DOOR);
        assertTrue(Harness.waitFor("currentLevel", 2, 15000));
        toMap();
        assertEquals(2, Harness.num("currentLevel"));
    }
}
