package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * A teleport (1004): stepping on the exit tile of map 1 (8,8) moves the player to stage 10001
 * (map 2) at 3,3; the scene stays open on the new map, and moves report the new stage.
 */
public class TeleportTest {
    @Test
    public void exitTileTeleportsAndTheSceneStays() throws Throwable {
        // The test method is named by this string, so renaming steps means changing it here too.
        GameHarness.run(TeleportTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("una", "Una");
        GameHarness.tapTile(8, 8);
        GameHarness.waitFor("stage 10001", new GameHarness.Condition() {
            public boolean holds() {
                // The stage id alone is not enough: the asserts below also need GameScene.isReady.
                return GameMap.getInstance().getStageId() == 10001 && GameScene.isReady;
            }
        });
        assertSame(GameScene.class, GameHarness.waitForTop(GameScene.class).getClass());
        // The teleport keeps the same player object.
        assertSame(player, GameState.player);
        assertEquals(3, player.tileX);
        assertEquals(3, player.tileY);
        assertEquals("长安西区", GameMap.getInstance().getStageName());
        // the reopened scene has its one set of widgets
        int slotBars = 0;
        for (int i = 0; i < GameScene.getInstance().activeWidgets.size(); ++i) {
            slotBars += ((Widget) GameScene.getInstance().activeWidgets.elementAt(i)).getIndex() == 3005 ? 1 : 0;
        }
        assertEquals(1, slotBars);

        GameHarness.hold(3, 300);
        // Only the column comes from the player, so after the hold the row must still be 3 and the
        // stage 10001.
        GameHarness.waitForServer(", H " + player.tileX + ", H 3, I 10001}");
    }
}
