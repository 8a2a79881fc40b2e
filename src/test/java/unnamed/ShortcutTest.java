package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Shortcut keys: on the system menu's shortcut page (120 in 122) 设置 on the 画质 row and the 5
 * key bind it (1523); the stand-in keeps the binding and answers the bindings, which fill
 * GameState2.shortcutMap, and the 5 key in the scene then cycles the display mode.
 */
public class ShortcutTest {
    @Test
    public void bindKeyFiveToDisplayModeAndPressIt() throws Throwable {
        GameHarness.run(ShortcutTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("sam", "Sam");
        final GameState2 state = GameState2.getInstance();
        GameHarness.waitFor("the bindings of a new role", new GameHarness.Condition() {
            public boolean holds() {
                // A new role already has key 2 bound to entry 1; waiting on it makes sure the
                // bindings have arrived.
                return new Integer(1).equals(state.shortcutMap.get(new Byte((byte) 2)));
            }
        });

        bindFive(7, "画质");
        int mode = GameScene.displayMode;
        // press(14) is the 5 key.
        GameHarness.press(14);
        // The display mode cycles through four values and wraps from 3 to 0.
        assertEquals((mode + 1) % 4, GameScene.displayMode);
    }

    /** From the scene: on the shortcut page of the system menu, binds the key 5 to the menu entry of
     *  that row (its name), then goes back to the scene. */
    static void bindFive(final int row, String name) throws Exception {
        final GameState2 state = GameState2.getInstance();
        GameHarness.dial(0, new int[]{4});
        WidgetScreen system = GameHarness.waitForTop(ListPanel.class);
        // Right moves to the shortcut page.
        GameHarness.press(3);
        MenuScreen page = (MenuScreen) system.getWidget(120000);
        assertTrue(page.isEnabled());
        ListView rows = (ListView) page.getWidget(120002);
        // Three cells per row: the name at 3 * row and the key at 3 * row + 2; for row 7, cells 21
        // and 23.
        assertEquals(name, rows.getCell(3 * row).getText());

        // down into the list, on the key column of row 0, then down to the row
        for (int i = 0; i <= row; ++i) {
            // row + 1 downs: one into the list, then one for each row.
            GameHarness.press(5);
        }
        // For row 7 this is index 23.
        assertEquals(3 * row + 2, rows.getSelectedIndex());
        GameHarness.press(6);
        WidgetScreen popup = GameHarness.waitForTop(WidgetScreen.class);
        ((ItemGrid) popup.getWidget(28001)).setSelectedIndex(0);
        // Cell 0 of the popup is 设置.
        GameHarness.press(6);
        GameHarness.waitFor("a key to bind", new GameHarness.Condition() {
            public boolean holds() {
                // After 设置 the menu returns to the top and waits for the key to bind.
                return GameHarness.top() instanceof ListPanel;
            }
        });
        GameHarness.press(14);
        // Sub 2 binds a menu entry: key 5 to the row.
        GameHarness.waitForServer("<- 1523 {B 2, B 5, I " + row + "}");
        GameHarness.waitFor("key 5 bound to " + name, new GameHarness.Condition() {
            public boolean holds() {
                return new Integer(row).equals(state.shortcutMap.get(new Byte((byte) 5)));
            }
        });
        // The key cell now reads 5键.
        assertEquals("5键", rows.getCell(3 * row + 2).getText());

        GameHarness.press(0);
        GameHarness.waitForTop(GameScene.class);
    }
}
