package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Nearby players (15): the entries that look for a player open it in their mode, listing the
 * players on the map; in the trade mode (player dial 17 -> 15) a row asks for the player's items
 * at once (1056), in the master mode (21 -> 1 -> 51) it offers 拜师.
 */
public class NearbyPlayersTest {
    @Test
    public void eachModeListsThePlayersNearby() throws Throwable {
        GameHarness.run(NearbyPlayersTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("hal", "Hal");
        final GameHarness.Peer ivy = new GameHarness.Peer("ivy", "Ivy");
        // Ivy must be on the map before the dial opens, or the list would have no row for her.
        GameHarness.waitFor("Ivy on the map", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.findTileById(ivy.roleId) != null;
            }
        });
        // 6, 0 is the trade mode (17 -> 15), which shows as menuMode 9.
        GameHarness.dial(6, new int[] {6, 0});
        FriendPanel nearby = (FriendPanel) GameHarness.waitForTop(FriendPanel.class);
        assertEquals(9, nearby.menuMode);
        assertEquals("Ivy", ((ListView) nearby.getWidget(15004)).getCell(0).getText());
        // In this mode the row sends the request at once, with no popup in between.
        GameHarness.activate(15004);
        GameHarness.waitForServer("<- 1056 {B 1, I " + ivy.roleId + ", B 0}");
        GameHarness.waitForMessage("已向Ivy发出交易请求");
        // Two backs: the message, then the nearby list.
        GameHarness.press(0);
        GameHarness.waitForTop(FriendPanel.class);
        GameHarness.press(0);
        GameHarness.waitForTop(GameScene.class);

        // 5, 1, 1 is the master mode (21 -> 1 -> 51), menuMode 4. Its first action is 拜师.
        GameHarness.dial(6, new int[] {5, 1, 1});
        nearby = (FriendPanel) GameHarness.waitForTop(FriendPanel.class);
        assertEquals(4, nearby.menuMode);
        assertEquals("拜师", ((ItemGrid) nearby.getWidget(15005)).getItems()[0]);
        assertEquals("Ivy", ((ListView) nearby.getWidget(15004)).getCell(0).getText());
    }
}
