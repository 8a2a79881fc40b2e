package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Points beyond the free ones: a sixth press of + on 力量 with five free points adds nothing,
 * and the stat page sends only the five (1128).
 */
public class StatPointsLimitTest {
    @Test
    public void noMorePointsThanFree() throws Throwable {
        GameHarness.run(StatPointsLimitTest.class, "steps");
    }

    public static void steps() throws Exception {
        MainCanvas2 player = GameHarness.enterGame("lia", "Lia");
        GameHarness.dial(6, new int[]{2});
        WidgetScreen character = GameHarness.waitForTop(ToolbarScreen.class);
        GameHarness.press(5);
        GameHarness.press(3);
        GameHarness.press(5);
        // Six + presses against five free points.
        for (int i = 0; i < 6; ++i) {
            GameHarness.press(3);
        }
        WidgetScreen stats = (WidgetScreen) character.getWidget(133000);
        // 力量 goes from 10 to 15: the sixth press added nothing.
        assertEquals("15", stats.getWidget(133101).getText());
        assertEquals("0", stats.getWidget(133018).getText());
        for (int i = 0; i < 5; ++i) {
            GameHarness.press(5);
        }
        GameHarness.press(6);
        // The message carries 5, not 6.
        GameHarness.waitForServer("<- 1128 {I " + player.getFlags() + ", H 1, H 5, H 0, H 0, H 0, H 0}");
    }
}
