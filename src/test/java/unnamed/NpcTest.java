/*
 * Enters the game, waits until the slot list holds the eleven entries the test expects, and checks
 * the guide's name, its tile and its pixel position, plus the blacksmith's name and column; with
 * nothing selected yet, tapping a tile near the guide must make it the selected map object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * NPCs (1002 kind 1): entering the game, the NPCs of map 1 stand at their tiles with their names;
 * walking up to one (within two cells) selects it, so its name is drawn.
 */
public class NpcTest {
    @Test
    public void npcsStandAtTheirTilesWithTheirNames() throws Throwable {
        GameHarness.run(NpcTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("nina", "Nina");
        GameHarness.waitFor("the NPCs", new GameHarness.Condition() {
            public boolean holds() {
                // Waiting on the count keeps the lookups below from running before the server's
                // list has arrived.
                return GameState.slots.size() == 11;
            }
        });
        ItemDefinition guide = GameState.findSlotById(10001);
        assertEquals("向导", guide.getName());
        assertEquals(5, guide.tileX);
        assertEquals(9, guide.tileY);
        // The pixel position must equal tileToIso of the tile, so NPCs are placed through the same
        // iso conversion as the map.
        LinkedCell cell = GameMap.getInstance().tileToIso(5, 9);
        assertEquals(cell.x, guide.pixelX);
        assertEquals(cell.y, guide.pixelY);
        assertEquals("铁匠", GameState.findSlotById(10004).getName());
        assertEquals(17, GameState.findSlotById(10004).tileX);
        assertNull(MapObject.selected);
        GameScene.displayMode = 0;
        // Tile 5,7 is two rows above the guide at 5,9, inside the two-cell range that selects it.
        GameHarness.tapTile(5, 7);
        GameHarness.waitFor("the guide selected", new GameHarness.Condition() {
            public boolean holds() {
                return MapObject.selected == GameState.findSlotById(10001);
            }
        });
        assertSame(GameState.findSlotById(10001), MapObject.selected);
    }
}
