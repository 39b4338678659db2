package dk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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

        Harness.restart();
        toMainMenu();
        assertEquals(Boolean.TRUE, sound("enabled"));
        Harness.pick(216);
        Harness.option(1);
        Harness.option(2);
        Harness.option(3);
        assertEquals(Boolean.FALSE, Harness.get("vibrationEnabled"));
        Harness.press(Harness.LSK);
        Harness.pick(310);
        Harness.press(Harness.RSK);
        Thread.sleep(500);

        Harness.restart();
        toMainMenu();
        assertEquals(Boolean.FALSE, Harness.get("vibrationEnabled"));
        assertEquals(Boolean.FALSE, Harness.get("freeWill"));
        assertEquals(Boolean.FALSE, Harness.get("askToSave"));
    }

    /** Answers yes to the sound question and presses FIRE through the title to the main menu. */
    private static void toMainMenu() throws Exception {
        Harness.toMainMenu(Harness.RSK);
        assertEquals(1, Harness.state());
    }

    private static Object sound(String name) throws Exception {
        return Harness.field("unnamed.Sound", name);
    }
}
