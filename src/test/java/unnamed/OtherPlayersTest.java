/*
 * Starts the player Amy, then a second client as Bob, and checks both directions of each event:
 * the peer's 1002 names Amy's id, Bob appears in the map's draw list at tile 5,5, his 1005 moves
 * him to 6,5, Amy's own walk reaches the peer as 1005, and closing the peer removes Bob and logs a
 * 1003 for his id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Other players: a second client (GameHarness.Peer) enters the same stage;
 * each client is told of the other (1002), its moves (1005) make it walk on the game's map, and
 * when it disconnects it leaves the map (1003).
 */
public class OtherPlayersTest {
    @Test
    public void playersAppearWalkAndLeave() throws Throwable {
        GameHarness.run(OtherPlayersTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("amy", "Amy");
        GameScene.displayMode = 0;
        GameHarness.Peer peer = new GameHarness.Peer("bob", "Bob");
        final int id = peer.roleId;
        // Element 2 of the peer's 1002 must be this player's id, as read by getFlags.
        assertEquals(new Integer(player.getFlags()), peer.await(1002).elementAt(2));

        // Bob counts as shown only once his tile object is in drawList, not merely known to
        // GameState.
        GameHarness.waitFor("Bob on the map", new GameHarness.Condition() {
            public boolean holds() {
                return GameMap.getInstance().drawList.contains(GameState.findTileById(id));
            }
        });
        final Format bob = GameState.findTileById(id);
        assertEquals("Bob", bob.getName());
        assertEquals(GameMap.getInstance().tileToIso(5, 5).x, bob.pixelX);

        // The test checks only that this move ends on tile 6,5, given as the two shorts.
        peer.send(1005, new Object[]{new Integer(id), new Byte((byte) 3), new Byte((byte) 0), new Short((short) 6), new Short((short) 5), new Integer(10000)});
        GameHarness.waitFor("Bob walking to 6,5", new GameHarness.Condition() {
            public boolean holds() {
                // Checking pixelX as well as the tile requires the walk to have reached the iso
                // point of 6,5.
                return bob.tileX == 6 && bob.tileY == 5 && bob.pixelX == GameMap.getInstance().tileToIso(6, 5).x;
            }
        });

        // Holding key 5 for 300 ms walks this player; the peer must then get a 1005 with the
        // player's id at element 1.
        GameHarness.hold(5, 300);
        assertEquals(new Integer(player.getFlags()), peer.await(1005).elementAt(1));

        peer.close();
        GameHarness.waitFor("Bob gone", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.findTileById(id) == null;
            }
        });
        // An indexOf above 0 requires the 1003 entry for Bob's id to appear in the server log,
        // past its first character.
        assertTrue(GameHarness.serverLog().indexOf("1003 {B 0, I " + id + "}") > 0);
    }
}
