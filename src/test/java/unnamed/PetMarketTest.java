package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Pet shop (71 over its categories 36) and pet sale (111), from the pet seller's options: a pet
 * bought changes the pets and the silver, one beyond the silver is refused with the stand-in's
 * text; selling with no pet put in is refused, a pet put on sale leaves the pets and comes back
 * when it is taken down.
 */
public class PetMarketTest {
    @Test
    public void buyAPetAndPutOneOnSale() throws Throwable {
        GameHarness.run(PetMarketTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("pia", "Pia");
        // The pet seller stands at (9, 16). Option 1 is the pet shop and option 2 is pet sale.
        NpcDialogTest.talkTo(10005, 9, 16).leftList.setSelectedIndex(1);
        GameHarness.activate(6006);
        GameHarness.waitForTop(PetShopPanel.class);
        // The categories screen 36 opens with the shop.
        assertNotNull(UiManager.getInstance().getScreen(36));
        // Three pets are for sale at first.
        assertEquals(3, GameState2.getInstance().entries.size());
        // 石龟 at 800 of the 1000 silver
        buy(1);
        GameHarness.waitFor("the pet bought", new GameHarness.Condition() {
            public boolean holds() {
                // 1000 - 800 = 200 silver. Units go from 3 to 4 and the goods from 3 to 2.
                return ShopTest.silver() == 200 && GameState.units.size() == 4 && GameState2.getInstance().entries.size() == 2;
            }
        });
        // 小虎 at 5000, now in row 1
        buy(1);
        GameHarness.waitForMessage("银两不足，买不起小虎");
        // The refused buy leaves the units at 4.
        assertEquals(4, GameState.units.size());

        GameHarness.waitForTop(PetShopPanel.class);
        GameHarness.press(0);
        GameHarness.press(0);
        // away from the seller, so that the next talk selects it again
        GameHarness.tapTile(5, 12);
        GameHarness.waitFor("the walk away", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.player.tileX == 5;
            }
        });
        NpcDialogTest.talkTo(10005, 9, 16).leftList.setSelectedIndex(2);
        GameHarness.activate(6006);
        final PetSalePage sale = (PetSalePage) GameHarness.waitForTop(PetSalePage.class);
        // 111004 with no pet put in is refused; the text shows in screen 50's widget 50003.
        GameHarness.activate(111004);
        GameHarness.waitFor("the refusal", new GameHarness.Condition() {
            public boolean holds() {
                return "请放入寄售的宠物".equals(UiManager.getInstance().getScreen(50).getWidget(50003).getText());
            }
        });
        GameHarness.waitForTop(PetSalePage.class);
        // Entry 6, at two entries per pet, is the fourth pet: the 石龟 just bought. Its sale takes
        // units from 4 to 3.
        putOnSale(6);
        GameHarness.waitFor("the pet on sale", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.units.size() == 3 && ((ListView) sale.getWidget(111009)).getCell(0).getText().equals("石龟");
            }
        });
        // Action 1 on the sale row takes the pet down. The server answers 1138 sub 14.
        GameHarness.choose(111009, 1);
        GameHarness.waitForServer("-> 1138 {B 14");
        GameHarness.waitFor("the pet back", new GameHarness.Condition() {
            public boolean holds() {
                // The pet returns (units back to 4) and the sale list is empty.
                return GameState.units.size() == 4 && ((ListView) sale.getWidget(111009)).getCell(0) == null;
            }
        });
    }

    /** Puts the pet at that index of the pet list on sale at 600 from the open sale page (111). */
    static void putOnSale(int index) throws Exception {
        GameHarness.activate(111003);
        ((FeedPanel) GameHarness.waitForTop(FeedPanel.class)).petList.setSelectedIndex(index);
        GameHarness.choose(47003, 0);
        GameHarness.waitForTop(PetSalePage.class);
        GameHarness.type(111010, "600");
        GameHarness.activate(111004);
        GameHarness.confirm();
    }

    /** Picks 购买 on the row of the shop's list and confirms. */
    static void buy(int row) throws Exception {
        ((ListView) GameHarness.top().getWidget(71002)).setSelectedIndex(4 * row);
        GameHarness.choose(71002, 0);
        GameHarness.confirm();
    }
}
