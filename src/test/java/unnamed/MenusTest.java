package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The scene's dials reach their windows: the player dial's 18 opens the character window (32) on
 * its info page, 21 -> 1 -> 1 the relations window (55), and the system dial's 26 the system menu
 * (122) on its options page (23).
 */
public class MenusTest {
    @Test
    public void dialsOpenCharacterRelationsAndSystemMenu() throws Throwable {
        GameHarness.run(MenusTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("mia", "Mia");

        // Dial 6, entry 2 is the player dial's 18. The character window's info page (8000) has the
        // name in cell 1.
        GameHarness.dial(6, new int[]{2});
        WidgetScreen character = GameHarness.waitForTop(ToolbarScreen.class);
        ListView info = (ListView) ((WidgetScreen) character.getWidget(8000)).getWidget(8001);
        assertEquals("Mia", info.getCell(1).getText());
        GameHarness.press(0);
        GameHarness.waitForTop(GameScene.class);

        // 5, 1, 0 is the path 21 -> 1 -> 1 to the relations window.
        GameHarness.dial(6, new int[]{5, 1, 0});
        WidgetScreen relations = GameHarness.waitForTop(PlayerMenuPanel.class);
        assertTrue(relations.getWidget(55006).isEnabled());
        GameHarness.press(0);
        GameHarness.waitForTop(GameScene.class);

        // Dial 0, entry 4 is the system dial's 26. Its options page (23000) lists 16 rows.
        GameHarness.dial(0, new int[]{4});
        WidgetScreen system = GameHarness.waitForTop(ListPanel.class);
        WidgetScreen options = (WidgetScreen) system.getWidget(23000);
        assertTrue(options.isEnabled());
        assertEquals(16, ((ListView) options.getWidget(23003)).getCellCount());
    }
}
