/*
 * Drives the title screen's list: activating its first entry opens the login and removes the title
 * screen (216) rather than covering it, key 0 brings the list back, and picking its second entry
 * then opens registration.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The intro (218) runs by itself into the title (216), whose list leads to login (2) and registration (400). */
public class TitleTest {
    @Test
    public void introLeadsToTitleWhichLeadsToLoginAndRegistration() throws Throwable {
        GameHarness.run(TitleTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.waitForTop(NewsScreen.class);
        GameHarness.activate(216001);
        GameHarness.waitForTop(LoginScreen2.class);
        assertNull(UiManager.getInstance().getScreen(216));
        GameHarness.press(0);
        GameHarness.waitForTop(NewsScreen.class);
        ((ListView) GameHarness.top().getWidget(216001)).setSelectedIndex(1);
        GameHarness.activate(216001);
        GameHarness.waitForTop(LoginScreen.class);
    }
}
