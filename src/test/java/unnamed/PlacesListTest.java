package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The places list (45) from the system dial (地图 → 4) lists the stage's places that came with the
 * stage; a place on another stage asks the server (1145), which moves the player there (1004).
 */
public class PlacesListTest {
    @Test
    public void placeOnAnotherStageIsAskedFor() throws Throwable {
        GameHarness.run(PlacesListTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("eve", "Eve");
        // Opens the place list from the system dial; the ItemListScreen wait below fails if the
        // dial path leads elsewhere.
        GameHarness.dial(0, new int[]{2, 0});
        WidgetScreen places = GameHarness.waitForTop(ItemListScreen.class);
        ListView list = (ListView) places.getWidget(45002);
        // Cell 4 holds a place's name and cell 5 its tile, "3,3", where the move below must land.
        assertEquals("长安西区", list.getCell(4).getText());
        assertEquals("3,3", list.getCell(5).getText());

        list.setSelectedIndex(4);
        GameHarness.press(6);
        // Waits for both the stage id and the ready scene, so the tile checks run on the loaded
        // stage.
        GameHarness.waitFor("stage 10001", new GameHarness.Condition() {
            public boolean holds() {
                return GameMap.getInstance().getStageId() == 10001 && GameScene.isReady;
            }
        });
        // The request carries the new stage and the tile shown in cell 5.
        GameHarness.waitForServer("<- 1145 {B 0, I 10001, H 3, H 3}");
        assertEquals(3, player.tileX);
        assertEquals(3, player.tileY);
        GameHarness.waitForTop(GameScene.class);
    }
}
