package unnamed;

import org.junit.Test;

/**
 * Guild 招收, the invited side: another client's guild leader invites the player (1107 sub 29),
 * who is asked in the confirm dialog; its yes (sub 30) makes the player 见习帮众 of that guild.
 */
public class GuildInvitedTest {
    @Test
    public void invitedPlayerSaysYes() throws Throwable {
        GameHarness.run(GuildInvitedTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("joe", "Joe");
        // The player's id, which the invitation names.
        int me = GameState.player.getFlags();
        GameHarness.Peer max = new GameHarness.Peer("max", "Max");
        // Max founds 白虎帮 at the steward (its option 创建帮派, then the name)
        max.send(1161, new Object[] {new Byte((byte) 1), new Integer(10010)});
        // 1161 talks to the steward (10010); 2032 picks option 1, then sends the name as 50.
        max.send(2032, new Object[] {new Short((short) 0), new Short((short) 0), new Integer(0), new Short((short) 0), new Byte((byte) 1), new Byte((byte) 101), ""});
        max.send(2032, new Object[] {new Short((short) 0), new Short((short) 0), new Integer(0), new Short((short) 0), new Byte((byte) 50), new Byte((byte) 101), "白虎帮"});
        // The founding shows in the server log, so the invite below has a guild to name.
        GameHarness.waitForServer("白虎帮成立了");
        max.send(1107, new Object[] {new Byte((byte) 29), new Integer(me)});
        // Yes in the confirm dialog sends sub 30 with the inviter's id.
        GameHarness.confirm();
        GameHarness.waitForServer("<- 1107 {B 30, I " + max.roleId + "}");
        GameHarness.waitFor("a 见习帮众 of a guild", new GameHarness.Condition() {
            public boolean holds() {
                // getHp reads the guild state: 2 for a member, where found waits for 1, the
                // leader. Rank 9 is 见习帮众.
                return GameState.player.getRank() == 9 && GameState.player.getHp() == 2;
            }
        });
    }
}
