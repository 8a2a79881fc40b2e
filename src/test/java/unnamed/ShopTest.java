package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * NPC shop (7): the shopkeeper's option opens the shop on its first page of goods (1033), with
 * their icons; buying a typed count and selling a bag item change the bag and the silver, and a
 * count that costs more than the silver is refused with the stand-in's text. The system dial's
 * mall (level 10 and up: the stand-in makes the role level 10) opens the same window on its own
 * goods, and 查看 on goods describes them.
 */
public class ShopTest {
    @Test
    public void buySellAndTheMall() throws Throwable {
        // Set before the run so the server makes the role level 10, the mall's minimum.
        System.setProperty("standin.level", "10");
        GameHarness.run(ShopTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("sam", "Sam");
        // Option 0 of the shopkeeper's list opens the shop.
        NpcDialogTest.talkTo(10002, 9, 3).leftList.setSelectedIndex(0);
        GameHarness.activate(6006);
        final ShopPanel shop = (ShopPanel) GameHarness.waitForTop(ShopPanel.class);
        // The first page holds four goods.
        assertEquals(4, shop.currentList.size());
        assertEquals(3000, ((TextItem) shop.playerCursor.getCell(0)).getItem().getTime());
        // Silver starts at 1000, and the checks below count from it.
        assertEquals(1000, silver());

        // 3 x 金创药 at 10: the stack of 5 in the bag grows to 8
        buy(shop, 0, "3");
        // 3 x 10 = 30, so silver goes from 1000 to 970 and the stack from 5 to 8.
        GameHarness.waitFor("the potions bought", new GameHarness.Condition() {
            public boolean holds() {
                return silver() == 970 && GameState2.getInstance().findItem((byte) 50, 0, false).getCount() == 8;
            }
        });
        // 5 x 还魂丹 (page 2) at 300 cost more than the silver
        GameHarness.activate(7031);
        // 5 x 300 = 1500, more than the 970 held, so the purchase is refused.
        buy(shop, 0, "5");
        GameHarness.waitForMessage("银两不足，买不起5个还魂丹");
        // The refusal leaves the silver untouched.
        assertEquals(970, silver());

        // the sword in bag cell 1 sells for half its price (once the notice has gone)
        GameHarness.waitForTop(ShopPanel.class);
        // The bag cursor goes on cell 1, the sword; option 1 of 7004 sells it.
        shop.itemCursor.setSelectedIndex(1);
        GameHarness.choose(7004, 1);
        GameHarness.confirm();
        GameHarness.waitFor("the sword sold", new GameHarness.Condition() {
            public boolean holds() {
                // 970 + 50 = 1020, so half the sword's price is 50, and the sold sword leaves the
                // bag.
                return silver() == 1020 && GameState2.getInstance().findItem((byte) 50, 1, false) == null;
            }
        });

        // Back to the scene before opening the mall.
        GameHarness.press(0);
        GameHarness.dial(0, new int[] {0});
        final ShopPanel mall = (ShopPanel) GameHarness.waitForTop(ShopPanel.class);
        GameHarness.waitFor("the mall's goods", new GameHarness.Condition() {
            public boolean holds() {
                // The mall's goods arrive after the window opens; it holds two.
                return mall.currentList.size() == 2;
            }
        });
        assertEquals("飞行符", ((Item2) mall.currentList.elementAt(0)).getName());
        // 查看 on goods: the stand-in describes them (1032 sub 2, the goods' code)
        mall.playerCursor.setSelectedIndex(0);
        GameHarness.choose(7001, 0);
        // Sub 2 sends the goods' code.
        GameHarness.waitForServer("<- 1032 {B 2, I 331630000}");
        GameHarness.waitForMessage("飞行符 价格50");
    }

    /** Picks 购买 on the goods in the cell and types the count into the dialog. */
    static void buy(ShopPanel shop, int cell, String count) throws Exception {
        shop.playerCursor.setSelectedIndex(cell);
        GameHarness.choose(7001, 1);
        // The count dialog must be up before typing into it.
        GameHarness.waitForWidget(1003);
        GameHarness.type(1003, count);
        GameHarness.confirm();
    }

    static int silver() {
        // Property 56 is the silver.
        return GameState.player.getIntProperty((byte) 56);
    }
}
