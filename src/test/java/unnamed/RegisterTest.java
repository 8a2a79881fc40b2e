/*
 * Registers from the news screen's second entry: a form whose passwords differ must raise message
 * screen 50000 and send nothing, then the same form with the confirmation retyped must send 1400
 * and end with login screen 2 open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Registration (400): the code's own checks refuse mismatched passwords; a valid form registers the account. */
public class RegisterTest {
    @Test
    public void mismatchedPasswordsAreRefusedAndAValidFormRegisters() throws Throwable {
        GameHarness.run(RegisterTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.waitForTop(NewsScreen.class);
        ((ListView) GameHarness.top().getWidget(216001)).setSelectedIndex(1);
        GameHarness.activate(216001);
        WidgetScreen form = GameHarness.waitForTop(LoginScreen.class);
        GameHarness.type(400015, "bob");
        GameHarness.type(400056, "one");
        GameHarness.type(400058, "two");
        GameHarness.type(400036, "01380000000");
        GameHarness.activate(400040);
        WidgetScreen message = GameHarness.waitForTop(WidgetScreen.class);
        // Index 50000 is the message popup, not the form.
        assertEquals(50000, message.getIndex());
        assertEquals("您输入的两次密码不一致", message.getWidget(50001).getText());
        // The pause leaves time for any 1400 to be sent, so its absence in the log means
        // something.
        Thread.sleep(500);
        assertTrue(GameHarness.serverLog().indexOf("<- 1400") < 0);

        // Fire closes the popup and returns to the still-filled form.
        GameHarness.press(6);
        GameHarness.waitForTop(LoginScreen.class);
        // Only the confirmation field is retyped; the other fields keep their earlier values.
        GameHarness.type(400058, "one");
        GameHarness.activate(400040);
        GameHarness.waitForServer("<- 1400 {B 2, S \"bob\", S \"one\", S \"01380000000\"");
        GameHarness.waitForServer("ACCOK");
        GameHarness.waitFor("the login screen", new GameHarness.Condition() {
            public boolean holds() {
                // Registration is complete once screen 2 is open and form 400 has closed.
                return UiManager.getInstance().getScreen(2) != null && UiManager.getInstance().getScreen(400) == null;
            }
        });
    }
}
