package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Gifts (19): 赠予 on the other player's row of the team window (80) opens the gift window, which
 * gives that member an item
 * of the bag (赠送) and the silver typed (1009 sub 81); the stand-in moves both to the other
 * player, whose client (a peer) gets its bag. Silver above what the player holds is refused on
 * the window.
 */
public class GiftTest {
    @Test
    public void giveAnItemAndSilver() throws Throwable {
        GameHarness.run(GiftTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.Peer peer = new GameHarness.Peer("gus", "Gus");
        GameHarness.enterGame("gia", "Gia");
        final GameState2 state = GameState2.getInstance();
        GameHarness.waitFor("the bag", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.cards.size() == 14 && GameState.player.getIntProperty((byte) 56) == 1000;
            }
        });
        // the other player's team takes the player in; 2 -> 45 the team window, its row: 赠予
        int me = GameState.player.getFlags();
        peer.send(1023, new Object[] {new Short((short) 0), new Integer(peer.roleId)});
        peer.send(1023, new Object[] {new Short((short) 7), new Integer(me)});
        GameHarness.waitForWidget(1007);
        GameHarness.activate(1004);
        TeamTest.waitForTeam(2, peer.roleId);
        TeamTest.dial(new int[] {4, 0});
        TeamPanel team = (TeamPanel) GameHarness.waitForTop(TeamPanel.class);
        ((ListView) team.getWidget(80007)).setSelectedIndex(0);
        GameHarness.choose(80007, 4);
        final GiftScreen gift = (GiftScreen) GameHarness.waitForTop(GiftScreen.class);

        typeSilver("5000");
        GameHarness.waitForMessage("银两不足，请重新输入！");
        assertEquals(0, state.pendingSilver);
        GameHarness.waitForTop(GiftScreen.class);
        typeSilver("300");
        GameHarness.waitFor("the silver to give", new GameHarness.Condition() {
            public boolean holds() {
                return state.pendingSilver == 300;
            }
        });
        assertEquals("700", gift.getWidget(19011).getText());

        final Item2 potion = state.findItem((byte) 50, 0, false);
        gift.setFocus(19007);
        ((ListView) gift.getWidget(19007)).setSelectedIndex(0);
        for (int i = 0; i < 5 && GameHarness.top().index != 28000; ++i) {
            GameHarness.press(6);
            Thread.sleep(300);
        }
        ((ItemGrid) GameHarness.top().getWidget(28001)).setSelectedIndex(1);
        GameHarness.press(6);
        GameHarness.waitFor("the potion chosen", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.top().getWidget(19004).getText().equals("金创药");
            }
        });

        GameHarness.activate(19014);
        GameHarness.waitForServer("<- 1009 {H 81, I " + potion.getId() + ", I " + peer.roleId + ", I 300}");
        GameHarness.waitFor("the gift gone", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.findCard(potion.getId()) == null && GameState.player.getIntProperty((byte) 56) == 700
                        && state.pendingSilver == 0;
            }
        });
        java.util.Vector bag;
        do {
            bag = peer.await(1009);
        } while (!bag.elementAt(1).equals(new Short((short) 81)));
        assertTrue(bag.contains("金创药"));
    }

    static void typeSilver(String amount) throws Exception {
        GameHarness.activate(19005);
        GameHarness.waitForWidget(1003);
        GameHarness.type(1003, amount);
        GameHarness.confirm();
    }
}
