package dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1-7: from the MIDlet through loading, the sound question, splash and title to the main menu. */
public class StartUpTest {
    @Test
    public void reachesTheMainMenu() throws Exception {
        Harness.start();
        assertTrue("sound question (state 7)", Harness.toMainMenu(Harness.RSK));
        assertEquals(1, Harness.state());
    }
}
