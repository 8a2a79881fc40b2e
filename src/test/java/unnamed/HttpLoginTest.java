package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Login over HTTP (channel mode 1): the polled server list reaches window 10 and the line login goes out. */
public class HttpLoginTest {
    @Test
    public void loginOverHttpShowsTheServerList() throws Throwable {
        GameHarness.run(HttpLoginTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.waitForTop(NewsScreen.class);
        NetworkManager.channelMode = 1;
        NetworkManager.getInstance().init();
        GameHarness.activate(216001);
        ServerListScreen list = GameHarness.login("hal", "pw");
        assertEquals(1, list.serverNames.length);
        GameHarness.waitForServer("http session");
        GameHarness.activate(10016);
        GameHarness.waitForServer("<- 1051 {S \"hal\", S \"pw\"");
    }
}
