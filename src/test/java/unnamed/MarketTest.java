package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The bean market (430): the bean merchant's option 购买搜豆 opens it on the orders for sale
 * (page 431), two pages of four; buying one spends silver and brings beans. On the own orders'
 * page (432) a buy order is placed at a price (silver and the fee held) and taken down again
 * (the silver back, less the fee); 提交 with no price is refused on the page.
 */
public class MarketTest {
    @Test
    public void buyBeansPlaceAndTakeDownAnOrder() throws Throwable {
        GameHarness.run(MarketTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("kim", "Kim");
        GameScene.displayMode = 0;
        GameHarness.tapTile(15, 6);
        GameHarness.waitFor("the bean merchant selected", new GameHarness.Condition() {
            public boolean holds() {
                return MapObject.selected == GameState.findSlotById(10009);
            }
        });
        GameHarness.press(6);
        GameHarness.waitForWidget(28001);
        GameHarness.press(6);
        NpcDialogTest.shown().leftList.setSelectedIndex(0);
        GameHarness.activate(6006);
        final TradePanel market = (TradePanel) GameHarness.waitForTop(TradePanel.class);
        // The offers page (431) is a widget inside the market panel, not a screen of its own.
        // Focus is therefore set on both levels below.
        final BeanTradeScreen offers = (BeanTradeScreen) market.getWidget(431000);
        GameHarness.waitFor("page 1 of 2", new GameHarness.Condition() {
            public boolean holds() {
                return "1/2".equals(offers.getWidget(431008).getText());
            }
        });
        market.setFocus(431000);
        // 431007 is the next-page button; FIRE on it moves to 2/2.
        offers.setFocus(431007);
        GameHarness.press(6);
        GameHarness.waitFor("page 2 of 2", new GameHarness.Condition() {
            public boolean holds() {
                return "2/2".equals(offers.getWidget(431008).getText());
            }
        });

        // the first order there: 3 bags at 60000 (the market's fifth)
        ((ListView) offers.getWidget(431004)).setSelectedIndex(0);
        offers.setFocus(431004);
        // FIRE is repeated, up to five times with a pause, until the popup (28000) is on top. If
        // it never opens, the loop simply ends and the next line fails.
        for (int i = 0; i < 5 && GameHarness.top().index != 28000; ++i) {
            GameHarness.press(6);
            Thread.sleep(300);
        }
        ((ItemGrid) GameHarness.top().getWidget(28001)).setSelectedIndex(0);
        GameHarness.press(6);
        GameHarness.waitFor("beans bought", new GameHarness.Condition() {
            public boolean holds() {
                // Property 58 reaches 300 once the bought beans arrive.
                return player.getIntProperty((byte) 58) == 300;
            }
        });
        assertEquals(0, player.getIntProperty((byte) 56));
        // 3 bags at 60000 cost 180000, so 501000 - 180000 = 321000 is left in property 57.
        // Property 56 stays 0.
        assertEquals(500000 + 1000 - 180000, player.getIntProperty((byte) 57));

        // own buy orders: 提交 with no price is refused; 2 bags at 1 (10000 a bag) cost 70000 with
        // the fee; taking the order down brings back 20000
        market.setFocus(430001);
        // Key 3 on the tab bar (430001) switches to the own orders' page (432).
        GameHarness.press(3);
        final ItemListScreen2 own = (ItemListScreen2) market.getWidget(432000);
        market.setFocus(432000);
        own.setFocus(432019);
        GameHarness.press(6);
        GameHarness.waitForMessage("请输入单价！");
        // FIRE closes the refusal message, and the market must be back on top.
        GameHarness.press(6);
        GameHarness.waitForTop(TradePanel.class);
        // Price 1 goes in 432014 and quantity 2 in 432016.
        enter(own, 432014, "1");
        enter(own, 432016, "2");
        own.setFocus(432019);
        GameHarness.press(6);
        GameHarness.confirm();
        GameHarness.waitFor("the order placed", new GameHarness.Condition() {
            public boolean holds() {
                // 321000 - 70000 = 251000 left: 2 bags at 10000 make 20000, plus 50000 fee. The
                // first row shows the quantity 2.
                return player.getIntProperty((byte) 57) == 321000 - 70000 && "2".equals(((ListView) own.getWidget(432004)).getCell(0).getText());
            }
        });
        own.setFocus(432004);
        for (int i = 0; i < 5 && GameHarness.top().index != 28000; ++i) {
            GameHarness.press(6);
            Thread.sleep(300);
        }
        ((ItemGrid) GameHarness.top().getWidget(28001)).setSelectedIndex(0);
        GameHarness.press(6);
        GameHarness.waitFor("the order taken down", new GameHarness.Condition() {
            public boolean holds() {
                // The held 20000 comes back into property 56, not 57, and the fee is kept. The
                // order's row is gone.
                return player.getIntProperty((byte) 56) == 20000 && ((ListView) own.getWidget(432004)).getCell(0) == null;
            }
        });
    }

    /** Types the text into the page's field through the text form. */
    static void enter(WidgetScreen page, int field, String text) throws Exception {
        page.setFocus(field);
        GameHarness.press(6);
        // The field opens the text form on FIRE; it is filled only once the form exists.
        GameHarness.waitFor("the text form", new GameHarness.Condition() {
            public boolean holds() {
                return TextInputForm.current != null;
            }
        });
        ((javax.microedition.lcdui.TextField) TextInputForm.current.get(0)).setString(text);
        // finish(true) commits as if confirmed. Nothing tells when the field has the text, hence
        // the pause.
        TextInputForm.current.finish(true);
        Thread.sleep(300);
    }
}
