package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Item consignment (70), from the pet seller's option 寄售物品: 确定 with no item is refused; the
 * slot's item picker (93) puts 150 of the ore in (its 添加 asks the count; 180 bought make 200,
 * a count beyond a byte's range), the typed price goes with 确定 (1138 sub 1, kind 1), and the
 * stand-in's bag shows the ore less the 150 on sale.
 */
public class ConsignTest {
    @Test
    public void consignPartOfAStack() throws Throwable {
        GameHarness.run(ConsignTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("cora", "Cora");
        NpcDialogTest.talkTo(10005, 9, 16).leftList.setSelectedIndex(3);
        GameHarness.activate(6006);
        final SellItemScreen sell = (SellItemScreen) GameHarness.waitForTop(SellItemScreen.class);
        GameHarness.activate(70003);
        GameHarness.waitForMessage("请放入要寄售的物品");

        MessageSender.getInstance().send(1033, new IntValue(10002), new ByteItem((byte) 1), new IntValue(340000000), new ShortValue((short) 180));
        GameHarness.waitFor("the ore bought", new GameHarness.Condition() {
            public boolean holds() {
                return GameState2.getInstance().findItem((byte) 50, 2, false).getCount() == 200;
            }
        });
        GameHarness.waitForTop(SellItemScreen.class);
        GameHarness.activate(70001);
        ItemActionWindow picker = (ItemActionWindow) GameHarness.waitForTop(ItemActionWindow.class);
        int index = 0;
        while (!((Item2) picker.visibleItems.elementAt(index)).getName().equals("铁矿石")) {
            ++index;
        }
        final Item2 ore = (Item2) picker.visibleItems.elementAt(index);
        ((ListView) picker.getWidget(93005)).setSelectedIndex(index);
        GameHarness.choose(93005, 0);
        GameHarness.waitForWidget(1003);
        GameHarness.type(1003, "150");
        GameHarness.confirm();
        GameHarness.waitForTop(SellItemScreen.class);
        assertEquals(ore, ((TextItem) sell.getWidget(70001)).getItem());
        GameHarness.type(70007, "90");
        GameHarness.activate(70003);
        GameHarness.waitForServer("<- 1138 {B 1, I " + ore.getId() + ", I 0, B 1, I 10005, I 150, I 90, I 0}");
        GameHarness.waitFor("the ore left in the bag", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.findCard(ore.getId()).getCount() == 50;
            }
        });
        GameHarness.waitForMessage("铁矿石x150已寄售，售价90银两");
    }
}
