package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Private chat (22) opened from the chat dial (16 -> 40) with no friend picked: its history tab
 * says so (请选择好友) and asks the server for nothing.
 */
public class PrivateChatNoFriendTest {
    @Test
    public void historyWithoutAFriendIsRefused() throws Throwable {
        GameHarness.run(PrivateChatNoFriendTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("lu", "Lu");
        GameHarness.dial(6, new int[] {1, 1});
        FriendScreen2 chat = (FriendScreen2) GameHarness.waitForTop(FriendScreen2.class);
        // With no friend picked, currentFriend is empty, and the history tab refuses on that.
        assertEquals("", chat.currentFriend);
        ((ListView) chat.getWidget(22006)).setSelectedIndex(2);
        GameHarness.activate(22006);
        GameHarness.waitForMessage("请选择好友");
        // 1065 is the history request; a refused history must never send it.
        assertTrue(GameHarness.serverLog().indexOf("<- 1065") < 0);
    }
}
