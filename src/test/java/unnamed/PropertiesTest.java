package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player's properties: entering the game brings silver, stats and free points; a point put
 * on 力量 in the character window's stat page (133 in 32) is sent (1128), and the properties the
 * stand-in sends back (1090) show on the page.
 */
public class PropertiesTest {
    @Test
    public void spendAFreePointOnStrength() throws Throwable {
        GameHarness.run(PropertiesTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("pia", "Pia");
        // Property 56 is the silver, 33 is 力量 and 38 is the free points, as the page checks below
        // show.
        assertEquals(1000, player.getIntProperty((byte) 56));
        assertEquals(10, player.getIntProperty((byte) 33));
        assertEquals(5, player.getIntProperty((byte) 38));

        GameHarness.dial(6, new int[]{2});
        WidgetScreen character = GameHarness.waitForTop(ToolbarScreen.class);
        // down to the page tabs, right to the stat page
        GameHarness.press(5);
        GameHarness.press(3);
        // The stat page 133 sits inside the character window and must be enabled for the presses
        // to reach it.
        WidgetScreen stats = (WidgetScreen) character.getWidget(133000);
        assertTrue(stats.isEnabled());
        // Widget 133018 shows the free points.
        assertEquals("5", stats.getWidget(133018).getText());

        // down into the page on 力量, right adds a point, down to 确定
        GameHarness.press(5);
        GameHarness.press(3);
        // The added point shows at once, before anything is sent: 10 + 1 = 11.
        assertEquals("11", stats.getWidget(133101).getText());
        // Five downs from 力量 reach 确定.
        for (int i = 0; i < 5; ++i) {
            GameHarness.press(5);
        }
        GameHarness.press(6);
        // The request starts with the player's role id.
        GameHarness.waitForServer("<- 1128 {I " + player.getFlags() + ", H 1, H 1, H 0, H 0, H 0, H 0}");
        GameHarness.waitFor("the new properties", new GameHarness.Condition() {
            public boolean holds() {
                return player.getIntProperty((byte) 33) == 11;
            }
        });
        // The point comes out of the free points: 5 - 1 = 4.
        assertEquals(4, player.getIntProperty((byte) 38));
        // The page redraws after the properties arrive; the pause lets it catch up before reading
        // its text.
        Thread.sleep(300);
        assertEquals("4", stats.getWidget(133018).getText());
        assertEquals("11", stats.getWidget(133101).getText());
    }
}
