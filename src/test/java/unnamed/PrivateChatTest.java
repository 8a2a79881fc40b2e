/*
 * Drives private chat end to end: Jo enters the game, Kim joins as a peer and is added as a
 * friend, then the chat is opened from the friends window, a line goes out, Kim's answer comes in
 * and the history is opened. Each step waits on a condition before asserting, because screens and
 * server answers arrive only after polling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Private chat (22): the friends window's 发信 opens it with the friend; the line typed there
 * goes to the friend (2026 channel 2, received as 2002), the friend's answer shows in the open
 * conversation, and 历史记录 -> 打开 shows both lines from the stand-in's history (1065, 2025).
 */
public class PrivateChatTest {
    @Test
    public void lineGoesToTheFriendAndHistoryShows() throws Throwable {
        GameHarness.run(PrivateChatTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("jo", "Jo");
        final GameHarness.Peer kim = new GameHarness.Peer("kim", "Kim");
        // Kim's role id must appear in a 1080 sent by the client before the friend request can
        // name it.
        GameHarness.waitForServer("<- 1080 {H 0, I " + kim.roleId + "}");
        NetworkManager.getInstance().addFriend(kim.roleId, "Kim");
        GameHarness.waitFor("Kim a friend", new GameHarness.Condition() {
            public boolean holds() {
                // One entry in GameState.fxQueueB is taken as Kim being on the friend list.
                return GameState.fxQueueB.size() == 1;
            }
        });
        GameHarness.dial(6, new int[] {5, 0, 0});
        GameHarness.waitForTop(FriendScreen.class);
        GameHarness.choose(12010, 0);
        final FriendScreen2 chat = (FriendScreen2) GameHarness.waitForTop(FriendScreen2.class);
        assertEquals("Kim", chat.currentFriend);
        GameHarness.type(22001, "hi kim");
        GameHarness.activate(22002);
        // Kim's received 2002 carries the typed text at element 2.
        assertEquals("hi kim", kim.await(2002).elementAt(2));

        // Values are the text, sender, receiver and channel byte 2.
        kim.send(2026, new Object[] {"hi jo", "Jo", "Kim", new Byte((byte) 2)});
        final ItemPanel lines = (ItemPanel) chat.getWidget(22003);
        GameHarness.waitFor("Kim's line in the conversation", new GameHarness.Condition() {
            public boolean holds() {
                // Two items mean Jo's own line plus Kim's answer.
                return lines.getItemCount() == 2;
            }
        });
        assertEquals("Kim:hi jo", GameState2.getInstance().kindNine.lastElement());

        ((ListView) chat.getWidget(22006)).setSelectedIndex(2);
        GameHarness.choose(22006, 0);
        GameHarness.waitFor("the history", new GameHarness.Condition() {
            public boolean holds() {
                // The history is loaded once both lines are in GameState.listenersC and the panel
                // still holds exactly two.
                return GameState.listenersC.size() == 2 && lines.getItemCount() == 2;
            }
        });
        // History lines read "name:text", with Jo's own line first.
        assertEquals("Jo:hi kim", GameState.listenersC.elementAt(0));
    }
}
