package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Feeding a pet (1009 sub 109): the bag's 喂食 on a piece of equipment opens the pet list (47)
 * in feed mode; the pet picked there eats it: the item leaves the bag and the pet's lifespan grows.
 */
public class PetFeedTest {
    @Test
    public void aPetEatsSpareEquipmentFromTheBag() throws Throwable {
        GameHarness.run(PetFeedTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("fee", "Fee");
        // Kept before feeding: the cell is empty afterwards, and its id is still needed for the
        // message check.
        final Item2 food = GameState2.getInstance().findItem((byte) 50, 4, false);
        assertEquals("旧皮甲", food.getName());
        GameHarness.press(1);
        GameHarness.waitForTop(DigitPicker.class);
        GameHarness.press(6);
        DataScreen window = (DataScreen) GameHarness.waitForTop(DataScreen.class);
        GameHarness.press(5);
        // cell 4: the spare equipment, menu 装备 喂食 查看 移动 丢弃
        BagTest.choose(window, 4, 1);
        final FeedPanel list = (FeedPanel) GameHarness.waitForTop(FeedPanel.class);
        GameHarness.activate(47003);
        GameHarness.waitFor("the pet fed", new GameHarness.Condition() {
            public boolean holds() {
                // The first unit's property 56 reaching 110 marks the feed.
                return ((Overlay) GameState.units.elementAt(0)).getIntProperty((byte) 56) == 110;
            }
        });
        // The pet fed is the first unit, and its flags are sent with the item's id.
        GameHarness.waitForServer("<- 1009 {H 109, I " + food.getId() + ", I " + ((Overlay) GameState.units.elementAt(0)).getFlags() + "}");
        // The eaten item no longer fills cell 4.
        assertNull(GameState2.getInstance().findItem((byte) 50, 4, false));
    }
}
