package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Wild pets: walking in the south of 长安西区 meets a wild pet baby (1040 sub 1 with a unit of kind
 * 4); 捕捉 on it (1041 action 3) takes it into the player's pets and wins the battle. The next
 * one met is caught by 自动 alone, as the auto-catch option (on) has the auto command do.
 */
public class CatchTest {
    @Test
    public void wildPetIsMetAndCaught() throws Throwable {
        GameHarness.run(CatchTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("cat", "Cat");
        // Tapping (8, 8) walks to map 1's exit, which meetWildPet expects to lead to stage 10001.
        GameHarness.tapTile(8, 8);
        PetBattleScreen battle = meetWildPet(3);
        // Counted before the catch; each catch adds one unit.
        int pets = GameState.units.size();
        // Entry 5 is taken as 捕捉; the next press picks the wild pet, and the request then starts
        // with action 3.
        command(battle, 5);
        GameHarness.press(6);
        GameHarness.waitForServer("<- 1041 {I 3, ");
        caught(pets + 1, "灵狐宝宝");

        battle = meetWildPet(6);
        // Entry 7 with no further press must catch, as the auto command does while the option is
        // on.
        command(battle, 7);
        caught(pets + 2, "石龟宝宝");
    }

    /** From map 1's exit to 长安西区: walks south to row 11 at the column until a wild pet is met. */
    static PetBattleScreen meetWildPet(final int col) throws Exception {
        GameHarness.waitFor("长安西区", new GameHarness.Condition() {
            public boolean holds() {
                return GameMap.getInstance().getStageId() == 10001 && GameScene.isReady
                        && UiManager.getInstance().getScreen(24) == null;
            }
        });
        // the message of the battle before ends first
        Thread.sleep(2500);
        // Each call walks a different column (3, then 6) down to row 11.
        GameHarness.tapTile(col, 11);
        PetBattleScreen battle = (PetBattleScreen) GameHarness.waitForTop(PetBattleScreen.class);
        // the player and the wild pet (a new role has no pet out to fight)
        assertEquals(2, Registry.getInstance().entries.size());
        return battle;
    }

    /** Picks the entry of the battle menu once it shows for the player. */
    static void command(final PetBattleScreen battle, int entry) throws Exception {
        GameHarness.waitFor("the battle menu", new GameHarness.Condition() {
            public boolean holds() {
                return battle.getWidget(24002).isEnabled() && battle.state == 2;
            }
        });
        ((ItemGrid) battle.getWidget(24002)).setSelectedIndex(entry);
        GameHarness.press(6);
    }

    static void caught(final int pets, String name) throws Exception {
        GameHarness.waitFor("the pet caught and the battle won", new GameHarness.Condition() {
            public boolean holds() {
                // Both must hold: one more unit and screen 24 closed, since the catch wins the
                // battle.
                return GameState.units.size() == pets && UiManager.getInstance().getScreen(24) == null;
            }
        });
        // The caught pet is the last unit added.
        assertEquals(name, ((Overlay) GameState.units.lastElement()).getName());
    }
}
