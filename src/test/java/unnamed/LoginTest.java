package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Login (2) over the socket: the server's list reaches the server list (10) through PacketHandler;
 * picking the server (on either of its two cells) logs in on its line (1051), and an account without characters goes on to
 * character creation (25) over the role list (14).
 */
public class LoginTest {
    @Test
    public void loginShowsTheServerListAndPickingAServerLogsIn() throws Throwable {
        GameHarness.run(LoginTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.register("carol", "pw");
        ServerListScreen list = GameHarness.login("carol", "pw");
        assertEquals(1, list.serverNames.length);
        assertEquals("127.0.0.1:" + System.getProperty("standin.port"), list.serverHosts[0]);
        // Right puts the cursor on the server's status cell (two cells a server); it still picks the server
        list.serverList.setSelectedIndex(1);
        GameHarness.activate(10016);
        // Only the start of the request is matched. It covers account, password and the host's
        // prefix.
        GameHarness.waitForServer("<- 1051 {S \"carol\", S \"pw\", S \"127.0.0.1:");
        GameHarness.waitForTop(CharacterCreateScreen.class);
        // The role list (14) stays under the creation screen with no role slots. An account
        // without characters goes straight to creation.
        assertEquals(0, ((RoleSelectScreen) UiManager.getInstance().getScreen(14)).roleSlots.size());
    }
}
