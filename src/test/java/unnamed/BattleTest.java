package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A pet battle (24): a second client challenges the player (PK, 1158), who says yes; the start message
 * fills the registry and opens the battle; the player attacks each round (1041), the stand-in's
 * rounds change both sides' life, and the battle ends when a side has fallen.
 */
public class BattleTest {
    @Test
    public void pkBattleRunsItsRoundsToTheEnd() throws Throwable {
        GameHarness.run(BattleTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("bea", "Bea");
        final int me = GameState.player.getFlags();
        GameHarness.Peer rex = new GameHarness.Peer("rex", "Rex");
        rex.target = me;
        // Rex's challenge waits until the client has sent 1080 sub 0 for him.
        GameHarness.waitForServer("<- 1080 {H 0, I " + rex.roleId + "}");
        rex.send(1158, new Object[] {new Byte((byte) 5), new Integer(rex.roleId), new Integer(me)});
        GameHarness.confirm();
        final PetBattleScreen battle = (PetBattleScreen) GameHarness.waitForTop(PetBattleScreen.class);
        // Two entries, the player and Rex; the foe is looked up by Rex's role id.
        assertEquals(2, Registry.getInstance().entries.size());
        final BattleUnit foe = (BattleUnit) Registry.getInstance().entries.get(rex.roleId);

        // The rounds get at most 60 s; the loop ends early once screen 24 closes.
        long end = System.currentTimeMillis() + 60000;
        while (UiManager.getInstance().getScreen(24) != null && System.currentTimeMillis() < end) {
            // Commands only while the menu is enabled and the battle is in state 2; two presses
            // take entry 0 and its target.
            if (battle.getWidget(24002).isEnabled() && battle.state == 2) {
                ((ItemGrid) battle.getWidget(24002)).setSelectedIndex(0);
                GameHarness.press(6);
                GameHarness.press(6);
            }
            Thread.sleep(200);
        }
        assertTrue(foe.getIntProperty((byte) 4) < 100);
        GameHarness.waitForServer("-> 1040 {B 3, B 0}");
    }
}
