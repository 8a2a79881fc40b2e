package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Options: on the system menu's options page (23 in 122) the chat lines are set to 2 and walking
 * to diagonal, and 保存 stores them (sou_OL_SystemSet); the start code reads them back, so after a
 * restart (the defaults again, then the start's loader) they are in force; the login screen then
 * shows the account of the last login (sou_OL_Login).
 */
public class OptionsTest {
    @Test
    public void optionsSavedAndInForceAfterRestart() throws Throwable {
        GameHarness.run(OptionsTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("otto", "Otto");
        GameHarness.dial(0, new int[] {4});
        WidgetScreen system = GameHarness.waitForTop(ListPanel.class);
        WidgetScreen page = (WidgetScreen) system.getWidget(23000);
        ListView list = (ListView) page.getWidget(23003);
        GameHarness.press(5);
        // Entry 1 of the first row's popup sets the chat lines to 2. Entry 0 of row 11's popup
        // sets walking to diagonal.
        pick(1);
        list.setSelectedIndex(11);
        pick(0);
        page.setFocus(23002);
        // the focus alone saves nothing
        assertNull(RecordStoreUtil.read("sou_OL_SystemSet", 1));
        GameHarness.press(6);
        // The record is one '|' separated line. Its first field, 2, is the chat lines.
        assertEquals("2|true|false|true|3|true|true|0", RecordStoreUtil.read("sou_OL_SystemSet", 1));

        // a restart: the defaults, then what the start reads back
        GameScene.pageSize = 4;
        MainCanvas2.flagC = false;
        StringUtil.loadSettings();
        assertEquals(2, GameScene.pageSize);
        assertTrue(MainCanvas2.flagC);

        GameHarness.press(0);
        GameHarness.waitForTop(GameScene.class);
        // Dial 0, entry 7 leads to the login screen. Its account field shows the last login's
        // account.
        GameHarness.dial(0, new int[] {7});
        LoginScreen2 login = (LoginScreen2) GameHarness.waitForTop(LoginScreen2.class);
        assertEquals("otto", login.getWidget(2015).getText());
    }

    /** Fire on the focused row, then the entry of the popup menu (28) it opens. */
    static void pick(int entry) throws Exception {
        GameHarness.press(6);
        ((ItemGrid) GameHarness.waitForWidget(28001).getWidget(28001)).setSelectedIndex(entry);
        GameHarness.press(6);
    }
}
