package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Point cards: the answer to a recharge opens the point card window (406), which lists the seven
 * cards, none paid, and the points; claiming them all is answered unpaid and credits nothing.
 */
public class PointCardTest {
    @Test
    public void cardsListedAndClaimUnpaid() throws Throwable {
        GameHarness.run(PointCardTest.class, "steps");
    }

    public static void steps() throws Exception {
        RechargeTest.openForm("pia");
        GameHarness.type(405109, "01380000000");
        GameHarness.type(405110, "12345");
        RechargeTest.submit("pia");
        GameHarness.waitForMessage("充值未到账：没有收到付款");
        final PointCardPanel cards = (PointCardPanel) GameHarness.waitForTop(PointCardPanel.class);
        final ListView list = (ListView) cards.getWidget(406003);
        // The cells arrive after the window opens; with two cells per card, cells 12 and 13 are
        // the seventh card's row.
        GameHarness.waitFor("the card list", new GameHarness.Condition() {
            public boolean holds() {
                return list.getCell(13) != null;
            }
        });
        assertEquals("500元卡：", list.getCell(12).getText());
        assertEquals("无法领取", list.getCell(13).getText());
        assertEquals("您当前积分：0", cards.getWidget(406007).getText());

        // the first card, before any move in the list: nothing to claim, so no popup
        GameHarness.activate(406003);
        // Activating a card with nothing to claim opens nothing, so the window stays on top.
        assertTrue(GameHarness.top() instanceof PointCardPanel);
        GameHarness.activate(406008);
        GameHarness.confirm();
        // Sub 12 is the claim of all the cards.
        GameHarness.waitForServer("<- 1100 {B 12, I 7}");
        GameHarness.waitForMessage("没有可领取的点卡：充值未到账");
        // The answer is matched on its start only; I 0 means nothing was credited.
        GameHarness.waitForServer("-> 1100 {B 12, I 0,");
        GameHarness.waitForTop(PointCardPanel.class);
        // The unpaid claim leaves the points at 0.
        assertEquals("您当前积分：0", cards.getWidget(406007).getText());
    }
}
