package dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 21-26: play (state 0) on the start map as a player runs it, after a new game with free
 * will off (options row 2), so the player's sim acts on orders alone. The tests run in order,
 * each starting where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Harness.start();
        assertTrue(Harness.toMainMenu(Harness.LSK));
        Harness.pick(216);
        Harness.option(2);
        assertEquals(Boolean.FALSE, Harness.get("freeWill"));
        Harness.press(Harness.LSK);
        Harness.pick(312);
        int[] path = {11, 9, 10, 12};
        for (int s : path) {
            assertTrue(Harness.go(Harness.FIRE, s));
        }
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        long end = System.currentTimeMillis() + 20000;
        // The first entry shows tutorial pages (state 15), some a moment after play starts.
        while (!(Harness.state() == 0 && Harness.num("tutorialPending") < 0 && !Harness.waitState(15, 1500))
                && System.currentTimeMillis() < end) {
            if (Harness.state() == 15) {
                Harness.press(Harness.FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals(0, Harness.state());
    }



    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) Harness.get(name);
    }

    private static short[] shorts(String name) throws Exception {
        return (short[]) Harness.get(name);
    }

    /** Cursor position in whole map pixels. */
    private static int cx() throws Exception {
        return Harness.num("cursorPosX") >> 16;
    }

    private static int cy() throws Exception {
        return Harness.num("cursorPosY") >> 16;
    }

    /** Tile of party member 0 (the player's sim). */
    private static int simX() throws Exception {
        return ints("objectX")[Harness.num("objectCount")] >> 16;
    }

    private static int simY() throws Exception {
        return ints("objectY")[Harness.num("objectCount")] >> 16;
    }

    private static boolean walking() throws Exception {
        return (Boolean) field(((Object[]) Harness.get("sims"))[0], "walking");
    }

    /** Holds a key down for ms milliseconds. */
    private static void hold(int key, long ms) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    /** Waits up to ms for the sim to stop walking and its queue to empty; FIRE dismisses messages. */
    private static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while ((Harness.state() != 0 || walking() || Harness.num("commandCount") > 0) && System.currentTimeMillis() < end) {
            if (Harness.state() == 3) {
                Thread.sleep(300);
                Harness.press(Harness.FIRE);
            }
            Thread.sleep(100);
        }
    }

    /** The action ids of the open action menu. */
    private static String menuIds() throws Exception {
        StringBuilder b = new StringBuilder();
        short[] ids = shorts("stackItemIds");
        for (int i = 0; i < Harness.num("stackSize"); i++) {
            b.append(i == 0 ? "" : " ").append(ids[i]);
        }
        return b.toString();
    }

    /** Snap point of map object or party member id, in whole pixels. */
    private static int[] snapPoint(int id) throws Exception {
        int oc = Harness.num("objectCount");
        int x = shorts("projectedX")[id];
        int y = shorts("projectedY")[id];
        if (id >= oc) {
            Class<?> sim = ((Object[]) Harness.get("sims"))[0].getClass();
            x += ((byte[]) field(sim, null, "offsetX"))[id - oc];
            y += ((byte[]) field(sim, null, "offsetY"))[id - oc];
        }
        return new int[] {x, y};
    }

    private static final int[][] KEYS = {{'1', Harness.UP, '3'}, {Harness.LEFT, 0, Harness.RIGHT}, {'7', Harness.DOWN, '9'}};

    /** Moves the cursor with single presses until it hovers id (it may be walking). */
    private static void aim(int id) throws Exception {
        for (int i = 0; i < 80 && Harness.num("snapTarget") != id; i++) {
            int[] p = snapPoint(id);
            int dx = p[0] - cx();
            int dy = p[1] - cy();
            int sx = Math.abs(dx) < 4 ? 0 : Integer.signum(dx);
            int sy = Math.abs(dy) < 4 ? 0 : Integer.signum(dy);
            // On the point but not hovering: step off, the next step back snaps.
            Harness.press(sx == 0 && sy == 0 ? Harness.UP : KEYS[sy + 1][sx + 1]);
        }
        Thread.sleep(200);
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Job 21: the full load put the map, objects, spawns, cursor and camera in place. */
    @Test
    public void a_levelLoads() throws Exception {
        assertEquals(1, Harness.num("currentLevel"));
        assertEquals(80 * 40, ints("mapCells").length);
        assertEquals(7, Harness.num("objectCount"));
        assertEquals(25, ints("objectX")[0] >> 16);
        assertEquals(4, ints("objectY")[0] >> 16);
        assertEquals(30 | 9 << 8, ints("spawnPoints")[0] & 0xffff);
        assertEquals(30, simX());
        assertEquals(9, simY());
        int oc = Harness.num("objectCount");
        assertEquals(shorts("projectedX")[oc], cx());
        assertEquals(shorts("projectedY")[oc], cy());
        assertEquals(cx() - 88, Harness.num("cameraX") >> 16);
        assertEquals(cy() - 102, Harness.num("cameraY") >> 16);
    }

    /** Job 22: arrows and 1/3/7/9 move the cursor, it snaps to the forge ahead, stays on the map. */
    @Test
    public void b_cursorAndCamera() throws Exception {
        // The forge is 40 pixels above the start; the cursor jumps onto it on the way up.
        for (int i = 0; i < 4 && Harness.num("snapTarget") != 0; i++) {
            Harness.press(Harness.UP);
        }
        Thread.sleep(300);
        assertEquals(0, Harness.num("snapTarget"));
        assertTrue(cy() < 157 - 3 * 8);
        assertEquals(shorts("projectedX")[0], cx());
        assertEquals(shorts("projectedY")[0], cy());
        // Up and right into open ground, then each direction once.
        hold('3', 1500);
        int[][] moves = {{Harness.RIGHT, 1, 0}, {Harness.LEFT, -1, 0}, {Harness.DOWN, 0, 1}, {Harness.UP, 0, -1},
                {'3', 1, -1}, {'7', -1, 1}, {'9', 1, 1}, {'1', -1, -1}};
        for (int[] m : moves) {
            int x = cx();
            int y = cy();
            Harness.press(m[0]);
            assertEquals("key " + m[0], m[1], Integer.signum(cx() - x));
            assertEquals("key " + m[0], m[2], Integer.signum(cy() - y));
        }
        // Into the top right corner: the cursor stops 7 pixels inside, the camera at its limit.
        hold('3', 3000);
        hold(Harness.RIGHT, 1500);
        assertEquals(7, cy());
        assertEquals(Harness.num("mapExtentX") - 471859 >> 16, cx());
        Thread.sleep(1500);
        // The camera closes in and stops within 2.4 pixels of its target.
        assertTrue(Harness.num("cameraMaxX") - Harness.num("cameraX") < 157286);
        assertTrue(Harness.num("cameraY") < 157286);
    }

    /** Job 23: hovering sim 9 shows its name (text 368), hovering the board "Board" (372). */
    @Test
    public void c_hover() throws Exception {
        // A name shows when the hovered thing differs from the one hovered before (the forge).
        int sim9 = Harness.num("objectCount") + 9;
        aim(sim9);
        assertEquals(sim9, Harness.num("snapTarget"));
        assertTrue((Boolean) Harness.get("tooltipShown"));
        assertEquals(368, Harness.num("tooltipTextId"));
        aim(2);
        assertEquals(2, Harness.num("snapTarget"));
        assertTrue((Boolean) Harness.get("tooltipShown"));
        assertEquals(372, Harness.num("tooltipTextId"));
    }

    /**
     * Job 24 (and 21's other init modes): FIRE on sim 9 lists Accept quest and the social
     * actions' sub-menu, which opens and closes; Accept walks there and runs its script, which
     * opens the quest view; leaving it re-enters play rebuilding the units (mode 4). A queued
     * target offers only cancel, which ends the order.
     */
    @Test
    public void d_actionMenu() throws Exception {
        aim(Harness.num("objectCount") + 9);
        Harness.press(Harness.FIRE);
        Thread.sleep(200);
        assertEquals(1, Harness.num("gameMode"));
        // The social actions stand in their category's sub-menu (row -1, text 140): FIRE opens
        // it over the menu, LSK goes back to the top rows.
        assertEquals("12 -1", menuIds());
        Harness.option(1);
        assertEquals(1, Harness.num("gameMode"));
        assertEquals("146 147", menuIds());
        assertEquals(140, Harness.num("lastSelectedItem"));
        Harness.press(Harness.LSK);
        assertEquals(1, Harness.num("gameMode"));
        assertEquals("12 -1", menuIds());
        Harness.option(0);
        assertEquals(0, Harness.num("gameMode"));
        assertEquals(12, ((Number) field(((Object[]) Harness.get("scriptPlayers"))[0], "currentAction")).intValue());
        assertTrue(Harness.waitState(4, 8000));
        Thread.sleep(300);
        long end = System.currentTimeMillis() + 5000;
        while (Harness.state() != 0 && System.currentTimeMillis() < end) {
            Harness.press(Harness.LSK);
        }
        assertEquals(0, Harness.state());
        assertEquals(4, Harness.num("pendingStateArg"));
        assertEquals(7, Harness.num("objectCount"));
        // The quest start script's message (state 3); FIRE resumes play (init mode 6).
        assertTrue(Harness.waitState(3, 3000));
        Thread.sleep(300);
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitState(0, 2000));
        assertEquals(6, Harness.num("pendingStateArg"));
        // The forge: order it, then FIRE on it again while the sim walks there.
        aim(0);
        Harness.press(Harness.FIRE);
        Thread.sleep(200);
        assertEquals("140", menuIds());
        Harness.option(0);
        assertTrue(walking());
        aim(0);
        assertEquals(0, Harness.num("snapTarget"));
        Harness.press(Harness.FIRE);
        Thread.sleep(200);
        assertEquals("-2", menuIds());
        Harness.option(0);
        Thread.sleep(500);
        // Cancelling the running order stops the sim where it is and ends the order's script,
        // so the forge's minigame never starts.
        Thread.sleep(300);
        assertTrue(!walking());
        Thread.sleep(1000);
        assertEquals(-1, Harness.num("currentMinigame"));
        assertTrue(140 != ((Number) field(((Object[]) Harness.get("scriptPlayers"))[0], "currentAction")).intValue());
    }
    /** Waits for plain map play (idle sim, no message for 1.5 s); FIRE dismisses messages. */
    private static void toPlay() throws Exception {
        Object sim = ((Object[]) Harness.get("sims"))[0];
        long end = System.currentTimeMillis() + 20000;
        long quiet = 0;
        while (quiet < 1500 && System.currentTimeMillis() < end) {
            boolean calm = Harness.state() == 0 && Harness.num("gameMode") == 0 && !walking() && Harness.num("commandCount") == 0
                    && ((Number) field(sim, "action")).intValue() < 0;
            quiet = calm ? quiet + 100 : 0;
            if (Harness.state() == 3) {
                Thread.sleep(300);
                Harness.press(Harness.FIRE);
            }
            Thread.sleep(100);
        }
        assertEquals(0, Harness.state());
    }

    /** FIRE on free ground: moves off any hovered thing first. */
    private static void fireOnGround() throws Exception {
        for (int i = 0; i < 10 && Harness.num("snapTarget") != -1; i++) {
            Harness.press(Harness.LEFT);
            Thread.sleep(200);
        }
        Harness.press(Harness.FIRE);
    }

    /** Job 25: FIRE on free ground sends the sim to that tile over the walk grid. */
    @Test
    public void e_walkOrder() throws Exception {
        toPlay();
        hold('7', 800);
        fireOnGround();
        Thread.sleep(200);
        int col = Harness.num("pickTileCol") + 32768 >> 16;
        int row = Harness.num("pickTileRow") + 32768 >> 16;
        assertEquals(-3, ((Number) field(((Object[]) Harness.get("scriptPlayers"))[0], "currentAction")).intValue());
        assertTrue(walking());
        settle(10000);
        assertEquals(col, simX());
        assertEquals(row, simY());
    }

    /** Moves the cursor with single presses to within 4 pixels of map pixel (x, y). */
    private static void moveTo(int x, int y) throws Exception {
        for (int i = 0; i < 80; i++) {
            int dx = x - cx();
            int dy = y - cy();
            int sx = Math.abs(dx) < 4 ? 0 : Integer.signum(dx);
            int sy = Math.abs(dy) < 4 ? 0 : Integer.signum(dy);
            if (sx == 0 && sy == 0) {
                return;
            }
            Harness.press(KEYS[sy + 1][sx + 1]);
        }
    }

    /** Job 26: while the sim walks, three orders wait in the queue and the HUD panel grows. */
    @Test
    public void f_orderQueue() throws Exception {
        toPlay();
        moveTo(212, 122);
        fireOnGround();
        assertTrue(walking());
        for (int i = 0; i < 3; i++) {
            Harness.press(i % 2 == 0 ? Harness.LEFT : Harness.RIGHT);
            fireOnGround();
        }
        assertEquals(3, Harness.num("commandCount"));
        assertEquals(21 + 15 + 15 << 16, Harness.num("queuePanelTarget"));
        settle(20000);
        assertEquals(0, Harness.num("commandCount"));
        Thread.sleep(500);
        assertEquals(0, Harness.num("queuePanelTarget"));
    }

    /** Job 21, re-entry: leaving the pause menu re-enters play (mode 0) on the loaded level. */
    @Test
    public void g_reentry() throws Exception {
        toPlay();
        Object cells = Harness.get("mapCells");
        Harness.press(Harness.LSK);
        assertTrue(Harness.waitState(5, 2000));
        Thread.sleep(300);
        Harness.press(Harness.LSK);
        assertTrue(Harness.waitState(0, 2000));
        assertEquals(0, Harness.num("pendingStateArg"));
        assertTrue(cells == Harness.get("mapCells"));
        assertEquals(7, Harness.num("objectCount"));
    }
}
