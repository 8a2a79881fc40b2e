package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A pet's points and the items used on it: points added on the attributes page (137) of its info
 * window are spent with 确定 (1128 sub 2) and the page shows them; in the pet list (47) 使用 on
 * pet food lengthens its lifespan and the pet points reset gives the spent points back (1009
 * sub 4 {I item, I pet}), as its info window shows again; the item window lists the bag again.
 */
public class PetPointsTest {
    @Test
    public void pointsSpentAndReset() throws Throwable {
        GameHarness.run(PetPointsTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("pip", "Pip");
        GameHarness.waitFor("the pets", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.units.size() == 3;
            }
        });
        // Dial 6, entry 3, opens the pet list.
        GameHarness.dial(6, new int[] {3});
        GameHarness.waitForTop(FeedPanel.class);
        final Overlay fox = (Overlay) GameState.units.elementAt(0);
        // Before any spending: 力量 30 and 3 free points.
        WidgetScreen attributes = attributes("30", "3");
        // down from the tabs into the page on 力量, +2 of the fox's 3 free points, down to 确定
        GameHarness.press(5);
        GameHarness.press(3);
        GameHarness.press(3);
        for (int i = 0; i < 5; ++i) {
            GameHarness.press(5);
        }
        // Focus 137009 is 确定.
        assertEquals(137009, attributes.getFocusId());
        GameHarness.press(6);
        // After the fox's flags and sub 2 come six values. Only the first, 力量, is 2; the rest are
        // 0.
        GameHarness.waitForServer("<- 1128 {I " + fox.getFlags() + ", H 2, H 2, H 0, H 0, H 0, H 0}");
        // 30 + 2 = 32 力量, and 3 - 2 = 1 free point.
        waitForPage(attributes, "32", "1");

        GameHarness.press(0);
        GameHarness.waitForTop(FeedPanel.class);
        use("宠物口粮");
        GameHarness.waitFor("the fox fed", new GameHarness.Condition() {
            public boolean holds() {
                // The fox's property 56 reaching 150 marks the food as used.
                return fox.getIntProperty((byte) 56) == 150;
            }
        });
        // the item window stays open after 使用
        BagUseTest.backTo(FeedPanel.class);
        use("宠物洗点丹");
        // Fetched by its id, because the item window stays open under the list.
        final ItemActionWindow items = (ItemActionWindow) UiManager.getInstance().getScreen(93);
        GameHarness.waitFor("the reset item used and gone from the item window", new GameHarness.Condition() {
            public boolean holds() {
                for (int i = 0; i < items.visibleItems.size(); ++i) {
                    if ("宠物洗点丹".equals(((Item2) items.visibleItems.elementAt(i)).getName())) {
                        return false;
                    }
                }
                // Both must hold: no visible item of that name, and bag cell 22 empty.
                return GameState2.getInstance().findItem((byte) 50, 22, false) == null;
            }
        });
        BagUseTest.backTo(FeedPanel.class);
        // After the reset the spent points are back: 30 and 3 again.
        attributes("30", "3");
    }

    /** In the pet list: 查看 on the fox opens its info window, whose attributes page shows 力量 and the free points. */
    static WidgetScreen attributes(String strength, String free) throws Exception {
        // Action 1 in the pet list is 查看.
        GameHarness.choose(47003, 1);
        GameContext info = (GameContext) GameHarness.waitForTop(GameContext.class);
        WidgetScreen attributes = (WidgetScreen) info.getWidget(137000);
        waitForPage(attributes, strength, free);
        return attributes;
    }

    static void waitForPage(final WidgetScreen attributes, final String strength, final String free) throws Exception {
        GameHarness.waitFor("力量 " + strength + ", " + free + " free", new GameHarness.Condition() {
            public boolean holds() {
                return strength.equals(attributes.getWidget(137101).getText()) && free.equals(attributes.getWidget(137016).getText());
            }
        });
    }

    /** In the pet list: 使用 on the fox, then 使用 on the item of that name in the item window (93),
     *  which sends it with the fox (1009 sub 4). */
    static void use(String name) throws Exception {
        // Action 0 in the pet list is 使用.
        GameHarness.choose(47003, 0);
        ItemActionWindow items = (ItemActionWindow) GameHarness.waitForTop(ItemActionWindow.class);
        // When several items match the name, the last match stays selected. With no match, the
        // selection is left as it was.
        for (int i = 0; i < items.visibleItems.size(); ++i) {
            if (name.equals(((Item2) items.visibleItems.elementAt(i)).getName())) {
                ((ListView) items.getWidget(93005)).setSelectedIndex(i);
            }
        }
        // Read before 使用, while the item is still in the bag, so its id is available even if the
        // item is used up.
        Item2 item = GameState2.getInstance().findItem((byte) 0, 0, true);
        GameHarness.choose(93005, 0);
        GameHarness.waitForServer("<- 1009 {H 4, I " + item.getId() + ", I " + ((Overlay) GameState.units.elementAt(0)).getFlags() + "}");
    }
}
