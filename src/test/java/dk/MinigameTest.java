package dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 33: the five minigames (script op 37), each started in play by the player's sim carrying
 * out an object's or a sim's action on level 1: forge (action 140, object 0), stealing (146, sim
 * 8), horse keeping (143, object 3, the stable), brewing (144, object 4, the vat) and combat
 * (147, sim 9). Each runs in play mode 2 until its timer resolves the roll (animation, sound, the
 * quest told), then play goes on in mode 0. The tests run in order, each starting where the one
 * before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {
    @BeforeClass
    public static void toPlay() throws Exception {
        Harness.start();
        assertTrue(Harness.waitState(7, 20000));
        Thread.sleep(1500);
        // Sound on: FIRE answers yes to the sound question.
        Harness.press(Harness.FIRE);
        long end = System.currentTimeMillis() + 20000;
        while (Harness.state() != 1 && System.currentTimeMillis() < end) {
            Harness.press(Harness.FIRE);
            Thread.sleep(500);
        }
        // New game, then FIRE through the profession, look and archetype pickers and the name.
        for (int s : new int[] {11, 9, 10, 12}) {
            Harness.press(Harness.FIRE);
            assertTrue(Harness.waitState(s, 3000));
            Thread.sleep(300);
        }
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        // The first entry shows the tutorial pages (state 15); FIRE turns them until play stays.
        end = System.currentTimeMillis() + 30000;
        while (!(Harness.state() == 0 && !Harness.waitState(15, 5000) && Harness.state() == 0)
                && System.currentTimeMillis() < end) {
            Harness.press(Harness.FIRE);
        }
        assertEquals(0, Harness.state());
        assertEquals(1, Harness.num("currentLevel"));
    }

    /** A field of the Sim in GameWorld.buildings[sim]. */
    private static int simField(int sim, String field) throws Exception {
        Object s = ((Object[]) Harness.get("sims"))[sim];
        Field f = s.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return ((Number) f.get(s)).intValue();
    }

    /** A static int field of the game class name (loaded by the MIDlet's class loader). */
    private static int staticOf(String name, String field) throws Exception {
        ClassLoader loader = Harness.get("sims").getClass().getComponentType().getClassLoader();
        Field f = loader.loadClass(name).getDeclaredField(field);
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    /** FIRE on target and pick the row of action in its menu. */
    private static void order(int target, int action) throws Exception {
        // A need warning may have come up meanwhile.
        toMap();
        assertTrue(Harness.hover(target));
        Harness.press(Harness.FIRE);
        assertEquals(1, Harness.num("gameMode"));
        // A social action stands in the sub-menu row (-1): open it first.
        if (row(action) < 0) {
            Harness.option(row(-1));
        }
        Harness.option(row(action));
    }

    /** The open menu's row of action, or -1. */
    private static int row(int action) throws Exception {
        short[] rows = (short[]) Harness.get("stackItemIds");
        int row = -1;
        for (int i = 0; i < Harness.num("stackSize"); i++) {
            if (rows[i] == action) {
                row = i;
            }
        }
        return row;
    }

    /**
     * Orders action on target and waits until the sim has walked there and the action's script
     * has started minigame.
     */
    private static void start(int target, int action, int minigame) throws Exception {
        order(target, action);
        // The walk may be long: a sim target wanders about on its own meanwhile.
        long end = System.currentTimeMillis() + 20000;
        // initMinigame sets currentMinigame first and mode 2 last.
        while ((Harness.num("currentMinigame") != minigame || Harness.num("gameMode") != 2) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(minigame, Harness.num("currentMinigame"));
        assertEquals(2, Harness.num("gameMode"));
        assertEquals(false, Harness.get("queueEnabled"));
        // The camera follows the player's sim.
        assertEquals(Harness.num("objectCount"), Harness.num("cameraTarget"));
    }

    /**
     * Waits for the roll and the return to play; checks and returns the sound the roll played (1
     * won, 2 lost) and, with resultAnimation, checks the player's animation for it.
     */
    private static int finish(boolean resultAnimation) throws Exception {
        int sound = 0;
        long end = System.currentTimeMillis() + 10000;
        long after = Long.MAX_VALUE;
        // The roll's frame ends the minigame and queues its sound (Sound.pendingSlot); the next
        // frame starts it (Sound.current).
        while (System.currentTimeMillis() < Math.min(end, after)) {
            if (after == Long.MAX_VALUE && Harness.num("currentMinigame") == -1) {
                after = System.currentTimeMillis() + 200;
            }
            if (after != Long.MAX_VALUE && sound == 0) {
                int pending = staticOf("unnamed.Sound", "pendingSlot");
                int current = staticOf("unnamed.Sound", "current");
                sound = pending > 0 ? pending : current > 0 ? current : 0;
            }
            Thread.sleep(1);
        }
        assertEquals(-1, Harness.num("currentMinigame"));
        assertEquals(0, Harness.num("gameMode"));
        // Play, or a message the quest's handler sent on the outcome.
        assertTrue(Harness.state() == 0 || Harness.state() == 3);
        assertEquals(true, Harness.get("queueEnabled"));
        assertEquals(-1, Harness.num("cameraTarget"));
        assertTrue("win or lose sound", sound == 1 || sound == 2);
        if (resultAnimation) {
            // Won: animation 11 and sound 1; lost: animation 19 and sound 2.
            assertEquals(sound == 1 ? 11 : 19, simField(0, "baseAnim"));
        }
        return sound;
    }

    /**
     * Back to the map: FIRE closes messages, LSK leaves the quest view and answers no to the
     * ask-to-save prompt a completed quest opens; play stays for 1 s.
     */
    private static void toMap() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            long stay = System.currentTimeMillis() + 1000;
            while (Harness.state() == 0 && !confirm() && System.currentTimeMillis() < stay) {
                Thread.sleep(20);
            }
            if (Harness.state() == 0 && !confirm()) {
                break;
            }
            Thread.sleep(200);
            Harness.press(Harness.state() == 4 || confirm() ? Harness.LSK : Harness.FIRE);
        }
        assertEquals(0, Harness.state());
    }

    private static boolean confirm() throws Exception {
        return (Boolean) Harness.get("confirmActive");
    }

    /**
     * Forge: FIRE on the forge, "Forge"; the player works (animation 9), then the roll. Quest 0
     * (sim 9's errand) is first taken to step 1, which a won forge completes: the roll tells the
     * quest. A lost forge leaves the quest at step 1, and the forge is played again.
     */
    @Test
    public void a_forge() throws Exception {
        int sim9 = Harness.num("objectCount") + 9;
        order(sim9, 12);
        assertTrue(Harness.waitFor("activeGroup", 0, 15000));
        toMap();
        order(sim9, 14);
        assertTrue(Harness.waitFor("activeStep", 1, 15000));
        assertEquals(0, Harness.num("activeGroup"));
        toMap();
        for (int i = 0; i < 5 && Harness.num("activeGroup") != -1; i++) {
            start(0, 140, 0);
            assertEquals(9, simField(0, "baseAnim"));
            boolean won = finish(true) == 1;
            assertEquals(0, Harness.num("forgeProgress"));
            Thread.sleep(300);
            assertEquals(won ? -1 : 0, Harness.num("activeGroup"));
            assertEquals(won ? 1 : 0, Harness.num("completedMask") & 1);
            toMap();
        }
        assertEquals(1, Harness.num("completedMask") & 1);
    }

    /**
     * Stealing: FIRE on sim 8, "Mischief", "Steal"; the player sneaks (27), sim 8 turns its
     * back.
     */
    @Test
    public void b_stealing() throws Exception {
        start(Harness.num("objectCount") + 8, 146, 1);
        assertEquals(27, simField(0, "baseAnim"));
        assertEquals(8, Harness.num("stealTarget"));
        assertEquals(Harness.num("stealTargetDirection") + 2 & 3, simField(8, "facing"));
        finish(true);
    }

    /**
     * Horse keeping: FIRE on the stable, "Tend the horses"; 4000 units, then the roll. LSK
     * meanwhile pauses it (pause menu, mode 1, the timer held); Resume re-enters play with init
     * mode 2, which goes on with the minigame.
     */
    @Test
    public void c_horseKeeping() throws Exception {
        start(3, 143, 2);
        for (int i = 0; i < 3 && Harness.state() != 5; i++) {
            Harness.press(Harness.LSK);
            Harness.waitState(5, 2000);
        }
        assertEquals(5, Harness.state());
        int progress = Harness.num("horseProgress");
        Thread.sleep(500);
        assertEquals(progress, Harness.num("horseProgress"));
        for (int i = 0; i < 3 && Harness.state() != 0; i++) {
            Harness.press(Harness.FIRE);
            Harness.waitState(0, 2000);
        }
        assertEquals(2, Harness.num("pendingStateArg"));
        Thread.sleep(200);
        assertEquals(2, Harness.num("currentMinigame"));
        assertEquals(2, Harness.num("gameMode"));
        assertTrue(Harness.num("horseProgress") > progress);
        finish(true);
    }

    /**
     * Brewing: FIRE on the vat, "Brew" (animation 3). A message arriving meanwhile (queued as a
     * script's MESSAGE op queues it) opens the message box and holds the timer; FIRE returns to
     * play with init mode 6, which resumes the minigame.
     */
    @Test
    public void d_brewing() throws Exception {
        start(4, 144, 3);
        assertEquals(3, simField(0, "baseAnim"));
        ClassLoader loader = Harness.get("sims").getClass().getComponentType().getClassLoader();
        loader.loadClass("unnamed.GameWorld").getMethod("queueMessage", int.class, int.class, int.class, int.class)
                .invoke(null, 0, 299, 302, 0);
        assertTrue(Harness.waitState(3, 2000));
        int progress = Harness.num("brewingProgress");
        Thread.sleep(300);
        assertEquals(progress, Harness.num("brewingProgress"));
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitState(0, 2000));
        Thread.sleep(200);
        assertEquals(3, Harness.num("currentMinigame"));
        assertEquals(2, Harness.num("gameMode"));
        assertTrue(Harness.num("brewingProgress") > progress);
        finish(true);
    }

    /**
     * Combat: FIRE on sim 9, "Mischief", "Fight"; both fight (7 and 8) for 5000 units, then
     * stand (0).
     */
    @Test
    public void e_combat() throws Exception {
        start(Harness.num("objectCount") + 9, 147, 4);
        assertEquals(7, simField(0, "baseAnim"));
        assertEquals(9, Harness.num("combatOpponent"));
        assertEquals(8, simField(9, "baseAnim"));
        finish(false);
        assertEquals(0, simField(0, "baseAnim"));
        assertEquals(0, simField(9, "baseAnim"));
        // Play goes on: the cursor opens the forge's menu again.
        assertTrue(Harness.hover(0));
        Harness.press(Harness.FIRE);
        assertEquals(1, Harness.num("gameMode"));
    }
}
