package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Player trade (20) with a second client: the other player asks (1056 sub 1), the player's
 * confirm accepts and the trade window opens; 确定 before 锁定 is refused on the window. The
 * player offers the potion stack, the other 300 silver; both lock and confirm, and the stand-in
 * moves the goods, which both bags and the player's silver show.
 */
public class TradeTest {
    @Test
    public void potionsForSilver() throws Throwable {
        GameHarness.run(TradeTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("tom", "Tom");
        // getFlags gives the role id (property 1); Ann names this id in her confirm below.
        final int me = GameState.player.getFlags();
        final GameHarness.Peer ann = new GameHarness.Peer("ann", "Ann");
        final TradeScreen trade = askedAndAccepted(ann, 0);
        assertEquals(ann.roleId, GameState.activeTile.getFlags());
        // Ann receives 1056 sub 2 once the player accepts.
        assertEquals(new Byte((byte) 2), ann.await(1056).elementAt(1));

        GameHarness.activate(20018);
        GameHarness.waitForMessage("交易未锁定");
        // The client must not send the confirm (sub 10) while nothing is locked.
        assertTrue(GameHarness.serverLog().indexOf("<- 1056 {B 10") < 0);

        final Item2 potion = GameState2.getInstance().findItem((byte) 50, 0, false);
        GameHarness.press(6);
        GameHarness.waitForTop(TradeScreen.class);
        ((ListView) trade.getWidget(20013)).setSelectedIndex(0);
        trade.setFocus(20013);
        // Up to five tries 300 ms apart, until window 28000 is on top.
        for (int i = 0; i < 5 && GameHarness.top().index != 28000; ++i) {
            GameHarness.press(6);
            Thread.sleep(300);
        }
        ((ItemGrid) GameHarness.top().getWidget(28001)).setSelectedIndex(1);
        GameHarness.press(6);
        // The stack the player picked is the first of the offered bag items.
        assertEquals(potion, trade.bagItems.elementAt(0));
        GameHarness.activate(20017);
        Vector offer = ann.await(1056);
        // The partner gets the locked offer as sub 9.
        assertEquals(new Byte((byte) 9), offer.elementAt(1));
        assertTrue(offer.contains("金创药"));

        // Ann locks 300 silver (sub 6), then an offer of six empty item ids (sub 9).
        ann.send(1056, new Object[] {new Byte((byte) 6), new Integer(300)});
        Integer none = new Integer(0);
        ann.send(1056, new Object[] {new Byte((byte) 9), none, none, none, none, none, none});
        GameHarness.waitFor("Ann's offer", new GameHarness.Condition() {
            public boolean holds() {
                return "300".equals(trade.getWidget(20022).getText());
            }
        });
        GameHarness.activate(20018);
        ann.send(1056, new Object[] {new Byte((byte) 10), new Integer(me)});
        GameHarness.waitFor("the trade done", new GameHarness.Condition() {
            public boolean holds() {
                return UiManager.getInstance().getScreen(20) == null && GameState.player.getIntProperty((byte) 56) == 1300;
            }
        });
        assertNull(GameState.findCard(potion.getId()));
        // The first 1009 Ann receives is skipped; the second bag is checked.
        ann.await(1009);
        Vector bag = ann.await(1009);
        // Ann's own starting stack and the one received are separate items, so 金创药 appears twice.
        assertEquals(2, bag.lastIndexOf("金创药") > bag.indexOf("金创药") ? 2 : 1);
    }

    /** The other player, once in view, asks the player to trade (kind 0 items, 1 a pet); the
     *  player's confirm accepts, and the trade window opens. */
    static TradeScreen askedAndAccepted(final GameHarness.Peer other, int kind) throws Exception {
        GameHarness.waitFor("the other player on the map", new GameHarness.Condition() {
            public boolean holds() {
                // The ask names this role, so it must be on the client's map first.
                return GameState.findTileById(other.roleId) != null;
            }
        });
        other.send(1056, new Object[] {new Byte((byte) 1), new Integer(GameState.player.getFlags()), new Byte((byte) kind)});
        GameHarness.confirm();
        return (TradeScreen) GameHarness.waitForTop(TradeScreen.class);
    }
}
