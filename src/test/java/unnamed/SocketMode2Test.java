package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Over the second socket mode (the JAD's Channel-Mode 2): the line login says so, and the player enters the game and walks. */
public class SocketMode2Test {
    @Test
    public void loginEnterAndWalkInMode2() throws Throwable {
        // Set before the run so NetworkManager starts in mode 2.
        System.setProperty("channel.mode", "2");
        GameHarness.run(SocketMode2Test.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.waitForTop(NewsScreen.class);
        assertEquals(2, NetworkManager.channelMode);
        MainCanvas2 player = GameHarness.enterGame("sol", "Sol");
        // The login line ends with the mode, 2.
        GameHarness.waitForServer("I 1, B 2}");
        // Holding right for 600 ms walks the player.
        GameHarness.hold(3, 600);
        // tileX is read after the walk and is matched against the sent move.
        GameHarness.waitForServer("<- 1005 {I " + player.getFlags() + ", B 3, B 0, H " + player.tileX + ", H 5, I 10000}");
    }
}
