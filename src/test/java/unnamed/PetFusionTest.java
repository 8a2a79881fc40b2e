package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Pet fusion (105, result 139), opened by the pet keeper's options (1050 sub 0): 宠物幻化 puts two
 * pets of level 30 and up into the slots from the pet list (47, mode 9; the level-5 pet is
 * refused) and fuses them (1130 sub 18): the assist pet is gone and the result shows the main
 * pet a level up; 宠物打造 trains the main pet with a skill book bought at the grocer (1130 sub
 * 16), which is used up.
 */
public class PetFusionTest {
    @Test
    public void fuseAndTrain() throws Throwable {
        GameHarness.run(PetFusionTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("fia", "Fia");
        // Units 0 and 1 are read only after all three pets are in.
        GameHarness.waitFor("the pets", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.units.size() == 3;
            }
        });
        // Both are kept here, because the assist pet leaves the units once fused.
        final Overlay main = (Overlay) GameState.units.elementAt(0), assist = (Overlay) GameState.units.elementAt(1);
        PetFusionPanel fusion = open(2);
        assertEquals("幻化", fusion.getWidget(105008).getText());
        // Pet 2 goes to list row 4, which is the level-5 pet, so it is refused.
        put(105003, 2);
        GameHarness.waitForMessage("宠物等级至少需要30级");
        assertEquals(null, fusion.mainPet);
        // the notice closed, the list is still open: the first pet goes in
        GameHarness.press(0);
        FeedPanel list = (FeedPanel) GameHarness.waitForTop(FeedPanel.class);
        ((ListView) list.getWidget(47003)).setSelectedIndex(0);
        GameHarness.activate(47003);
        // Putting the main pet in sends 1134 sub 1 with its flags.
        GameHarness.waitForServer("<- 1134 {B 1, I " + main.getFlags() + "}");
        BagUseTest.backTo(PetFusionPanel.class);
        // Pet 1 goes to row 2: the assist slot.
        put(105004, 1);
        BagUseTest.backTo(PetFusionPanel.class);
        GameHarness.activate(105008);
        // The fusion is sent only after the confirmation.
        GameHarness.confirm();
        GameHarness.waitForServer("<- 1130 {B 18, I " + main.getFlags() + ", I " + assist.getFlags() + "}");
        final PetFusionResultPanel result = (PetFusionResultPanel) GameHarness.waitForTop(PetFusionResultPanel.class);
        GameHarness.waitFor("the fused pet", new GameHarness.Condition() {
            public boolean holds() {
                // Units drop from 3 to 2 as the assist pet is used, and result row 1 shows level
                // 31.
                return GameState.units.size() == 2 && "等级：31".equals(((ListView) result.getWidget(139002)).getCell(1).getText());
            }
        });


        // 打造 with a skill book bought at the grocer's (杂货)
        BagUseTest.backTo(GameScene.class);
        // halfway first: from the pet keeper the grocer's tile is off the screen
        GameHarness.tapTile(10, 10);
        GameHarness.waitFor("the walk back", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.player.tileX == 10 && GameState.player.tileY == 10;
            }
        });
        NpcDialogTest.talkTo(10002, 9, 3).leftList.setSelectedIndex(0);
        GameHarness.activate(6006);
        final ShopPanel shop = (ShopPanel) GameHarness.waitForTop(ShopPanel.class);
        shop.setFocus(7045);
        // Key 3 moves through tabs 2, 3 and 4. Each tab is waited for, with its list filled,
        // before the next press.
        for (int tab = 2; tab <= 4; ++tab) {
            GameHarness.press(3);
            final int shown = tab;
            GameHarness.waitFor("the tab " + tab, new GameHarness.Condition() {
                public boolean holds() {
                    return shop.currentTab == shown && shop.currentList.size() > 0;
                }
            });
        }
        // down to the goods by keys, on the game's thread, where a change of focus lays out their text
        for (int i = 0; i < 3 && shop.getFocusId() != 7001; ++i) {
            GameHarness.press(5);
        }
        assertEquals(7001, shop.getFocusId());
        ShopTest.buy(shop, 1, "1");
        GameHarness.waitFor("the book bought", new GameHarness.Condition() {
            public boolean holds() {
                return book() != null;
            }
        });
        // Kept before 打造, because book() returns null once the book is used up.
        final Item2 book = book();
        BagUseTest.backTo(GameScene.class);
        fusion = open(3);
        assertEquals("打造", fusion.getWidget(105008).getText());
        put(105003, 0);
        BagUseTest.backTo(PetFusionPanel.class);
        GameHarness.activate(105005);
        ItemActionWindow picker = (ItemActionWindow) GameHarness.waitForTop(ItemActionWindow.class);
        ((ListView) picker.getWidget(93005)).setSelectedIndex(picker.visibleItems.indexOf(book));
        GameHarness.choose(93005, 0);
        GameHarness.activate(105008);
        GameHarness.waitForServer("<- 1130 {B 16, I " + main.getFlags() + ", I " + book.getId() + "}");
        final PetFusionResultPanel trained = (PetFusionResultPanel) GameHarness.waitForTop(PetFusionResultPanel.class);
        GameHarness.waitFor("the trained pet, the book used", new GameHarness.Condition() {
            public boolean holds() {
                // Row 2 of the result holds 寿命; 80 after training.
                return book() == null && "寿命：80".equals(((ListView) trained.getWidget(139002)).getCell(2).getText());
            }
        });
        assertEquals("打造", trained.getWidget(139001).getText());
    }

    /**
     * Returns the first card named 技能书, or null when there is none.
     */
    static Item2 book() {
        for (int i = 0; i < GameState.cards.size(); ++i) {
            if ("技能书".equals(((Item2) GameState.cards.elementAt(i)).getName())) {
                return (Item2) GameState.cards.elementAt(i);
            }
        }
        return null;
    }

    /** Talks to the pet keeper and picks its option (2 宠物幻化, 3 宠物打造). */
    static PetFusionPanel open(int option) throws Exception {
        NpcDialogTest.talkTo(10006, 13, 16).leftList.setSelectedIndex(option);
        GameHarness.activate(6006);
        return (PetFusionPanel) GameHarness.waitForTop(PetFusionPanel.class);
    }

    /** Activates the slot, which opens the pet list, and fires on the pet of that index. */
    static void put(int slot, int pet) throws Exception {
        GameHarness.activate(slot);
        FeedPanel list = (FeedPanel) GameHarness.waitForTop(FeedPanel.class);
        ((ListView) list.getWidget(47003)).setSelectedIndex(2 * pet);
        GameHarness.activate(47003);
    }
}
