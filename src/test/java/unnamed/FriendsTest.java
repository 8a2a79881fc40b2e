package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Friends (12): a player nearby is added as friend from the friends dial's nearby players (21 ->
 * 8 -> 50: 加友, 1019 sub 10); the friends window (21 -> 8 -> 38) lists it, and its row menu
 * moves it to the blacklist (加黑, confirmed: 1019 sub 29) on the row chosen.
 */
public class FriendsTest {
    @Test
    public void addedFriendIsListedAndBlacklisted() throws Throwable {
        GameHarness.run(FriendsTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("fay", "Fay");
        // A second client entering the game gives the player someone nearby to add.
        final GameHarness.Peer gus = new GameHarness.Peer("gus", "Gus");
        // The nearby list comes from the map, so Gus must be on it first.
        GameHarness.waitFor("Gus on the map", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.findTileById(gus.roleId) != null;
            }
        });
        addFriend();

        // Player dial 5, 0, 0 opens the friends window (38).
        GameHarness.dial(6, new int[] {5, 0, 0});
        final FriendScreen friends = (FriendScreen) GameHarness.waitForTop(FriendScreen.class);
        ListView list = (ListView) friends.getWidget(12010);
        assertEquals("Gus", list.getCell(0).getText());
        assertEquals("1", list.getCell(2).getText());
        // Row menu entry 1 is 加黑, and it asks for confirmation.
        GameHarness.choose(12010, 1);
        GameHarness.confirm();
        GameHarness.waitFor("Gus on the blacklist", new GameHarness.Condition() {
            public boolean holds() {
                // fxQueueB holds the friends (addFriend waits for it to reach 1); the move empties
                // it and fills fxQueueC.
                return GameState.fxQueueB.size() == 0 && GameState.fxQueueC.size() == 1;
            }
        });
        // The blacklist request names Gus by role id and by name.
        GameHarness.waitForServer("<- 1019 {B 29, I " + gus.roleId + ", S \"Gus\"}");
    }

    /** 加友 on the first of the nearby players (player dial 5, 0, 1: window 15), until the friends list holds it. */
    static void addFriend() throws Exception {
        GameHarness.dial(6, new int[] {5, 0, 1});
        GameHarness.waitForTop(FriendPanel.class);
        GameHarness.choose(15004, 0);
        GameHarness.waitFor("Gus a friend", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.fxQueueB.size() == 1;
            }
        });
    }
}
