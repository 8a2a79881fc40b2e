package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Over HTTP (the JAD's Channel-Mode 1): registering ends its session, and the login after it and
 * after 退出游戏 each get the server list; the player enters the game and walks.
 */
public class HttpLoginTest {
    @Test
    public void registerLoginWalkAndLoginAgainOverHttp() throws Throwable {
        // Set before run so the game starts in channel mode 1.
        System.setProperty("channel.mode", "1");
        GameHarness.run(HttpLoginTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.waitForTop(NewsScreen.class);
        assertEquals(1, NetworkManager.channelMode);
        MainCanvas2 player = GameHarness.enterGame("hal", "Hal");
        assertTrue(GameHarness.serverLog().indexOf("http session") >= 0);
        GameHarness.hold(3, 600);
        // Holding key 3 walks; the move request carries the position.
        GameHarness.waitForServer("<- 1005 {I " + player.getFlags() + ", B 3, B 0, H " + player.tileX + ", H 5, I 10000}");
        GameHarness.press(0);
        // Key 0 opens the dial; three presses down reach 退出游戏.
        GameHarness.waitForTop(DigitPicker.class);
        for (int i = 0; i < 3; ++i) {
            GameHarness.press(2);
        }
        GameHarness.press(6);
        // The login after 退出游戏 must get the server list again.
        GameHarness.login("hal", "pw");
    }
}
