package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Recharge: the system dial's 充值 (404) leads to the card form (405); an empty account is refused
 * there and nothing is sent; a filled form, once confirmed, leaves as 1100 sub 0 with the carrier,
 * amount, account, contact and phone, and the stand-in answers unpaid.
 */
public class RechargeTest {
    @Test
    public void rechargeIsAnsweredUnpaid() throws Throwable {
        GameHarness.run(RechargeTest.class, "steps");
    }

    public static void steps() throws Exception {
        RechargePage page = openForm("rae");
        GameHarness.type(405109, "01380000000");
        GameHarness.type(405110, "12345");
        // With the account left empty, submit is refused on the client.
        GameHarness.activate(405112);
        GameHarness.waitForMessage("您的输入有误，请重新输入！");
        // The refused form sends no 1100.
        assertTrue(GameHarness.serverLog().indexOf("<- 1100") < 0);

        // Waits for the notice to close back to the form before filling it in.
        GameHarness.waitForTop(RechargePage.class);
        submit("rae");
        // Choice 3 of the amount list is 50.
        assertEquals(50, page.amount);
        // Order on the wire: carrier, amount, account, then field 405110's text and field 405109's
        // text.
        GameHarness.waitForServer("<- 1100 {B 0, B 1, I 50, S \"rae\", S \"12345\", S \"01380000000\"}");
        GameHarness.waitForMessage("充值未到账：没有收到付款");
    }

    /** Enters the game as a new player and opens the card form (405) through the system dial's 充值 (404). */
    static RechargePage openForm(String user) throws Exception {
        // The user name also serves as the role name.
        GameHarness.enterGame(user, user);
        GameHarness.dial(0, new int[] {1});
        GameHarness.waitForTop(RechargeScreen.class);
        GameHarness.activate(404115);
        return (RechargePage) GameHarness.waitForTop(RechargePage.class);
    }

    /** On the card form with phone and contact filled: the account, 联通, 50, submitted and confirmed. */
    static void submit(String account) throws Exception {
        GameHarness.type(405108, account);
        GameHarness.choose(405135, 1);
        GameHarness.choose(405119, 3);
        GameHarness.activate(405112);
        // Submitting raises a confirm, and the request goes out only once it is answered.
        GameHarness.confirm();
    }
}
