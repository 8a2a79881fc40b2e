package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Picture popup (window 219). Its tag is the key of the image it shows; the image is drawn in the
 * middle of the screen over the windows below, and any key or touch closes it.
 */
public class ImagePopup extends WidgetScreen {
    Sprite image;

    public void setTag(int id) {
        super.setTag(id);
        this.image = ImageLoader.getImage(id);
    }

    /**
     * Called once per tick; (0,0,-1,-1) means no input, anything else closes the popup.
     */
    public void layout(int type, int keyCode, int u, int v) {
        if (type != 0 || keyCode != 0 || u != -1 || v != -1) {
            closeScreen();
        }
    }

    public void paint(Graphics g) {
        if (this.image != null) {
            this.image.draw(g, 240 - this.image.getWidth() >> 1, 320 - this.image.getHeight() >> 1);
        }
    }
}
