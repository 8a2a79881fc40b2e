package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A recipe (Item2.isRecipe) in the bag: its menu's 使用 (1009 sub 151) learns it and 记录 (sub 150)
 * records it; each uses one up, and the stand-in answers with the bag and a text naming the
 * recipes learnt or recorded.
 */
public class RecipeTest {
    @Test
    public void learnAndRecordARecipe() throws Throwable {
        GameHarness.run(RecipeTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("rae", "Rae");
        DataScreen bag = BagUseTest.openBag();
        // Cell 24 of bag 50 holds the recipe.
        final Item2 recipe = GameState2.getInstance().findItem((byte) 50, 24, false);
        assertTrue(recipe.isRecipe());
        // Menu option 0 is 使用 (sub 151) and option 1 is 记录 (sub 150).
        BagTest.choose(bag, 24, 0);
        GameHarness.waitForServer("<- 1009 {H 151, I " + recipe.getId() + "}");
        BagUseTest.waitForLine("已学会图谱：青铜剑图谱");
        // Learning uses one of the stack and leaves 1, so the stack held 2.
        assertEquals(1, GameState.findCard(recipe.getId()).getCount());

        // Back to the bag before opening the menu again.
        BagUseTest.backTo(DataScreen.class);
        BagTest.choose(bag, 24, 1);
        GameHarness.waitForServer("<- 1009 {H 150, I " + recipe.getId() + "}");
        BagUseTest.waitForLine("已记录图谱：青铜剑图谱");
        GameHarness.waitFor("the recipe used up", new GameHarness.Condition() {
            public boolean holds() {
                // Recording uses the last one, so the item leaves the bag entirely.
                return GameState.findCard(recipe.getId()) == null;
            }
        });
    }
}
