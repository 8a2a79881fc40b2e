package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * 确定 on the stat page with no point added sends nothing (StatAllocPanel checks the counter),
 * and the free points stay as they were.
 */
public class StatConfirmNothingTest {
    @Test
    public void confirmWithNoPointsAddedSendsNothing() throws Throwable {
        GameHarness.run(StatConfirmNothingTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("nia", "Nia");
        GameHarness.dial(6, new int[]{2});
        WidgetScreen character = GameHarness.waitForTop(ToolbarScreen.class);
        // Down, right, down: the stat page with focus on 力量.
        GameHarness.press(5);
        GameHarness.press(3);
        GameHarness.press(5);
        // Five more downs reach 确定 (133009).
        for (int i = 0; i < 5; ++i) {
            GameHarness.press(5);
        }
        WidgetScreen stats = (WidgetScreen) character.getWidget(133000);
        assertEquals(133009, stats.getFocusId());
        GameHarness.press(6);
        // The absence of 1128 can't be waited for, so a fixed second passes first.
        Thread.sleep(1000);
        assertFalse(GameHarness.serverLog().contains("<- 1128"));
        // The free points stay at 5.
        assertEquals("5", stats.getWidget(133018).getText());
    }
}
