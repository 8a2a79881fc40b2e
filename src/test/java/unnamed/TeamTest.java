package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Team (82, 80, 81): another client's leader invites the player, whose invitation dialog joins
 * its team; the team window shows both with the leader (acting on the own row only says so); the
 * lead is handed over; a third client applies and the new leader takes it in from the applicants
 * window, kicks it from the team window, and disbands; the team list shows the teams; the player
 * joins a team again and leaves it.
 */
public class TeamTest {
    @Test
    public void inviteApplyKickAndDisband() throws Throwable {
        GameHarness.run(TeamTest.class, "steps");
    }

    static void waitForTeam(final int size, final int leader) throws Exception {
        GameHarness.waitFor("a team of " + size + " led by " + leader, new GameHarness.Condition() {
            public boolean holds() {
                // An empty team has no leader to check.
                return GameState.strings.size() == size && (size == 0 || GameState2.getInstance().getLeaderIndex() == leader);
            }
        });
    }

    /** Goes back to the scene (the notices (50) close by themselves), opens the player dial and
     *  picks the entries. */
    static void dial(int[] indices) throws Exception {
        toScene();
        GameHarness.dial(1, indices);
    }

    static void toScene() throws Exception {
        // Gives up after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!(GameHarness.top() instanceof GameScene) && System.currentTimeMillis() < end) {
            // The notices close by themselves, so BACK goes only to other windows.
            if (GameHarness.top() != UiManager.getInstance().getScreen(50)) {
                GameHarness.press(0);
            }
            Thread.sleep(500);
        }
    }

    /** Rex forms a team and invites the player (me), who takes the invitation in its dialog. */
    static void joinTeamOf(GameHarness.Peer rex, int me) throws Exception {
        // Sub 0 with his own id forms Rex's team, then sub 7 invites the player.
        rex.send(1023, new Object[] {new Short((short) 0), new Integer(rex.roleId)});
        rex.send(1023, new Object[] {new Short((short) 7), new Integer(me)});
        GameHarness.waitForWidget(1007);
        // The dialog keeps who invited.
        assertEquals(rex.roleId, GameState2.getInstance().inviterId);
        // 1004 accepts.
        GameHarness.activate(1004);
        waitForTeam(2, rex.roleId);
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("tom", "Tom");
        final int me = GameState.player.getFlags();
        GameHarness.Peer rex = new GameHarness.Peer("rex", "Rex");
        GameHarness.Peer sue = new GameHarness.Peer("sue", "Sue");
        GameHarness.waitForServer("<- 1080 {H 0, I " + sue.roleId + "}");
        joinTeamOf(rex, me);
        // a team line of the leader reaches the member's team channel
        rex.send(2026, new Object[] {"hi team", "", "Rex", new Byte((byte) 3)});
        GameHarness.waitFor("the team line", new GameHarness.Condition() {
            public boolean holds() {
                // Channel 3 is the team channel; lines read "name:text".
                return GameState2.getInstance().channelLines(3).contains("Rex:hi team");
            }
        });

        // member: 2 -> 45 the team window
        dial(new int[] {4, 0});
        TeamPanel team = (TeamPanel) GameHarness.waitForTop(TeamPanel.class);
        ((ListView) team.getWidget(80007)).setSelectedIndex(4);
        // Cell 4 starts the second row, the player's own.
        GameHarness.activate(80007);
        GameHarness.waitForMessage("您现在操作的是自己");
        GameHarness.press(0);

        rex.send(1023, new Object[] {new Short((short) 20), new Integer(me)});
        waitForTeam(2, me);
        // Sub 7 to a leader is an application.
        sue.send(1023, new Object[] {new Short((short) 7), new Integer(me)});
        GameHarness.waitFor("the applicant", new GameHarness.Condition() {
            public boolean holds() {
                // The applicant is kept in textCache.
                return GameState.textCache.size() == 1;
            }
        });
        // leader: 2 -> 46 the applicants, 同意
        dial(new int[] {4, 4});
        GameHarness.waitForTop(SellListWindow.class);
        GameHarness.choose(81013, 0);
        waitForTeam(3, me);
        // Sue gets the team.
        sue.await(1023);

        // 2 -> 45, the third row: 踢出, yes
        dial(new int[] {4, 1});
        team = (TeamPanel) GameHarness.waitForTop(TeamPanel.class);
        ((ListView) team.getWidget(80007)).setSelectedIndex(8);
        // Cell 8 starts the third row, Sue's; popup entry 0 is 踢出.
        GameHarness.choose(80007, 0);
        GameHarness.confirm();
        waitForTeam(2, me);
        // The kick goes out as sub 12 with Sue's id.
        assertTrue(GameHarness.serverLog().indexOf("<- 1023 {H 12, I " + sue.roleId + "}") >= 0);

        // 解散, yes
        GameHarness.waitForTop(TeamPanel.class);
        ((ItemGrid) team.getWidget(80003)).setSelectedIndex(1);
        // Button 1 of the bar is 解散.
        GameHarness.activate(80003);
        GameHarness.confirm();
        // Team size 0.
        waitForTeam(0, 0);

        // 2 -> 32 the team list
        sue.send(1023, new Object[] {new Short((short) 0), new Integer(sue.roleId)});
        // Sue forms a team so the list has one entry. Without a team, the same dial entries open
        // the team list.
        dial(new int[] {4, 1});
        final QuestScreen list = (QuestScreen) GameHarness.waitForTop(QuestScreen.class);
        GameHarness.waitFor("Sue's team listed", new GameHarness.Condition() {
            public boolean holds() {
                // Element 1 of a row holds the leader's name.
                return list.rows.size() == 1 && "Sue".equals(((Record2[]) list.rows.elementAt(0))[1].toString());
            }
        });

        // Sue invites the player, who leaves again: 2 -> 48
        toScene();
        sue.send(1023, new Object[] {new Short((short) 7), new Integer(me)});
        GameHarness.waitForWidget(1007);
        GameHarness.activate(1004);
        waitForTeam(2, sue.roleId);
        // As a member, the same dial entries leave the team.
        dial(new int[] {4, 1});
        waitForTeam(0, 0);
    }
}
