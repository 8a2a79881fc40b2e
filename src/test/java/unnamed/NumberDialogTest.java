package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The choice dialog (1) asking for a number, as the quantity and silver prompts show it: its field
 * reads the typed number; a negative number is refused with a message, which stands inside
 * the box the message window draws, and the number stays.
 */
public class NumberDialogTest {
    @Test
    public void numberFieldReadsTheTypedNumberAndRefusesText() throws Throwable {
        GameHarness.run(NumberDialogTest.class, "steps");
    }

    public static void steps() throws Exception {
        WidgetScreen title = GameHarness.waitForTop(NewsScreen.class);
        UiManager.getInstance().showChoiceDialog(null, "请输入数量", 1, 101, true, null, title);
        GameHarness.waitForTop(WidgetScreen.class);
        TextInputField field = (TextInputField) UiManager.getInstance().getScreen(1).getWidget(1003);
        GameHarness.type(1003, "12");
        GameHarness.waitFor("the typed number", new GameHarness.Condition() {
            public boolean holds() {
                // No message window (50) means the number was accepted.
                return UiManager.getInstance().getScreen(50) == null;
            }
        });
        assertEquals(12, field.getIntValue());

        GameHarness.type(1003, "-5");
        WidgetScreen message = GameHarness.waitForTop(WidgetScreen.class);
        // A refusal opens the message window, whose index is 50000.
        assertEquals(50000, message.getIndex());
        assertEquals("输入有误，请重新输入", message.getWidget(50001).getText());
        // The message text starts 4 pixels below the window's top, inside its box.
        assertEquals(4, message.getWidget(50001).top - message.top);
        // The refused number leaves the earlier 12 in the field.
        assertEquals(12, field.getIntValue());
    }
}
