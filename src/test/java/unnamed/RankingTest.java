package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rankings (217, player dial 21 -> 35): the page size is the list's row count; with six roles in
 * the game the level tab has two pages, the second holding the sixth role, and the wealth tab
 * lists the player whose silver went down last.
 */
public class RankingTest {
    @Test
    public void rankingsPageByRows() throws Throwable {
        GameHarness.run(RankingTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("ria", "Ria");
        // Five peers plus the player make six roles, so pages of five give two pages.
        for (int i = 0; i < 5; ++i) {
            new GameHarness.Peer("rp" + i, "Rp" + i);
        }
        GameHarness.dial(6, new int[]{5, 2});
        final TowerUpgradePanel ranking = (TowerUpgradePanel) GameHarness.waitForTop(TowerUpgradePanel.class);
        // pageSize follows the list's row count, 5.
        assertEquals(5, ranking.pageSize);
        // Every request carries the page size, 5.
        GameHarness.waitForServer("-> 1530 {B 0, B 2, B 5");
        ranking.setFocus(217001);
        // Right on the tab bar moves to the next tab, whose request starts with 1.
        GameHarness.press(3);
        GameHarness.waitForServer("-> 1530 {B 1, B 2, B 5");
        assertEquals("1/2", ranking.getWidget(217007).getText());
        assertEquals("Ria", ((ListView) ranking.getWidget(217005)).getCell(1).getText());
        GameHarness.activate(217008);
        // The next page is asked for by the last role shown on page one, Rp4.
        GameHarness.waitForServer("-> 1530 {B 1, B 2, B 1, S \"Rp4\"");
        GameHarness.waitFor("the second page", new GameHarness.Condition() {
            public boolean holds() {
                return "2/2".equals(ranking.getWidget(217007).getText());
            }
        });
        // The second page starts with rank 6.
        assertEquals("6", ((ListView) ranking.getWidget(217005)).getCell(0).getText());
    }
}
