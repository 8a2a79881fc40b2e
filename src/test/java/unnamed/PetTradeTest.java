package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A pet trade (20, tag 1) with a second client: the player's 添加 opens the pet list (47), whose
 * 添加 puts the pet in; the other offers 200 silver and a pet, which the player sees (20024) and
 * views (1127 sub 16, 136) before confirming; once both have locked and confirmed, the pets and
 * the silver have changed hands.
 */
public class PetTradeTest {
    @Test
    public void aPetForSilver() throws Throwable {
        GameHarness.run(PetTradeTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("pat", "Pat");
        final int me = GameState.player.getFlags();
        final GameHarness.Peer bo = new GameHarness.Peer("bo", "Bo");
        // Element 5 of Bo's 1130 gives the id of Bo's pet.
        final int bosPet = ((Integer) bo.await(1130).elementAt(5)).intValue();
        // Tag 1 marks a pet trade.
        final TradeScreen trade = TradeTest.askedAndAccepted(bo, 1);
        GameHarness.choose(20023, 0);
        ((FeedPanel) GameHarness.waitForTop(FeedPanel.class)).petList.setSelectedIndex(2);
        GameHarness.choose(47003, 0);
        GameHarness.waitForTop(TradeScreen.class);
        assertEquals(GameState.units.elementAt(1), trade.selectedPet);
        GameHarness.activate(20017);
        // Adding the pet sends 1056 sub 8 with its flags.
        GameHarness.waitForServer("<- 1056 {B 8, I " + trade.selectedPet.getFlags() + "}");

        // Bo offers 200 silver with sub 6, then his pet with sub 8.
        bo.send(1056, new Object[] {new Byte((byte) 6), new Integer(200)});
        bo.send(1056, new Object[] {new Byte((byte) 8), new Integer(bosPet)});
        GameHarness.waitFor("Bo's offer", new GameHarness.Condition() {
            public boolean holds() {
                // feeAmount equals Bo's pet id once his offer has come.
                return "200".equals(trade.getWidget(20022).getText()) && trade.feeAmount == bosPet;
            }
        });
        GameHarness.activate(20024);
        assertEquals(1, PetViewTest.shown("灵狐").getTag());
        GameHarness.press(0);
        GameHarness.waitForTop(TradeScreen.class);
        GameHarness.activate(20018);
        // The trade completes only after the player's 20018 and Bo's sub 10 with the player's id.
        bo.send(1056, new Object[] {new Byte((byte) 10), new Integer(me)});
        GameHarness.waitFor("the trade done", new GameHarness.Condition() {
            public boolean holds() {
                // The player holds Bo's pet and still has three units, one given and one got.
                // Property 56 is 1200.
                return GameState.findUnitById(bosPet) != null && GameState.units.size() == 3
                        && GameState.player.getIntProperty((byte) 56) == 1200;
            }
        });
        // Bo's pets: three on entering, three after the trade
        assertEquals(new Byte((byte) 3), bo.await(1130).elementAt(2));
    }
}
