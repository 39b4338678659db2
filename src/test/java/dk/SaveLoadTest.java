package dk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 10, 11, 36, 37 and 38: saving into the record store "PMDATA" (name confirm, pause menu,
 * leaving to the main menu, deleting, the ask-to-save prompt on quest completion), and loading it
 * in a fresh start of the MIDlet (Continue, the slot screen). The record store is MicroEmulator's
 * file store ("--rms file", given after the "--rms memory" Headless puts first, so it wins), kept
 * under user.home/.microemulator, here a fresh directory under target. Each start is a new
 * headless host in this JVM; the tests run in order, each starting where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    private static final File HOME = new File("target/saveload-home");
    /** The sim's bytes (playerLook) and name when the game was saved from the pause menu. */
    private static byte[] savedSim;
    private static String savedName;

    @BeforeClass
    public static void freshHome() {
        Harness.freshHome(HOME.getPath());
    }

    /** Job 36: confirming the name of a new game saves slot 0 with the name into "PMDATA". */
    @Test
    public void a_newGameIsSavedOnNameConfirm() throws Exception {
        Harness.restart();
        toMainMenu();
        assertEquals(-2, ((short[]) Harness.get("frontMenuIds"))[1]);
        Harness.pick(312);
        assertTrue(Harness.enter(11));
        Harness.press(Harness.DOWN);
        assertTrue(Harness.go(Harness.FIRE, 9));
        assertTrue(Harness.go(Harness.FIRE, 10));
        Harness.press(Harness.DOWN);
        assertTrue(Harness.go(Harness.FIRE, 12));
        Harness.press(Harness.DOWN);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        assertEquals(0, savedArray(record(), 5)[0]);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        play();
        byte[] r = record();
        assertEquals(1, savedArray(r, 5)[0]);
        assertArrayEquals(new int[] {'B', 'C', -1, -1, -1, -1, -1, -1}, savedArray(r, 9));
    }

    /** Job 36: Save in the pause menu writes the state as it is now (tutorial 0 now seen). */
    @Test
    public void b_pauseMenuSaves() throws Exception {
        assertEquals(0, savedShort(record(), 34) & 1);
        assertTrue(Harness.go(Harness.LSK, 5));
        pickPause(111);
        assertTrue(Harness.enter(0));
        assertEquals(1, savedShort(record(), 34) & 1);
        savedSim = ((byte[]) Harness.get("playerLook")).clone();
        savedName = Harness.get("playerName").toString();
        assertEquals("BC", savedName);
    }

    /**
     * Jobs 10 and 38: started again, the menu offers Continue; its slot screen shows the saved
     * sim's name, rank, class and preview, and FIRE on the slot resumes play with that sim.
     */
    @Test
    public void c_continueLoadsTheSlotAfterARestart() throws Exception {
        Harness.restart();
        toMainMenu();
        assertEquals(313, ((short[]) Harness.get("frontMenuIds"))[1]);
        Harness.pick(313);
        assertEquals(4, Harness.num("menuPage"));
        assertEquals(-50, ((short[]) Harness.get("slotItems"))[0]);
        assertEquals(savedName, ((Object[]) Harness.get("slotTexts"))[0].toString());
        assertEquals(savedSim[2], ((byte[]) Harness.get("slotTypes"))[0]);
        assertEquals(savedSim[4], ((byte[]) Harness.get("slotClasses"))[0]);
        assertNotNull(((Object[]) Harness.get("slotPreviews"))[0]);
        assertEquals(0, Harness.num("highlightedRow"));
        Harness.press(Harness.FIRE);
        play();
        assertEquals(savedName, Harness.get("playerName").toString());
        assertArrayEquals(savedSim, (byte[]) Harness.get("playerLook"));
        assertEquals(savedSim[1], Harness.num("currentLevel"));
    }

    /**
     * Jobs 36 and 37: Main menu in the pause menu asks to save (text 115); no leaves without saving,
     * yes saves the state as it is when leaving.
     */
    @Test
    public void d_mainMenuFromPauseAsksToSave() throws Exception {
        byte[] before = record();
        assertTrue(Harness.go(Harness.LSK, 5));
        pickPause(112);
        assertEquals(Boolean.TRUE, Harness.get("confirmActive"));
        assertEquals(115, ((short[]) Harness.get("confirmTextIds"))[Harness.num("confirmType")]);
        assertTrue(Harness.go(Harness.LSK, 1));
        assertArrayEquals(before, record());
        Harness.pick(313);
        Harness.press(Harness.FIRE);
        play();
        assertTrue(Harness.go(Harness.LSK, 5));
        pickPause(112);
        assertTrue(Harness.go(Harness.RSK, 1));
        byte[] after = record();
        assertFalse(Arrays.equals(before, after));
        assertEquals(Harness.num("gameTicks"), savedInt(after, 8));
    }

    /**
     * Job 11: the delete row, then the used slot, asks (text 116); no keeps the slot, yes clears
     * it, saves, and the main menu no longer offers Continue.
     */
    @Test
    public void e_deleteSlotAsksThenClears() throws Exception {
        Harness.pick(313);
        assertEquals(4, Harness.num("menuPage"));
        slotRow(1);
        assertEquals(Boolean.TRUE, Harness.get("deleteMode"));
        assertEquals(0, Harness.num("highlightedRow"));
        Harness.press(Harness.FIRE);
        assertEquals(Boolean.TRUE, Harness.get("confirmActive"));
        assertEquals(116, ((short[]) Harness.get("confirmTextIds"))[Harness.num("confirmType")]);
        Harness.press(Harness.LSK);
        Thread.sleep(300);
        assertEquals(4, Harness.num("menuPage"));
        assertEquals(Boolean.FALSE, Harness.get("deleteMode"));
        assertEquals(1, savedArray(record(), 5)[0]);
        slotRow(1);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.RSK);
        Thread.sleep(300);
        assertEquals(0, savedArray(record(), 5)[0]);
        assertEquals(0, Harness.num("menuPage"));
        assertEquals(-2, ((short[]) Harness.get("frontMenuIds"))[1]);
    }

    /**
     * Job 37: with ask-to-save on, completing a quest (sim 9's, in a new game) asks to save
     * (text 115); yes writes the completed quest into the record.
     */
    @Test
    public void f_questCompletionAsksToSave() throws Exception {
        assertEquals(Boolean.TRUE, Harness.get("askToSave"));
        Harness.pick(312);
        assertTrue(Harness.enter(11));
        for (int s : new int[] {9, 10, 12}) {
            assertTrue(Harness.go(Harness.FIRE, s));
        }
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        play();
        int sim9 = Harness.num("objectCount") + 9;
        String[] steps = {"activeGroup", "activeStep", "completedMask"};
        int[] values = {0, 1, 1};
        for (int i = 0; i < steps.length; i++) {
            toMap();
            Harness.order(sim9);
            assertTrue(Harness.waitFor(steps[i], values[i], 15000));
        }
        assertEquals(0, savedInt(record(), 24));
        // The question opens as the quest view comes up; it is answered back on the map.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            int s = Harness.state();
            if (s == 4) {
                Harness.press(Harness.LSK);
            } else if (s == 3 || s == 15) {
                Harness.press(Harness.FIRE);
            } else if (s == 0 && Boolean.TRUE.equals(Harness.get("confirmActive")) && !pending()) {
                Thread.sleep(1000);
                if (Harness.state() == 0 && !pending()) {
                    break;
                }
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals(0, Harness.state());
        assertEquals(Boolean.TRUE, Harness.get("confirmActive"));
        assertEquals(115, ((short[]) Harness.get("confirmTextIds"))[Harness.num("confirmType")]);
        for (int i = 0; i < 3 && Boolean.TRUE.equals(Harness.get("confirmActive")); i++) {
            Harness.press(Harness.RSK);
            waitFor("confirmActive", false, 2000);
        }
        assertEquals(Boolean.FALSE, Harness.get("confirmActive"));
        assertEquals(1, savedInt(record(), 24));
    }

    /** Whether a change of state is requested and not yet made. */
    private static boolean pending() throws Exception {
        return Boolean.TRUE.equals(Harness.get("hasPendingRequest"));
    }

    /** Job 38: the completed quest saved at the prompt is back after a restart and Continue. */
    @Test
    public void g_questProgressSurvivesARestart() throws Exception {
        Harness.restart();
        toMainMenu();
        Harness.pick(313);
        assertEquals(4, Harness.num("menuPage"));
        Harness.press(Harness.FIRE);
        play();
        assertEquals(1, Harness.num("completedMask"));
        assertEquals(0, Harness.num("lastCompletedQuest"));
        assertEquals(-1, Harness.num("activeGroup"));
    }

    /** Waits up to ms for the boolean field to hold value. */
    private static boolean waitFor(String field, boolean value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!Boolean.valueOf(value).equals(Harness.get(field)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return Boolean.valueOf(value).equals(Harness.get(field));
    }

    /**
     * Back to the map: FIRE turns tutorial pages and closes messages, LSK leaves the quest view,
     * until play has held for two and a half seconds.
     */
    private static void toMap() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            int s = Harness.state();
            if (s == 15 || s == 3) {
                Harness.press(Harness.FIRE);
            } else if (s == 4) {
                Harness.press(Harness.LSK);
            } else if (s == 0 && Harness.num("tutorialPending") < 0 && Harness.num("messageCount") == 0) {
                long held = System.currentTimeMillis() + 2500;
                while (Harness.state() == 0 && Harness.num("messageCount") == 0 && System.currentTimeMillis() < held) {
                    Thread.sleep(50);
                }
                if (System.currentTimeMillis() >= held) {
                    break;
                }
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals(0, Harness.state());
    }

    /** Moves the slot screen's highlight to row index and presses FIRE. */
    private static void slotRow(int index) throws Exception {
        Harness.option(index);
        Thread.sleep(200);
    }

    /**
     * Turns the tutorial pages with FIRE until play runs: state 0, no tutorial pending, and the
     * play clock (gameClock, whole seconds of play) moving, so the level load has ended.
     */
    private static void play() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            if (Harness.state() == 15) {
                Harness.press(Harness.FIRE);
            } else if (Harness.state() == 0 && Harness.num("tutorialPending") < 0) {
                int clock = Harness.num("gameClock");
                for (int i = 0; i < 30 && Harness.num("gameClock") == clock && Harness.state() == 0; i++) {
                    Thread.sleep(100);
                }
                if (Harness.num("gameClock") != clock && Harness.state() == 0 && Harness.num("tutorialPending") < 0) {
                    break;
                }
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals(0, Harness.state());
    }

    /** Picks the pause-menu entry with text id id. */
    private static void pickPause(int id) throws Exception {
        short[] items = (short[]) Harness.get("pauseItems");
        int index = 0;
        while (items[index] != id) {
            index++;
        }
        Harness.option(index);
    }

    /**
     * Slot 0's record in "PMDATA", read through the MIDP record store API. The game opens and
     * closes the same store on its own thread, so a read that meets it is tried again.
     */
    private static byte[] record() throws Exception {
        for (int i = 0;; i++) {
            try {
                RecordStore store = RecordStore.openRecordStore("PMDATA", false);
                try {
                    return store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                if (i == 10) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The little-endian four-byte value at offset at of the record. */
    private static int savedInt(byte[] r, int at) {
        return (r[at] & 0xff) | (r[at + 1] & 0xff) << 8 | (r[at + 2] & 0xff) << 16 | r[at + 3] << 24;
    }

    /** The little-endian two-byte value at offset at of the record. */
    private static int savedShort(byte[] r, int at) {
        return (short) ((r[at] & 0xff) | r[at + 1] << 8);
    }

    /**
     * Array n (0-based) of the record, which after its 44 fixed bytes holds 15 arrays, each a
     * four-byte length and its items: 9 of bytes, 3 of shorts, 3 of ints.
     */
    private static int[] savedArray(byte[] r, int n) {
        int at = 44;
        for (int i = 0;; i++) {
            int length = (r[at] & 0xff) | (r[at + 1] & 0xff) << 8 | (r[at + 2] & 0xff) << 16 | r[at + 3] << 24;
            int size = i < 9 ? 1 : i < 12 ? 2 : 4;
            at += 4;
            if (i == n) {
                int[] items = new int[length];
                for (int k = 0; k < length; k++) {
                    items[k] = size == 1 ? r[at + k] : size == 2 ? savedShort(r, at + 2 * k)
                            : (r[at + 4 * k] & 0xff) | (r[at + 4 * k + 1] & 0xff) << 8
                                    | (r[at + 4 * k + 2] & 0xff) << 16 | r[at + 4 * k + 3] << 24;
                }
                return items;
            }
            at += length * size;
        }
    }

    /** Answers no to the sound question (first start only) and presses FIRE through the title. */
    private static void toMainMenu() throws Exception {
        Harness.toMainMenu(Harness.LSK);
        assertEquals(1, Harness.state());
    }

}
