package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Identification (window 11) in its four modes: 制造鉴定书 lists the books the craft makes (1050
 * sub 86) and 制造 makes one (sub 13); the bag's book lists the unidentified pieces (sub 84) and
 * identifies the sword (sub 12, a book used up), whose 查看 shows what it was found to have; 装备鉴定 lists the leather armour (sub 85), whose
 * level the craft does not reach (sub 11, refused); the blacksmith's 鉴定装备 lists it again (tag 0)
 * and identifies it for its price in silver (sub 10).
 */
public class IdentifyTest {
    @Test
    public void identifyInEveryMode() throws Throwable {
        GameHarness.run(IdentifyTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("ida", "Ida");
        CraftingTest.craft(0, 1);
        final CraftPanel books = (CraftPanel) GameHarness.waitForTop(CraftPanel.class);
        GameHarness.waitForServer("<- 1050 {B 86, I 30001}");
        GameHarness.waitFor("the level 1 book", new GameHarness.Condition() {
            public boolean holds() {
                // Tag 3 is 制造鉴定书, with one recipe, the level-1 book.
                return books.recipes.size() == 1 && books.getTag() == 3;
            }
        });
        books.recipeList.setSelectedIndex(0);
        GameHarness.choose(11009, 0);
        GameHarness.waitForServer("<- 1050 {B 13, I 30001, B 1}");
        GameHarness.waitForMessage("制造了1级鉴定书");
        // Two after making one, so one was held before.
        assertEquals(2, CraftingTest.bagItem("鉴定书").getCount());

        DataScreen bag = BagUseTest.openBag();
        // Slot 5 holds the book; entry 0 uses it and opens the mode with tag 2.
        BagTest.choose(bag, 5, 0);
        final CraftPanel byBook = pickFirst(2, "玄铁剑");
        // Looked up before identifying, for its id in the request.
        final Item2 sword = CraftingTest.bagItem("玄铁剑");
        GameHarness.confirm();
        GameHarness.waitForServer("<- 1050 {B 12, I " + sword.getId() + ", I " + CraftingTest.bagItem("鉴定书").getId() + "}");
        GameHarness.waitForMessage("玄铁剑鉴定完成：攻击+15");
        GameHarness.waitFor("the armour left", new GameHarness.Condition() {
            public boolean holds() {
                // The armour stays listed, and one book is used: 2 - 1 = 1.
                return byBook.items.size() == 1 && CraftingTest.bagItem("鉴定书").getCount() == 1;
            }
        });
        BagUseTest.backTo(DataScreen.class);
        // Entry 2 is 查看; its text shows the attack found.
        BagTest.choose(bag, sword.getSlot(), 2);
        GameHarness.waitForMessage("玄铁剑 数量1 价格30 耐久60/60 攻击+15");

        BagUseTest.backTo(GameScene.class);
        // Mode 装备鉴定, tag 1.
        CraftingTest.craft(1, 0);
        final Item2 armour = CraftingTest.bagItem("皮甲");
        pickFirst(1, "皮甲");
        GameHarness.confirm();
        GameHarness.waitForServer("<- 1050 {B 11, I " + armour.getId() + ", I 30002}");
        // The craft 30002's level is too low for the armour.
        GameHarness.waitForMessage("技能等级不够");

        BagUseTest.backTo(GameScene.class);
        // The blacksmith (10004) is at 17,3; option 1 is 鉴定装备.
        MemberListPanel dialog = NpcDialogTest.talkTo(10004, 17, 3);
        dialog.leftList.setSelectedIndex(1);
        GameHarness.activate(6006);
        final CraftPanel forSilver = pickFirst(0, "皮甲");
        GameHarness.confirm();
        GameHarness.waitForServer("<- 1050 {B 10, I " + armour.getId() + "}");
        GameHarness.waitForMessage("皮甲鉴定完成：防御+36");
        GameHarness.waitFor("nothing left to identify, 80 silver paid", new GameHarness.Condition() {
            public boolean holds() {
                // Property 56 is the silver: 920 after the 80 paid.
                return forSilver.items.size() == 0 && player.getIntProperty((byte) 56) == 920;
            }
        });

    }

    /** Waits for window 11 in the mode with the named piece first in its list, and fires on it. */
    static CraftPanel pickFirst(final int tag, final String name) throws Exception {
        final CraftPanel panel = (CraftPanel) GameHarness.waitForTop(CraftPanel.class);
        GameHarness.waitFor("the pieces listed", new GameHarness.Condition() {
            public boolean holds() {
                // Tag, size and first name are checked together, as the list fills after the mode
                // is set.
                return panel.getTag() == tag && panel.items.size() > 0 && ((Item2) panel.items.elementAt(0)).getName().equals(name);
            }
        });
        panel.listView.setSelectedIndex(0);
        GameHarness.activate(11001);
        return panel;
    }
}
