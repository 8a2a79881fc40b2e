package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The world map (301) from the system dial (地图 → 76) opens on the player's stage; the arrow keys
 * move to a neighbouring place, and confirming with a flying card in the bag asks the server
 * (1009 sub 153), which moves the player to that stage (1004).
 */
public class WorldMapTest {
    @Test
    public void flyingCardMovesToThePickedPlace() throws Throwable {
        GameHarness.run(WorldMapTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("wes", "Wes");
        // the bag's flying card (bank 331630000), as the bag's own messages would fill it
        Item2 card = new Item2(77);
        card.setBank(331630000);
        GameState.registerCard(card);

        GameHarness.dial(0, new int[]{2, 1});
        GameHarness.waitForTop(MapScene.class);
        // the map moves its cursor in every frame that a direction key is down: one frame's press
        MainCanvas.getInstance().keyPressed(Config.keyCodes[2]);
        MainCanvas.getInstance().keyReleased(Config.keyCodes[2]);
        Thread.sleep(300);
        GameHarness.press(6);
        // I 77 is the card's id; I 10001 is the node next to the starting stage.
        GameHarness.waitForServer("<- 1009 {H 153, I 77, I 10001}");
        GameHarness.waitFor("stage 10001", new GameHarness.Condition() {
            public boolean holds() {
                return GameMap.getInstance().getStageId() == 10001 && GameScene.isReady;
            }
        });
        // 3,3 is stage 10001's arrival tile.
        assertEquals(3, player.tileX);
        assertEquals(3, player.tileY);
        // The map closes and the scene comes back on top.
        GameHarness.waitForTop(GameScene.class);
    }
}
