package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The bag page's 扩充 (201007, 1009 sub 65): the stand-in adds a row of 6 cells for 500 silver,
 * which the page's grid shows; the next row costs 1000, more than the 500 left, and
 * is refused with a text. The grid keeps to its box of four rows and scrolls with the selection.
 */
public class BagGrowTest {
    @Test
    public void enlargeTheBag() throws Throwable {
        GameHarness.run(BagGrowTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("bob", "Bob");
        final DataScreen bag = BagUseTest.openBag();
        // The bag starts at 36 cells, six rows of 6; the added row must show in the capacity, in
        // the 500 left and in the grid's 42 cells.
        assertEquals(36, GameState2.getInstance().getCapacity(50));
        bag.listPanel.setFocus(201007);
        GameHarness.press(6);
        GameHarness.waitFor("42 cells for 500 silver", new GameHarness.Condition() {
            public boolean holds() {
                return GameState2.getInstance().getCapacity(50) == 42 && player.getIntProperty((byte) 56) == 500
                        && ((ListView) bag.listPanel.getWidget(201002)).getCellCount() == 42;
            }
        });
        BagUseTest.waitForLine("背包扩充到42格，花费500两");

        BagUseTest.backTo(DataScreen.class);
        // The refusal goes through the same path: focus back on 201007 and press 6, as for the
        // first row.
        bag.listPanel.setFocus(201007);
        GameHarness.press(6);
        BagUseTest.waitForLine("银两不足，扩充背包需要1000两");
        // A refused enlargement changes nothing: still 42 cells and the same 500.
        assertEquals(42, GameState2.getInstance().getCapacity(50));
        assertEquals(500, player.getIntProperty((byte) 56));

        BagUseTest.backTo(DataScreen.class);
        ListView grid = (ListView) bag.listPanel.getWidget(201002);
        bag.listPanel.setFocus(201002);
        grid.setSelectedIndex(0);
        // Six presses move the selection from cell 0 to 36, one row of 6 each, into the last of 7
        // rows; the grid must have scrolled so that row sits at its saved bottom.
        for (int row = 1; row < 7; ++row) {
            GameHarness.press(5);
        }
        assertEquals(36, grid.getSelectedIndex());
        assertEquals(grid.getSavedBottom(), grid.getRowY(36, false) + 36);
        // Six presses back up must scroll the grid back so row 0 is at its saved top.
        for (int row = 1; row < 7; ++row) {
            GameHarness.press(4);
        }
        assertEquals(grid.getSavedTop(), grid.getRowY(0, false));
    }
}
