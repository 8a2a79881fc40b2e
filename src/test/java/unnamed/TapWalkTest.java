package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A tapped tile: the player walks its path there (GameState2.moveTo), a step a frame, reporting
 * each new tile (1005). Paths are walked in the display modes that show the actors (全部显示).
 */
public class TapWalkTest {
    @Test
    public void walksToTheTappedTile() throws Throwable {
        GameHarness.run(TapWalkTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("tom", "Tom");
        GameScene.displayMode = 0;
        GameHarness.tapTile(3, 3);
        // The selection is set by the tap itself, before the walk.
        assertTrue(GameState2.getInstance().hasSelection());
        GameHarness.waitFor("the player on 3,3", new GameHarness.Condition() {
            public boolean holds() {
                return player.tileX == 3 && player.tileY == 3;
            }
        });
        // The report of 3,3 ends the walk.
        GameHarness.waitForServer(", H 3, H 3, I 10000}");
        // 4,4 reported earlier shows each step on the way is sent, not only the end.
        assertTrue(GameHarness.serverLog().indexOf(", H 4, H 4, I 10000}") > 0);
        // The path is cleared on arrival.
        assertEquals(null, GameState2.getInstance().path);
    }
}
