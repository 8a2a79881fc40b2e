package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Character window, page 设置 (16): its rows are drawn; Right and fire on a row pick 关 and start
 * editing, 确定 keeps it;
 * a change not confirmed is rolled back by back (which puts the rows on 开, as ToolbarScreen
 * does) and leaves the window open; the next back closes it.
 */
public class SettingsPageTest {
    @Test
    public void changeConfirmAndRollBack() throws Throwable {
        GameHarness.run(SettingsPageTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("sal", "Sal");
        GameHarness.dial(6, new int[]{2});
        WidgetScreen character = GameHarness.waitForTop(ToolbarScreen.class);
        // down to the page tabs, right three times to 设置, down into its rows
        GameHarness.press(5);
        for (int i = 0; i < 3; ++i) {
            GameHarness.press(3);
        }
        GameHarness.press(5);
        SlotPanel settings = (SlotPanel) character.getWidget(16000);
        // Going down into the page puts the focus on the first row, 16001.
        assertEquals(16001, settings.getFocusId());
        // the row draws its choices
        ItemGrid row = settings.gridA.grid;
        // Paints the row into a screen-sized 240x320 image and then counts the pixels in the row's
        // bounds.
        Image shot = Image.createImage(240, 320);
        row.paint(shot.getGraphics());
        int[] pixels = new int[row.width * row.height];
        shot.getRGB(pixels, 0, row.width, row.left, row.top, row.width, row.height);
        int drawn = 0;
        for (int i = 0; i < pixels.length; ++i) {
            // A new mutable image is all white, so any other pixel was drawn by the row.
            drawn += pixels[i] == 0xffffffff ? 0 : 1;
        }
        assertTrue(drawn > 0);
        GameHarness.press(3);
        GameHarness.press(6);
        // Right picks 关 (1), and fire starts editing (tag 1).
        assertEquals(1, settings.gridA.grid.getSelectedIndex());
        assertEquals(1, settings.getTag());
        // Fire on 确定 (16004) ends editing and records the choice in confirmed.
        settings.setFocus(16004);
        GameHarness.press(6);
        assertEquals(0, settings.getTag());
        assertEquals(1, settings.gridA.confirmed);

        settings.setFocus(16002);
        // The same change on the second row, this time left unconfirmed.
        GameHarness.press(3);
        GameHarness.press(6);
        assertEquals(1, settings.getTag());
        GameHarness.press(0);
        // Back rolls the unconfirmed row to 开 (0) and ends editing, but leaves the window open.
        assertEquals(0, settings.gridB.grid.getSelectedIndex());
        assertEquals(0, settings.getTag());
        assertSame(character, GameHarness.top());
        // The second back closes the window.
        GameHarness.press(0);
        GameHarness.waitForTop(GameScene.class);
    }
}
