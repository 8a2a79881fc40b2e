package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Guild members page (54), the leader's actions on a row: 拒收 turns an applicant away, 查看 shows a
 * member's detail (53 in state 4), 任命 appoints a member (its title picked in a second popup,
 * which closes with the first), 禅让 hands the leader's seat over and 开除 kicks a member out.
 */
public class GuildMembersTest {
    @Test
    public void leaderManagesMembers() throws Throwable {
        GameHarness.run(GuildMembersTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("kim", "Kim");
        GuildTest.found("朱雀帮");
        // The applicants come in the order Ivy, Joe, Max; apply waits for each, so the rows keep
        // that order.
        GuildTest.apply("ivy", "Ivy", "朱雀帮");
        final GameHarness.Peer joe = GuildTest.apply("joe", "Joe", "朱雀帮");
        GameHarness.Peer max = GuildTest.apply("max", "Max", "朱雀帮");
        final MemberListPanel2 members = GuildTest.openMembers();
        final MentorPanel hall = (MentorPanel) UiManager.getInstance().getScreen(34);
        members.setFocus(54009);
        // With the tab row focused, the right key goes to the applicants' tab.
        GameHarness.press(3);
        // Row 2 is Max; entry 1 of an applicant's popup is 拒收.
        act(members, 2, 1);
        applicants(hall, 2);
        GameHarness.waitForServer("<- 1107 {B 26, I " + max.roleId + "}");
        // Ivy and Joe taken in
        act(members, 0, 0);
        // Each 接收 takes row 0, so Ivy and then Joe; the list shrinks to 1, then 0.
        applicants(hall, 1);
        act(members, 0, 0);
        applicants(hall, 0);
        members.setFocus(54009);
        // The left key goes back to the members tab: row 0 Kim, 1 Ivy, 2 Joe.
        GameHarness.press(2);

        // Entry 2 of a member's popup is 查看.
        act(members, 1, 2);
        final DonatePanel detail = (DonatePanel) GameHarness.waitForTop(DonatePanel.class);
        GameHarness.waitFor("the member's detail", new GameHarness.Condition() {
            public boolean holds() {
                return detail.state == 4 && detail.data != null;
            }
        });
        assertEquals("Ivy", detail.data.elementAt(2).toString());
        GameHarness.press(0);
        GameHarness.waitForTop(MentorPanel.class);

        act(members, 2, 0);
        // Entry 0 is 任命; popup 29 then holds the titles, and its entry 0 gives rank 8.
        pick(29, 0);
        GameHarness.confirm();
        GameHarness.waitFor("Joe a 帮众", new GameHarness.Condition() {
            public boolean holds() {
                return rank(hall, 2) == 8;
            }
        });
        // Both popups closed with the confirm, leaving the hall on top.
        assertSame(hall, GameHarness.top());

        // the hand-over closes the windows; its answer opens the hall again
        act(members, 1, 5);
        // Row 1 is Ivy; entry 5 is 禅让.
        GameHarness.confirm();
        GameHarness.waitFor("Ivy the leader", new GameHarness.Condition() {
            public boolean holds() {
                // The answer opens a new hall screen; Ivy ranks 1, the player 3.
                return hall() != hall && rank(hall(), 1) == 1 && GameState.player.getRank() == 3;
            }
        });
        hall().setFocus(34001);
        GameHarness.press(3);
        hall().setFocus(54000);
        // The old members page went with the old hall, so the new one is used. Entry 1 on Joe's
        // row is 开除.
        act((MemberListPanel2) hall().getWidget(54000), 2, 1);
        GameHarness.confirm();
        GameHarness.waitFor("Joe out", new GameHarness.Condition() {
            public boolean holds() {
                return hall().discipleItems.size() == 2;
            }
        });
        // The kick request names Joe's id.
        GameHarness.waitForServer("<- 1107 {B 4, B 1, B 6, I " + joe.roleId + "}");
    }

    static MentorPanel hall() {
        return (MentorPanel) UiManager.getInstance().getScreen(34);
    }

    /** Fire on the row of the members page's list, then the entry of the popup menu it opens. */
    static void act(MemberListPanel2 members, int row, int entry) throws Exception {
        members.setFocus(54007);
        ((ListView) members.getWidget(54007)).setSelectedIndex(row * 3);
        GameHarness.press(6);
        pick(28, entry);
    }

    /** Picks the entry of the popup menu on top (28, or 29 the one it opened). */
    static void pick(final int window, int entry) throws Exception {
        GameHarness.waitFor("the popup " + window, new GameHarness.Condition() {
            public boolean holds() {
                // Popups are told apart by base id, the window times 1000 (28 -> 28000).
                return GameHarness.top().getBaseId() == window * 1000;
            }
        });
        ((ItemGrid) GameHarness.top().getWidget(28001)).setSelectedIndex(entry);
        GameHarness.press(6);
    }

    /** Waits until the applicants' list holds n rows. */
    static void applicants(final MentorPanel hall, final int n) throws Exception {
        GameHarness.waitFor(n + " applicants", new GameHarness.Condition() {
            public boolean holds() {
                return hall.partnerItems.size() == n;
            }
        });
    }

    /** The rank of the members list's row. */
    static int rank(MentorPanel hall, int row) {
        // Each row is a Record2 array; its element 2 holds the rank as a count.
        return ((Record2[]) hall.discipleItems.elementAt(row))[2].getCount();
    }
}
