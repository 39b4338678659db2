package dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1-7: from the MIDlet through loading, the sound question, splash and title to the main menu. */
public class StartUpTest {
    @Test
    public void reachesTheMainMenu() throws Exception {
        Harness.start();
        assertTrue("sound question (state 7)", Harness.waitState(7, 20000));
        Thread.sleep(1500);
        Harness.press(Harness.RSK);
        long end = System.currentTimeMillis() + 20000;
        while (Harness.state() != 1 && System.currentTimeMillis() < end) {
            Harness.press(Harness.FIRE);
            Thread.sleep(500);
        }
        assertEquals(1, Harness.state());
    }
}
