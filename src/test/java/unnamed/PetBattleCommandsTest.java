package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The battle menu's commands against a wild pet, a round each: 技能 (the skill list 26, whose
 * skill aims by its target mode, action 99), 物品 (the item picker 93, a potion on the player,
 * action 4), 宠物 召唤 (the pet list 47; a pet above the player's level + 5 is refused there,
 * then one is summoned with action 7, and the units and the pet's skills come again), the pet's
 * own 技能, 召回 (action 8), 特技 (not open yet) and 逃跑.
 */
public class PetBattleCommandsTest {
    @Test
    public void eachCommandIsPlayedInItsRound() throws Throwable {
        GameHarness.run(PetBattleCommandsTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("cob", "Cob");
        GameHarness.tapTile(8, 8);
        // The player first taps tile (8, 8), then meets the wild pet.
        final PetBattleScreen battle = CatchTest.meetWildPet(3);

        CatchTest.command(battle, 2);
        ConsumeListScreen skills = (ConsumeListScreen) GameHarness.waitForTop(ConsumeListScreen.class);
        GameHarness.activate(26001);
        GameHarness.press(6);
        // Matched as a prefix: only action 99 is checked, not the fields after it.
        GameHarness.waitForServer("<- 1041 {I 99, ");
        GameHarness.waitForServer("施展横扫");

        CatchTest.command(battle, 6);
        GameHarness.waitForTop(ItemActionWindow.class);
        GameHarness.activate(93005);
        GameHarness.press(6);
        GameHarness.waitForServer("使用金创药");

        // Entry 0 of the grid 24001 is 召唤 here. Entry 1 is 召回 in the later round.
        CatchTest.command(battle, 4);
        ((ItemGrid) battle.getWidget(24001)).setSelectedIndex(0);
        GameHarness.press(6);
        FeedPanel pets = (FeedPanel) GameHarness.waitForTop(FeedPanel.class);
        GameHarness.activate(47003);
        // The pet list stays open after the refusal, so the next pick needs no reopening.
        GameHarness.waitForMessage("等级高于自身5级的宠物无法出战");
        Thread.sleep(1500);
        // Entry 4 is the pet that may fight, and the one whose summoning names 小虎.
        pets.petList.setSelectedIndex(4);
        GameHarness.activate(47003);
        GameHarness.waitForServer("召唤了小虎");
        GameHarness.waitFor("the pet in the battle with its skills", new GameHarness.Condition() {
            public boolean holds() {
                // A set enemyTarget and two entries in eventsB mark the pet as in the battle with
                // its skills sent again.
                return battle.enemyTarget != null && GameState.eventsB.size() == 2;
            }
        });

        CatchTest.command(battle, 1);
        CatchTest.command(battle, 1);
        GameHarness.waitForTop(ConsumeListScreen.class);
        GameHarness.activate(26001);
        GameHarness.press(6);
        GameHarness.waitForServer("小虎施展猛扑");

        CatchTest.command(battle, 4);
        ((ItemGrid) battle.getWidget(24001)).setSelectedIndex(1);
        GameHarness.press(6);
        CatchTest.command(battle, 2);
        GameHarness.waitForServer("召回了小虎");
        GameHarness.waitFor("the pet gone", new GameHarness.Condition() {
            public boolean holds() {
                // Recall clears both again: no enemyTarget and no pet skills.
                return battle.enemyTarget == null && GameState.eventsB.size() == 0;
            }
        });

        CatchTest.command(battle, 3);
        GameHarness.waitForMessage("该功能暂未开放！");
        // Key 6 passes the notice before 逃跑 is chosen.
        GameHarness.press(6);
        CatchTest.command(battle, 9);
        // Fleeing ends with the server's 1040 {B 3, B 0}.
        GameHarness.waitForServer("-> 1040 {B 3, B 0}");
        assertEquals(4, GameState2.getInstance().findItem((byte) 50, 0, false).getCount());
    }
}
