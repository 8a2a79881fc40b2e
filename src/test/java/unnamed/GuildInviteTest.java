package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Guild 招收: the leader's guild dial (7 -> 招收成员) lists the nearby players (15 in mode 6),
 * whose 招收 (1107 sub 29) asks the other player; its yes (sub 30) makes it a member, and a
 * second 招收 of it is refused (GuildInvitedTest: the invited side).
 */
public class GuildInviteTest {
    @Test
    public void leaderInvitesANearbyPlayer() throws Throwable {
        GameHarness.run(GuildInviteTest.class, "leaderSteps");
    }

    /** 招收成员 (guild dial 7 -> 37), then 招收 on the other player's row of 15. */
    static void recruit(String name) throws Exception {
        GameHarness.dial(6, new int[] {8, 1});
        FriendPanel near = (FriendPanel) GameHarness.waitForTop(FriendPanel.class);
        ListView list = (ListView) near.getWidget(near.friendList);
        int row = 0;
        // Rows are read by their first cell, the name; the loop ends only when the name is found.
        while (!name.equals(list.getCell(row * list.getColumnCount()).getText())) {
            row++;
        }
        // Selection indexes cells, so a row is picked by its first cell.
        list.setSelectedIndex(row * list.getColumnCount());
        GameHarness.choose(near.friendList, 0);
    }

    public static void leaderSteps() throws Exception {
        GameHarness.enterGame("gus", "Gus");
        // The id the server uses for this player; Ida's yes sends it back.
        int me = GameState.player.getFlags();
        GuildTest.found("青龙帮");
        GuildTest.leaveSteward();
        GameHarness.Peer ida = new GameHarness.Peer("ida", "Ida");
        // Waiting for Ida's 1080 makes sure Ida is near, and listed, before the list opens.
        GameHarness.waitForServer("<- 1080 {H 0, I " + ida.roleId + "}");
        recruit("Ida");
        Vector asked = ida.await(1107);
        assertEquals(new Byte((byte) 29), asked.elementAt(1));
        // Element 1 is the sub, element 4 the inviting guild's name.
        assertEquals("青龙帮", asked.elementAt(4));
        ida.send(1107, new Object[] {new Byte((byte) 30), new Integer(me)});
        GameHarness.waitForMessage("Ida加入了青龙帮");
        // once more: Ida is in a guild now
        TeamTest.toScene();
        recruit("Ida");
        GameHarness.waitForMessage("Ida已经加入了帮派");
    }
}
