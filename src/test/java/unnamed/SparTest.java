package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Spar (切磋), beside PkTest: with the options' spar switch off, 切磋 on the target grid says so
 * and asks nobody; another player's spar ask (1157 sub 2) raises the confirm, whose yes (1157
 * sub 3, on the asker) starts the pet battle on both clients.
 */
public class SparTest {
    @Test
    public void sparIsAskedAndAnswered() throws Throwable {
        GameHarness.run(SparTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("sal", "Sal");
        // The player's role id, as 1157 carries it.
        int me = GameState.player.getFlags();
        GameHarness.Peer tim = new GameHarness.Peer("tim", "Tim");
        // the options page: the spar switch's row set to [关]
        GameHarness.dial(0, new int[] {4});
        WidgetScreen system = GameHarness.waitForTop(ListPanel.class);
        // Down to the options page.
        GameHarness.press(5);
        ((ListView) ((WidgetScreen) system.getWidget(23000)).getWidget(23003)).setSelectedIndex(3);
        // Row 3 is the spar switch, and pick 1 sets it to 关.
        OptionsTest.pick(1);
        GameHarness.press(0);
        GameHarness.waitForTop(GameScene.class);
        // Action 6 on Tim's target grid is 切磋.
        GameHarness.targetAction(tim.roleId, 6);
        GameHarness.waitFor("the switch's notice", new GameHarness.Condition() {
            public boolean holds() {
                return "切磋开关已关".equals(UiManager.getInstance().getScreen(50).getWidget(50002).getText());
            }
        });
        // With the switch off, the refusal happens on the client and no 1157 goes out.
        assertTrue(GameHarness.serverLog().indexOf("<- 1157") < 0);

        // Tim's ask: sub 2, with Tim as the asker, then the player.
        tim.send(1157, new Object[] {new Byte((byte) 2), new Integer(tim.roleId), new Integer(me)});
        GameHarness.confirm();
        // Sub 3 names the one answering first and the asker second.
        GameHarness.waitForServer("<- 1157 {B 3, I " + me + ", I " + tim.roleId + "}");
        GameHarness.waitForTop(PetBattleScreen.class);
        // Tim gets 1040 as well, so the battle starts on both clients.
        assertEquals(new Byte((byte) 1), tim.await(1040).elementAt(1));
    }
}
