/*
 * Plays a timed intro on a 240 by 320 screen. Three copies of a background image start one
 * image-size apart along a diagonal and step toward the centre, with the image re-tinted each
 * frame. A second image is then revealed from left to right with a widening clip. Each layout call
 * advances one step, and once the reveal covers the full width the screen closes and opens widget
 * 216.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollIntro extends WidgetScreen {
    Sprite background;
    LinkedCell topLeft;
    LinkedCell leftCorner;
    LinkedCell rightCorner;
    final int columns = 5;
    final int stepX;
    int frameCounter;
    Sprite scrollImage;
    final int rowCount = 20;
    final int stepY;
    int scrollOffset2;
    final String siteLabel = "wap.game.example";
    final int maxTicks = 10;
    int tickCount;

    public ScrollIntro() {
        frameCounter = 1;
        background = ImageLoader.getImage(6010000);
        // Step sizes split the images evenly. A background 50 pixels high moves 10 pixels per
        // tick, and a scroll image 200 pixels wide is revealed in 20 steps of 10.
        stepX = background.getHeight() / 5;
        scrollImage = ImageLoader.getImage(6020000);
        this.stepY = scrollImage.getWidth() / 20;

        // topLeft centres the background. The other two copies start one width across and one
        // height away on opposite sides of it.
        topLeft = new LinkedCell(centerX(background.getWidth()), centerY(background.getHeight()));
        leftCorner = new LinkedCell(topLeft.x + background.getWidth(), topLeft.y - background.getHeight());
        rightCorner = new LinkedCell(topLeft.x - background.getWidth(), topLeft.y + background.getHeight());
    }

    public void layout(int x, int y, int w, int h) {
        tickCount = tickCount + 1;
        // Once tickCount passes 10, any call whose arguments are not (0, 0, -1, -1) ends the intro
        // early.
        if (x != 0 || y != 0 || w != -1 || h != -1) {
            if (tickCount > 10) {
                closeScreen();
                UiManager.getInstance().openWidget(216);
            }
        }

        // The corners close in by stepX on each axis per tick until rightCorner passes topLeft.x.
        // Only after that does the reveal width grow.
        if (rightCorner.x < topLeft.x) {
            background = new Sprite(StringUtil.tintImage(background.getImage(), 0, 0, frameCounter++, -1));
            leftCorner.x = leftCorner.x - stepX;
            leftCorner.y = leftCorner.y + stepX;
            rightCorner.x = rightCorner.x + stepX;
            rightCorner.y = rightCorner.y - stepX;
        } else if (scrollOffset2 < scrollImage.getWidth()) {
            scrollOffset2 = scrollOffset2 + stepY;
        } else {
            closeScreen();
            UiManager.getInstance().openWidget(216);
        }
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        background.draw(g, topLeft.x, topLeft.y);
        background.draw(g, leftCorner.x, leftCorner.y);
        background.draw(g, rightCorner.x, rightCorner.y);
        g.setClip(centerX(scrollImage.getWidth()), 0, scrollOffset2, 320);
        // The shift binds looser than the subtraction, so the x coordinate is (240 - width) / 2.
        // The y coordinate places the image just below the centred background.
        scrollImage.draw(g, 240 - scrollImage.getWidth() >> 1, 320 + background.getHeight() >> 1);
        g.setColor(16777215);
        g.drawString("wap.game.example", centerX(Config.font.stringWidth("wap.game.example")), (320 + background.getHeight() >> 1) + scrollImage.getHeight(), 0);
    }

    private int centerX(int width) {
        return 240 - width >> 1;
    }

    private int centerY(int height) {
        return 320 - height >> 1;
    }
}
