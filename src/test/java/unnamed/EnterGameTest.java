package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Entering the game (3): the map is drawn and the player stands where the server put it; walking
 * reports each new tile and the direction walked (1005); the system dial's 退出游戏 backs out to the login (2).
 */
public class EnterGameTest {
    @Test
    public void enterWalkAndBackOutToLogin() throws Throwable {
        GameHarness.run(EnterGameTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.newCharacter("ida", "Ida");
        GameHarness.chooseForFirstRole(0);
        GameHarness.waitForTop(GameScene.class);
        GameHarness.waitFor("the map", new GameHarness.Condition() {
            public boolean holds() {
                return GameScene.isReady;
            }
        });
        final MainCanvas2 player = GameState.player;
        // A new role starts on tile 5, 5.
        assertEquals(5, player.tileX);
        assertEquals(5, player.tileY);

        // Key 3 held for 600 ms walks at least one tile, and the row stays 5.
        GameHarness.hold(3, 600);
        assertTrue(player.tileX > 5);
        // The walk report carries the player's id, direction 3, the new column and row 5.
        GameHarness.waitForServer("<- 1005 {I " + player.getFlags() + ", B 3, B 0, H " + player.tileX + ", H 5, I 10000}");

        GameHarness.press(0);
        GameHarness.waitForTop(DigitPicker.class);
        // Three moves on the system dial reach 退出游戏, and FIRE picks it.
        for (int i = 0; i < 3; ++i) {
            GameHarness.press(2);
        }
        GameHarness.press(6);
        GameHarness.waitForTop(LoginScreen2.class);
        // Backing out drops the player and leaves only the login window on the stack.
        assertNull(GameState.player);
        assertEquals(1, UiManager.getInstance().count());
    }
}
