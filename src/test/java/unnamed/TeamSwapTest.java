package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Team 换位 (80): the leader picks 换位 on one member's row, then taps another member's row
 * (1023 sub 23); the stand-in swaps the two and sends the team in the new order to every member.
 */
public class TeamSwapTest {
    @Test
    public void leaderSwapsTwoMembers() throws Throwable {
        GameHarness.run(TeamSwapTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("tom", "Tom");
        final int me = GameState.player.getFlags();
        GameHarness.Peer rex = new GameHarness.Peer("rex", "Rex");
        GameHarness.Peer sue = new GameHarness.Peer("sue", "Sue");
        // Sue must be in the game before Rex invites her.
        GameHarness.waitForServer("<- 1080 {H 0, I " + sue.roleId + "}");
        // Rex's team: the player takes its invitation, Sue too, and Rex hands over the lead
        TeamTest.joinTeamOf(rex, me);
        rex.send(1023, new Object[] {new Short((short) 7), new Integer(sue.roleId)});
        // Sue's invitation arrives first; her sub 7 back to Rex joins her.
        sue.await(1023);
        sue.send(1023, new Object[] {new Short((short) 7), new Integer(rex.roleId)});
        // Three members, with Rex leading.
        TeamTest.waitForTeam(3, rex.roleId);
        // Sub 20 hands the lead to the player.
        rex.send(1023, new Object[] {new Short((short) 20), new Integer(me)});
        TeamTest.waitForTeam(3, me);

        // leader: 2 -> 45 the team window; Rex's row (the first): 换位, then Sue's row (the third)
        TeamTest.dial(new int[] {4, 1});
        // As leader, dial entry 1 opens the team window; a member uses 0.
        TeamPanel team = (TeamPanel) GameHarness.waitForTop(TeamPanel.class);
        ((ListView) team.getWidget(80007)).setSelectedIndex(0);
        // Each row spans four cells: cell 0 is Rex's row and cell 8 Sue's. Popup entry 2 is 换位.
        GameHarness.choose(80007, 2);
        GameHarness.waitForTop(TeamPanel.class);
        ((ListView) team.getWidget(80007)).setSelectedIndex(8);
        // Activating a second row completes the swap.
        GameHarness.activate(80007);
        GameHarness.waitForServer("<- 1023 {H 23, I " + rex.roleId + ", I " + sue.roleId + "}");
        GameHarness.waitFor("Sue first, Rex last", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.strings.size() == 3 && "Sue".equals(name(0)) && "Rex".equals(name(2));
            }
        });
        // Cell 1 of the first row holds its name.
        assertEquals("Sue", ((TextItem) ((ListView) team.getWidget(80007)).getCell(1)).getText());
        // the members got the team in the new order
        GameHarness.waitForServer(" 1023 {H 1, I " + me + ", B 3, S \"Sue\"");
    }

    static String name(int row) {
        return ((Record2[]) GameState.strings.elementAt(row))[0].toString();
    }
}
