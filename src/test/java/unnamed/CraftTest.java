package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Crafting (page 204 of window 32): the 制造 tab asks for the crafts (1103 sub 5), the first one
 * shows its details (sub 6), and its 武器鉴定 opens the identification window (11), asking for
 * what to identify (1050 sub 85).
 */
public class CraftTest {
    @Test
    public void craftListOpensIdentification() throws Throwable {
        GameHarness.run(CraftTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("cole", "Cole");
        GameHarness.dial(6, new int[]{2});
        WidgetScreen character = GameHarness.waitForTop(ToolbarScreen.class);
        GameHarness.activate(32001);
        GameHarness.press(3);
        final CraftListScreen craft = (CraftListScreen) character.getWidget(204000);
        assertTrue(craft.isEnabled());

        // Focus is set directly on the page and then its tab row, so the two right presses that
        // follow land on the 制造 tab.
        character.setFocus(204000);
        craft.setFocus(204001);
        GameHarness.press(3);
        GameHarness.press(3);
        GameHarness.waitForServer("<- 1103 {B 5}");
        GameHarness.waitFor("the crafts", new GameHarness.Condition() {
            public boolean holds() {
                return craft.craftItems.size() == 6;
            }
        });
        // Moving focus into the list is what requests the selected first craft's details, 30001.
        craft.setFocus(204002);
        GameHarness.waitForServer("<- 1103 {B 6, I 30001}");
        GameHarness.waitFor("the first craft's details", new GameHarness.Condition() {
            public boolean holds() {
                return craft.selected != null && craft.selected.getNote() != null;
            }
        });
        assertEquals("武器鉴定", craft.selected.getName());

        // FIRE opens the craft's popup menu (28001 grid); entry 0 is the identification action.
        GameHarness.press(6);
        WidgetScreen popup = GameHarness.waitForTop(WidgetScreen.class);
        ((ItemGrid) popup.getWidget(28001)).setSelectedIndex(0);
        GameHarness.press(6);
        GameHarness.waitForTop(CraftPanel.class);
        GameHarness.waitForServer("<- 1050 {B 85, I 30001}");
    }
}
