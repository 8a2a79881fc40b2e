package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 喂食 in the horse window (401): the fodder picked in the item window (93) is used on the horse
 * shown (1009 sub 4 {I item, I horse}); its affection and satiety grow (1131 sub 6) and one
 * fodder is used up.
 */
public class HorseFeedTest {
    @Test
    public void fodderFeedsTheHorse() throws Throwable {
        GameHarness.run(HorseFeedTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("hof", "Hof");
        final HorseScreen screen = HorseTest.openHorses();
        // Looked up before feeding for its id; the count is read again afterwards.
        final Item2 fodder = GameState2.getInstance().findItem((byte) 50, 20, false);
        // 401005 is 喂食; the item window picks the fodder.
        GameHarness.activate(401005);
        GameHarness.waitForTop(ItemActionWindow.class);
        GameHarness.choose(93005, 0);
        // currentHorse[0] holds the shown horse's id.
        GameHarness.waitForServer("<- 1009 {H 4, I " + fodder.getId() + ", I " + screen.currentHorse[0].getCount() + "}");
        final ListView rows = (ListView) screen.getWidget(401065);
        GameHarness.waitFor("the horse fed", new GameHarness.Condition() {
            public boolean holds() {
                // Two fodder are left after one is used.
                return "95".equals(rows.getCell(3).getText()) && GameState2.getInstance().findItem((byte) 50, 20, false).getCount() == 2;
            }
        });
        // Cells 2 and 3 of the rows show the two grown values.
        assertEquals("55", rows.getCell(2).getText());
    }
}
