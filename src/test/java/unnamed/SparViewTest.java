package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 切磋 in the player view (18, 1127 sub 15): the other player is asked as by the map's 切磋, and
 * its yes starts the pet battle on both clients.
 */
public class SparViewTest {
    @Test
    public void sparFromThePlayerView() throws Throwable {
        GameHarness.run(SparViewTest.class, "steps");
    }

    static void sparInView(int other) throws Exception {
        // Action 0 on the target opens the player view.
        GameHarness.targetAction(other, 0);
        SectPanel view = (SectPanel) GameHarness.waitForTop(SectPanel.class);
        ((ItemGrid) view.getWidget(view.ID_ACTION)).setSelectedIndex(0);
        // Cell 0 of the view's action grid is 切磋.
        GameHarness.activate(view.ID_ACTION);
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("sal", "Sal");
        int me = GameState.player.getFlags();
        GameHarness.Peer tim = new GameHarness.Peer("tim", "Tim");
        sparInView(tim.roleId);
        // Tim says yes on the player
        GameHarness.waitForServer("<- 1157 {B 3, I " + tim.roleId + ", I " + me + "}");
        // The battle opens on the player's side once Tim has said yes.
        GameHarness.waitForTop(PetBattleScreen.class);
        // Tim's 1040 shows that the battle has started on his side too.
        assertEquals(new Byte((byte) 1), tim.await(1040).elementAt(1));
    }
}
