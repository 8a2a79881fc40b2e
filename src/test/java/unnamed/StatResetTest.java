package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The player's points reset: after two points are put on 力量 in the stat page (133), 使用 on
 * 洗点丹 in the bag asks to confirm, then (1009 sub 4 {I item}) gives the points back (1090), and
 * the stat page shows them free again.
 */
public class StatResetTest {
    @Test
    public void resetGivesThePointsBack() throws Throwable {
        GameHarness.run(StatResetTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("ria", "Ria");
        WidgetScreen stats = statPage();
        // Two + presses on 力量.
        GameHarness.press(3);
        GameHarness.press(3);
        for (int i = 0; i < 5; ++i) {
            GameHarness.press(5);
        }
        GameHarness.press(6);
        GameHarness.waitFor("two points spent", new GameHarness.Condition() {
            public boolean holds() {
                // Property 33 goes 10 → 12 and property 38, the free points, 5 → 3.
                return player.getIntProperty((byte) 33) == 12 && player.getIntProperty((byte) 38) == 3;
            }
        });

        DataScreen bag = BagUseTest.openBag();
        // The 洗点丹 is in bag cell 23; its id is checked in the message.
        final Item2 reset = GameState2.getInstance().findItem((byte) 50, 23, false);
        BagTest.choose(bag, 23, 0);
        // 使用 asks first, and nothing is sent before the confirmation.
        GameHarness.confirm();
        GameHarness.waitForServer("<- 1009 {H 4, I " + reset.getId() + "}");
        GameHarness.waitFor("the points back", new GameHarness.Condition() {
            public boolean holds() {
                // Back to 10 and 5.
                return player.getIntProperty((byte) 33) == 10 && player.getIntProperty((byte) 38) == 5;
            }
        });
        // The page is opened again so its values come after the reset.
        stats = statPage();
        assertEquals("10", stats.getWidget(133101).getText());
        assertEquals("5", stats.getWidget(133018).getText());
    }

    /** From the scene: the player dial's character window, its stat page, focus on 力量. */
    static WidgetScreen statPage() throws Exception {
        // Goes back to the scene first, where the dial is opened.
        BagUseTest.backTo(GameScene.class);
        GameHarness.dial(6, new int[]{2});
        WidgetScreen character = GameHarness.waitForTop(ToolbarScreen.class);
        GameHarness.press(5);
        GameHarness.press(3);
        GameHarness.press(5);
        return (WidgetScreen) character.getWidget(133000);
    }
}
