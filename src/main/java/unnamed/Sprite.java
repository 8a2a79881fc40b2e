package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with the drawing helpers the screens use. The transform arguments are the
 * javax.microedition.lcdui.game.Sprite transform codes (0 none, 1 vertical flip, 2 mirror,
 * 3 rotate 180, 4 to 7 the quarter turns), which Graphics.drawRegion takes.
 */
public class Sprite
{
    /** A cached Sprite that has not been used for this long (ms) reports itself expired. */
    static final long EXPIRY_TIME = 60000L;

    /** The key it was loaded under (ImageLoader), 0 for images built at run time. */
    public int id;
    private Image image;
    /** The PNG bytes it was built from, null when it was built from an Image or a name. */
    private byte[] data;
    private long lastUsed;

    public Sprite(Image image)
    {
        this.image = image;
        this.lastUsed = System.currentTimeMillis();
    }

    /**
     * Builds the image from the first len bytes of a PNG file.
     */
    public Sprite(byte[] png, int len)
    {
        this.image = Image.createImage(png, 0, len);
        this.data = png;
        this.lastUsed = System.currentTimeMillis();
    }

    /**
     * Loads the image resource of the given name.
     */
    public Sprite(String name) throws java.io.IOException
    {
        this.image = Image.createImage(name);
        this.lastUsed = System.currentTimeMillis();
    }

    public Image getImage()
    {
        // getImage and the drawing methods refresh lastUsed; getWidth, getHeight and getData do
        // not.
        this.lastUsed = System.currentTimeMillis();
        return this.image;
    }

    public byte[] getData()
    {
        return this.data;
    }

    public int getWidth()
    {
        return this.image.getWidth();
    }

    public int getHeight()
    {
        return this.image.getHeight();
    }

    public boolean isExpired()
    {
        // Expired after more than 60 s since the last getImage or draw.
        return System.currentTimeMillis() - this.lastUsed > EXPIRY_TIME;
    }

    public void draw(Graphics g, int x, int y)
    {
        this.drawRegion(g, x, y, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the whole image with a transform, its top-left corner at x, y.
     */
    public void drawFrame(Graphics g, int x, int y, int transform)
    {
        this.drawRegion(g, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the whole image with a transform at x, y, placed by the anchor.
     */
    public void drawRegion(Graphics g, int x, int y, int transform, int anchor)
    {
        this.drawRegion(g, 0, 0, this.image.getWidth(), this.image.getHeight(), transform, x, y, anchor);
    }

    /**
     * Draws a region of the image, as Graphics.drawRegion does.
     */
    public void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        this.lastUsed = System.currentTimeMillis();
        drawRegion(g, this.image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Repeats the strip of columns srcX to srcX + srcWidth of the image, with a transform, from
     * x, y over length pixels: along y when the transform turns the strip a quarter, else along
     * x. The last copy is cut at the end of the length.
     */
    public void drawRegion(Graphics g, int x, int y, int length, int transform, int srcX, int srcWidth)
    {
        // A srcWidth of 0 would never advance pos.
        if (length <= 0 || srcWidth <= 0)
        {
            return;
        }

        int height = this.image.getHeight();
        // Transforms 4 to 7 turn the strip a quarter, so its columns run down the screen and the
        // copies step along y.
        boolean vertical = transform >= 4;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (vertical)
        {
            // When turned, the strip is height pixels wide on screen. clipRect only narrows the
            // caller's clip.
            g.clipRect(x, y, height, length);
        }
        else
        {
            g.clipRect(x, y, length, height);
        }

        // For example, length 50 with srcWidth 16 draws copies at 0, 16, 32 and 48; the clip cuts
        // the last to 2 pixels.
        for (int pos = 0; pos < length; pos += srcWidth)
        {
            if (vertical)
            {
                this.drawRegion(g, srcX, 0, srcWidth, height, transform, x, y + pos, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                this.drawRegion(g, srcX, 0, srcWidth, height, transform, x + pos, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Puts back the caller's clip, which clipRect narrowed.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Repeats the whole image with a transform from x, y over length pixels (see the 7-argument
     * drawRegion).
     */
    public void drawSpan(Graphics g, int x, int y, int length, int transform)
    {
        this.drawRegion(g, x, y, length, transform, 0, this.image.getWidth());
    }

    /**
     * Repeats the image with a transform downwards from x, y over length pixels; the last copy is
     * cut at the end of the length.
     */
    public void drawTiled(Graphics g, int x, int y, int length, byte transform)
    {
        int width = this.image.getWidth();
        int height = this.image.getHeight();

        // A quarter turn swaps the drawn width and height, and copies step by the drawn height.
        if (transform >= 4)
        {
            width = this.image.getHeight();
            height = this.image.getWidth();
        }

        // A height of 0 would never advance pos.
        if (length <= 0 || height <= 0)
        {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Clip width is the drawn width; the last copy is cut at y + length.
        g.clipRect(x, y, width, length);

        for (int pos = 0; pos < length; pos += height)
        {
            this.drawFrame(g, x, y + pos, transform);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
