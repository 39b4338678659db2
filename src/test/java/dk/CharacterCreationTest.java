package dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 17-20: new game through the profession picker (state 11), the look editor (9), the
 * archetype picker (10) and name entry (12) into play (state 0). The tests run in order, each
 * starting where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterCreationTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Harness.start();
        assertTrue(Harness.toMainMenu(Harness.LSK));
        assertEquals(1, Harness.state());
    }



    private static byte playerLook(int i) throws Exception {
        return ((byte[]) Harness.get("playerLook"))[i];
    }

    /** Job 17: the list moves, LSK goes back to the menu, FIRE picks profession 2 and its map. */
    @Test
    public void a_professionPicker() throws Exception {
        assertTrue(Harness.go(Harness.FIRE, 11));
        assertTrue(Harness.go(Harness.LSK, 1));
        assertTrue(Harness.go(Harness.FIRE, 11));
        assertEquals(0, Harness.num("cursorTarget"));
        Harness.press(Harness.DOWN);
        assertEquals(1, Harness.num("cursorTarget"));
        assertTrue(Harness.go(Harness.FIRE, 9));
        assertEquals(2, playerLook(4));
        assertEquals(1, playerLook(1));
    }

    /** Job 18: UP/DOWN change the category, LEFT/RIGHT the option; LSK back, FIRE forward. */
    @Test
    public void b_lookEditor() throws Exception {
        int first = Harness.num("lookIndex");
        Harness.press(Harness.DOWN);
        assertTrue(Harness.num("lookIndex") > first);
        Harness.press(Harness.UP);
        assertEquals(first, Harness.num("lookIndex"));
        while (Harness.num("lookIndex") < 3) {
            Harness.press(Harness.DOWN);
        }
        int[][] options = (int[][]) Harness.get("levelOptions");
        int row = Harness.num("selectedRow");
        Harness.press(Harness.RIGHT);
        assertEquals(row + 1, Harness.num("selectedRow"));
        assertEquals(options[1][row + 1], ((byte[]) Harness.get("playerPalette"))[1]);
        Harness.press(Harness.LEFT);
        assertEquals(row, Harness.num("selectedRow"));
        assertTrue(Harness.go(Harness.LSK, 11));
        assertTrue(Harness.go(Harness.FIRE, 9));
        assertTrue(Harness.go(Harness.FIRE, 10));
    }

    /** Job 19: the archetype list moves and records the type; LSK back, FIRE to name entry. */
    @Test
    public void c_archetypePicker() throws Exception {
        Harness.press(Harness.DOWN);
        assertEquals(1, playerLook(2));
        assertTrue(Harness.go(Harness.LSK, 9));
        assertTrue(Harness.go(Harness.FIRE, 10));
        assertEquals(1, playerLook(2));
        assertTrue(Harness.go(Harness.FIRE, 12));
    }

    /** Job 20: letters, erase, at most 8 letters; confirming "yes" loads the start map and plays. */
    @Test
    public void d_nameEntryStartsPlay() throws Exception {
        assertEquals('A', Harness.num("nameChar"));
        Harness.press(Harness.DOWN);
        assertEquals('B', Harness.num("nameChar"));
        for (int i = 0; i < 10; i++) {
            Harness.press(Harness.RIGHT);
        }
        assertEquals(7, Harness.num("nameCursor"));
        Harness.press(Harness.LEFT);
        assertEquals(6, Harness.num("nameCursor"));
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        long end = System.currentTimeMillis() + 20000;
        // The first entry shows the tutorial pages (state 15) over the loaded map; FIRE turns them.
        while (!(Harness.state() == 0 && Harness.waitState(15, 800) == false)
                && System.currentTimeMillis() < end) {
            Harness.press(Harness.FIRE);
        }
        assertEquals(0, Harness.state());
        assertEquals("BAAAAAA", Harness.get("playerName").toString());
        assertEquals(1, Harness.num("currentLevel"));
        assertEquals(7, Harness.num("objectCount"));
        assertNotNull(Harness.get("mapCells"));
        assertNotEquals(0, ((int[]) Harness.get("spawnPoints"))[0]);
    }
}
