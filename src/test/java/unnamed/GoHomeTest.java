package unnamed;

import org.junit.Test;

/**
 * 回门派: a role of level 10 is in the sect of its race (将军府 for the first); the key bound to the
 * menu entry 回门派 asks for it (1031 sub 2 with the sect, property 12), and the stand-in takes the
 * role to its sect's place in 长安西区.
 */
public class GoHomeTest {
    @Test
    public void shortcutTakesTheRoleToItsSect() throws Throwable {
        // Set before run so the game it starts has a level-10 role; the property stays set for the
        // rest of the JVM.
        System.setProperty("standin.level", "10");
        GameHarness.run(GoHomeTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("hal", "Hal");
        // Bound before the press below, which fires the entry.
        ShortcutTest.bindFive(15, "回门派");
        GameHarness.press(14);
        // The request with sub 2 shows that the key itself asked for 回门派.
        GameHarness.waitForServer("<- 1031 {B 2, I 0, I 0, I 1, B 0}");
        GameHarness.waitForMessage("已回到将军府");
        GameHarness.waitFor("the sect's place", new GameHarness.Condition() {
            public boolean holds() {
                return GameMap.getInstance().getStageId() == 10001 && GameScene.isReady && player.tileX == 3 && player.tileY == 2;
            }
        });
    }
}
