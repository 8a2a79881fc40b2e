package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A refused line login (2101 with the server's text) logs out: back to the login (2), the text shown. */
public class WrongPasswordTest {
    @Test
    public void aRefusedLoginReturnsToTheLoginWithTheServersText() throws Throwable {
        GameHarness.run(WrongPasswordTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.register("kim", "pw");
        GameHarness.login("kim", "bad");
        GameHarness.activate(10016);
        GameHarness.waitForServer("密码错误");
        WidgetScreen message = GameHarness.waitForTop(WidgetScreen.class);
        assertEquals(50000, message.getIndex());
        assertEquals("密码错误", message.getWidget(50001).getText());
        // The test expects exactly two screens open at this point.
        assertEquals(2, UiManager.getInstance().count());
        assertNull(UiManager.getInstance().getScreen(10));
        GameHarness.press(6);
        GameHarness.waitForTop(LoginScreen2.class);
    }
}
