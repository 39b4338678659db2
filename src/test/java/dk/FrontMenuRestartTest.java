package dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Jobs 3 and 12: "yes" to the sound question, and option picks that are still set after the game
 * is quit and started again. Headless puts "--rms memory" first in its arguments; the "--rms file"
 * given here comes later and wins, so the record store goes to user.home/.microemulator, here a
 * fresh directory under target.
 */
public class FrontMenuRestartTest {

    @Test
    public void optionPicksSurviveARestart() throws Exception {
        Harness.freshHome("target/frontmenu-home");

        launch();
        toMainMenu();
        assertEquals(Boolean.TRUE, sound("enabled"));
        Harness.pick(216);
        Harness.option(1);
        Harness.option(2);
        Harness.option(3);
        assertEquals(Boolean.FALSE, get("active"));
        Harness.press(Harness.LSK);
        Harness.pick(310);
        Harness.press(Harness.RSK);
        Thread.sleep(500);

        launch();
        toMainMenu();
        assertEquals(Boolean.FALSE, get("active"));
        assertEquals(Boolean.FALSE, get("soundEnabled"));
        assertEquals(Boolean.FALSE, get("firstRun"));
    }

    /** Starts the jar in a new headless host with file record stores and waits for the game. */
    private static void launch() throws Exception {
        Harness.launch("--rms", "file");
        assertTrue("the MIDlet did not start", Harness.running());
    }

    /** Answers yes to the sound question and presses FIRE through the title to the main menu. */
    private static void toMainMenu() throws Exception {
        Harness.toMainMenu(Harness.RSK);
        assertEquals(1, state());
    }

    private static int state() throws Exception {
        return Harness.running() ? ((Number) get("currentState")).intValue() : -2;
    }

    /** A static field of the running game's GameWorld. */
    private static Object get(String name) throws Exception {
        return Harness.field("unnamed.GameWorld", name);
    }

    private static Object sound(String name) throws Exception {
        return Harness.field("unnamed.Sound", name);
    }
}
