package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The character window (32) opened from the player dial: its info page (8) shows the player's
 * level and life, the skill tree that opening it asks for (1103 sub 3) reaches its crafting page
 * (204) through the window, and the money page (49) lists silver, stored and reserve money.
 */
public class CharacterTest {
    @Test
    public void characterWindowShowsThePlayersValues() throws Throwable {
        GameHarness.run(CharacterTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("cara", "Cara");
        GameHarness.dial(6, new int[]{2});
        WidgetScreen character = GameHarness.waitForTop(ToolbarScreen.class);
        ListView info = (ListView) ((WidgetScreen) character.getWidget(8000)).getWidget(8001);
        // Cell 3 holds the level, 1 for a new role; cell 9 the life, 100/100.
        assertEquals("1", info.getCell(3).getText());
        assertEquals("100/100", info.getCell(9).getText());

        final CraftListScreen craft = (CraftListScreen) character.getWidget(204000);
        // The skill tree arrives by request after the window opens, so the crafting page fills
        // later and is waited for.
        GameHarness.waitFor("the skill tree on the crafting page", new GameHarness.Condition() {
            public boolean holds() {
                return craft.mainItems.size() == 2;
            }
        });

        // down to the page tabs, right twice to the money page
        GameHarness.press(5);
        GameHarness.press(3);
        GameHarness.press(3);
        WidgetScreen money = (WidgetScreen) character.getWidget(49000);
        assertTrue(money.isEnabled());
        // Three lines: silver, stored and reserve money.
        assertEquals(3, ((ItemPanel) money.getWidget(49001)).getItemCount());
    }
}
