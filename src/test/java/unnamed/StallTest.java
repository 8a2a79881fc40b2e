package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player's stall (205): in 长安西区 the market keeper's 摆摊 sets it up (property 0 bit 8),
 * and the main dial's first entry 摆摊 opens it;
 * the player names and opens it (1731 sub 3), puts the sword up at a price (206 -> 208), puts a
 * pet up (207 -> 209) and takes it down again; another player buys the sword, which leaves the
 * bag while its price comes in as silver. A price left empty is refused on the page.
 */
public class StallTest {
    @Test
    public void openPutUpTakeDownAndSell() throws Throwable {
        GameHarness.run(StallTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("sue", "Sue");
        GameHarness.Peer bob = new GameHarness.Peer("bob", "Bob");
        // Bob's 1080 must reach the server before the stall is set up, so he is in the game when
        // he buys.
        GameHarness.waitForServer("<- 1080 {H 0, I " + bob.roleId + "}");
        final StallNameScreen stall = openStall(player);
        GameHarness.type(205004, "杂货");
        GameHarness.activate(205005);
        // The name goes out with sub 3 as soon as 205005 opens the stall.
        GameHarness.waitForServer("-> 1731 {B 3, S \"杂货\"}");

        // the sword (cell 1): 上架, then the price
        final Item2 sword = GameState2.getInstance().findItem((byte) 50, 1, false);
        // Widget ids are the window number times 1000 plus a widget number: 206000 is page 206 of
        // window 205.
        ShopScreen items = (ShopScreen) stall.getWidget(206000);
        stall.setFocus(206000);
        items.setFocus(206004);
        ((ListView) items.getWidget(206004)).setSelectedIndex(1);
        // Entry 0 of the popup is 上架, which leads to the price page.
        pick(0);
        GameHarness.waitForTop(PriceInputPage.class);
        // With the price still empty, 208009 only shows the message, and no sub 5 may have gone
        // out.
        GameHarness.activate(208009);
        GameHarness.waitForMessage("请输入价格");
        assertTrue(GameHarness.serverLog().indexOf("<- 1731 {B 5") < 0);
        // FIRE clears the message and returns to the price page.
        GameHarness.press(6);
        GameHarness.waitForTop(PriceInputPage.class);
        GameHarness.type(208004, "60");
        GameHarness.activate(208009);
        // Last byte 0 marks an item; pets use 1 and services 2.
        GameHarness.waitForServer("<- 1731 {B 5, I " + sword.getId() + ", I 60, B 0}");
        GameHarness.waitFor("the sword up", new GameHarness.Condition() {
            public boolean holds() {
                // The stall window must be back on top, or the next focus calls would act on the
                // price page.
                return sword.isListed() && GameHarness.top() == stall;
            }
        });

        // the first pet: 上架 at 300, then 下架
        GameHarness.activate(205001);
        // One press past 205001 moves from page 206 to 207.
        GameHarness.press(3);
        TradeStallPanel pets = (TradeStallPanel) stall.getWidget(207000);
        stall.setFocus(207000);
        pets.setFocus(207007);
        // Kept before the pick as the unit the stall's list should then hold.
        final Overlay pet = (Overlay) GameState.units.elementAt(0);
        pick(1);
        GameHarness.waitForTop(PriceEditPanel.class);
        GameHarness.type(209006, "300");
        GameHarness.activate(209007);
        GameHarness.waitFor("the pet up", new GameHarness.Condition() {
            public boolean holds() {
                return GameState2.getInstance().soldItems.contains(pet);
            }
        });
        // Entry 1 on the same row takes the pet down again, just as it put it up.
        pick(1);
        GameHarness.waitFor("the pet down", new GameHarness.Condition() {
            public boolean holds() {
                return GameState2.getInstance().soldItems.isEmpty();
            }
        });
        // 查看 on row 2 (cells 2 and 3): the second pet in its info window
        ((ListView) pets.getWidget(207007)).setSelectedIndex(2);
        // Rows hold two cells, so index 2 is the second pet's row; entry 0 is 查看.
        pick(0);
        assertEquals(0, PetViewTest.shown("石龟").getTag());
        GameHarness.press(0);
        GameHarness.waitForTop(StallNameScreen.class);

        // Bob opens the stall and buys the sword
        bob.send(1731, new Object[] {new Byte((byte) 1), new Integer(player.getFlags())});
        assertTrue(bob.await(1731).contains("杂货"));
        bob.send(1731, new Object[] {new Byte((byte) 4), new Integer(player.getFlags()), new Integer(sword.getId()), new Byte((byte) 0)});
        GameHarness.waitFor("the sword sold", new GameHarness.Condition() {
            public boolean holds() {
                // 1060 = 1000 + the price of 60, and the sword's card is gone.
                return GameState.findCard(sword.getId()) == null && player.getIntProperty((byte) 56) == 1060;
            }
        });
    }

    /** In 长安西区, the market keeper's 摆摊 sets the stall up; the main dial's 摆摊 opens it. */
    static StallNameScreen openStall(final MainCanvas2 player) throws Exception {
        toMarket();
        // Mode 0 (全部显示) shows the actors, the mode tap walks are done in.
        GameScene.displayMode = 0;
        GameHarness.tapTile(4, 4);
        // The tap on 4,4 walks there and selects the keeper, slot 10020.
        GameHarness.waitFor("the market keeper selected", new GameHarness.Condition() {
            public boolean holds() {
                return MapObject.selected == GameState.findSlotById(10020);
            }
        });
        GameHarness.press(6);
        pick(0);
        // Dialog entry 0 is 摆摊.
        NpcDialogTest.choose(NpcDialogTest.shown(), 0);
        GameHarness.waitFor("the stall set up", new GameHarness.Condition() {
            public boolean holds() {
                return player.isBlocked(8);
            }
        });
        // BACK closes the dialog so the dial is opened from the scene.
        GameHarness.press(0);
        // Entry 0 of the main dial is 摆摊.
        GameHarness.dial(6, new int[] {0});
        return (StallNameScreen) GameHarness.waitForTop(StallNameScreen.class);
    }

    /** Walks to the exit to 长安西区 (stage 10001), where stalls may be set up. */
    static void toMarket() throws Exception {
        // Tile 8,8 is the exit to 长安西区.
        GameHarness.tapTile(8, 8);
        GameHarness.waitFor("stage 10001", new GameHarness.Condition() {
            public boolean holds() {
                // The stage id alone is not enough; the scene must also be ready before the next
                // taps.
                return GameMap.getInstance().getStageId() == 10001 && GameScene.isReady;
            }
        });
    }

    /** FIRE on the focused list of the top window's page opens its popup (28); picks the entry. */
    static void pick(int entry) throws Exception {
        // Up to five FIRE presses, each followed by up to ten 200 ms waits (2 s) for popup 28000.
        // After that it goes on regardless.
        for (int i = 0; i < 5 && GameHarness.top().index != 28000; ++i) {
            GameHarness.press(6);
            for (int wait = 0; wait < 10 && GameHarness.top().index != 28000; ++wait) {
                Thread.sleep(200);
            }
        }
        ((ItemGrid) GameHarness.top().getWidget(28001)).setSelectedIndex(entry);
        GameHarness.press(6);
    }
}
