/*
 * Base for screen elements loaded from layout data: each widget keeps a position, size, style
 * flags and state bits, and reports visibility and activation changes to an optional listener. A
 * second, saved rectangle acts as the visible viewport; when the content height exceeds a positive
 * saved height, paintScrollBar draws a bar to its right and records the areas above and below the
 * thumb, which containsPoint and hitScrollArea then use. scroll shifts top against scrollOffset
 * and resetScroll returns to the saved top.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Widget -- UI layout element with bounds, type, and rendering dispatch
public abstract class Widget {
    public int index;
    /**
     * labelId, hintId, valueId and unitId hold -1 for none; load sets each to its thousand block
     * plus a byte.
     */
    public int labelId = -1;
    public int hintId = -1;
    public int valueId = -1;
    public int unitId = -1;
    /**
     * Bit 0x40000 decides the on/off colour chosen in updateFlags.
     */
    public int flags;
    public Font font = Config.font;
    public short left;   // X position
    public short top;  // Y position
    public int width;
    public int height;
    public int color;
    /**
     * Distance scrolled so far; scroll adds to it while moving top the other way, and
     * paintScrollBar maps it to the thumb position.
     */
    protected int scrollOffset;

    /**
     * Area of the bar above the thumb, then (alt) below it; both are set only by paintScrollBar
     * and read by hitScrollArea, so they stay zero until the first paint.
     */
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    private int altLeft;
    private int altTop;
    private int altRight;
    private int altBottom;
    /**
     * Bit 1 is visibility (read by isEnabled), bit 2 highlight, bit 4 selectable.
     */
    byte stateBits;
    public UiListener listener;
    protected short savedLeft;  // saved X position
    protected short savedTop;
    protected int savedWidth;   // saved width
    protected int savedHeight;

    public Widget(int width, int height) {
        this.width = width;
        this.height = height;
        // Starts visible and selectable; no listener is set yet, so setVisible sends no event
        // here.
        this.setVisible(true);
        this.setSelectable(true);
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getLeft() {
        return this.left;
    }

    public int getTop() {
        return this.top;
    }

    public int getX() {
        return this.left;
    }

    public int getY() {
        return this.top;
    }

    public int getCenterX() {
        return this.left + this.width / 2;
    }

    public int getCenterY() {
        return this.top + this.height / 2;
    }

    public int getRight() {
        return this.left + this.width;
    }

    public int getBottom() {
        return this.top + this.height;
    }

    public int getBottomEdge() {
        return this.top + this.height;
    }

    public int getSavedBottom() {
        return this.savedTop + this.savedHeight;
    }

    public int getSavedTop() {
        return this.savedTop;
    }

    public boolean hasSavedTop() {
        return this.savedTop > 0;
    }

    public boolean containsPoint(int px, int py) {
        short x1 = this.left;
        int x2 = this.left + this.width;
        short y1 = this.top;
        int y2 = this.top + this.height;

        // When scrolling, the hit area reaches across the scroll bar sprite's width and spans the
        // viewport vertically instead of the full content; edges count as inside.
        if (this.height > this.savedHeight && this.savedHeight > 0) {
            Sprite btn = ImageLoader.getImage(5580000);
            x2 = this.left + this.width + btn.getWidth();
            y1 = savedTop;
            y2 = savedTop + savedHeight;
        }

        if (px < x1 || px > x2 || py < y1 || py > y2) {
            return false;
        }

        return true;
    }

    // Returns 4 for the scroll bar area above the thumb, 5 for the area below it, else -1
    public int hitScrollArea(int px, int py) {
        if (this.height > this.savedHeight && this.savedHeight > 0) {
            if (StringUtil.isInRect(px, py, this.clipLeft, this.clipRight, this.clipTop, this.clipBottom)) {
                return 4;
            }
            if (StringUtil.isInRect(px, py, this.altLeft, this.altRight, this.altTop, this.altBottom)) {
                return 5;
            }
        }
        return -1;
    }

    public abstract byte getType();

    public void setSize(int width, int height) {
        // Zero means keep the current value, so setSize cannot make a dimension zero; setWidth and
        // setHeight can.
        if (width != 0) {
            this.width = width;
        }
        if (height != 0) {
            this.height = height;
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public void setFlag(int flag, boolean b) {
        if (b) {
            this.flags |= flag;
        }
        else {
            this.flags &= ~flag;
        }
    }

    public void setLeft(int x) {
        this.left = (short) x;
    }

    public void setTop(int y) {
        this.top = (short) y;
    }

    public void setPosition(int x, int y) {
        // As with setSize, a zero coordinate keeps the old one.
        if (x != 0) {
            this.left = (short) x;
        }
        if (y != 0) {
            this.top = (short) y;
        }
    }

    public void saveBounds() {
        this.savedLeft = this.left;
        this.savedTop = this.top;
        this.savedWidth = this.width;
        this.savedHeight = this.height;
    }

    public void setSavedBounds(int left, int top, int w, int h) {
        // -1 means copy the current value for that part.
        if (left != -1) {
            this.savedLeft = (short) left;
        }
        else {
            this.savedLeft = this.left;
        }
        if (top != -1) {
            this.savedTop = (short) top;
        }
        else {
            this.savedTop = this.top;
        }
        if (w != -1) {
            this.savedWidth = w;
        }
        else {
            this.savedWidth = this.width;
        }
        if (h != -1) {
            this.savedHeight = h;
        }
        else {
            this.savedHeight = this.height;
        }
    }

    protected void scroll(int amount) {
        this.scrollOffset += amount;
        // Content moves up as the offset grows; resetScroll undoes any run of scroll calls by
        // restoring savedTop and zeroing the offset.
        this.top -= amount;
    }

    public void resetScroll() {
        this.scrollOffset = 0;
        this.top = savedTop;
    }

    public void paint(Graphics graphics) {
        this.paintScrollBar(graphics);
    }

    public void paintScrollBar(Graphics graphics) {
        // Nothing is drawn unless the content is taller than a positive viewport height.
        if (this.height <= this.savedHeight || this.savedHeight <= 0) {
            return;
        }
        int trackLength = this.savedHeight - 10;
        // Example: savedHeight 100, height 200, scrollOffset 50 give trackLength 90, thumbLength
        // 100*90/200 = 45 and top 50*90/200 = 22 by integer division; top is then clamped so the
        // thumb stays within the track.
        int thumbLength = this.savedHeight * trackLength / this.height;
        int top = this.scrollOffset * trackLength / this.height;
        if (thumbLength + top > trackLength) {
            top = trackLength - thumbLength;
        }
        if (top < 0) {
            top = 0;
        }

        Sprite trackSprite;
        Sprite trackEndSprite;
        Sprite thumbSprite;
        Sprite thumbEndSprite;
        trackSprite = ImageLoader.getImage(5580000);
        trackEndSprite = ImageLoader.getImage(5610000);
        thumbSprite = ImageLoader.getImage(5590000);
        thumbEndSprite = ImageLoader.getImage(5600000);

        ImageLoader.drawBanner(graphics, trackSprite, trackEndSprite, this.savedLeft + this.width, this.savedTop,
                trackLength);

        ImageLoader.drawBanner(graphics, thumbSprite, thumbEndSprite, this.savedLeft + this.width + 1,
                this.savedTop + trackSprite.getHeight() + top, thumbLength - thumbSprite.getHeight() * 2);

        // With the example numbers the area above the thumb runs from savedTop to savedTop + 22
        // and the area below from savedTop + 67 to savedTop + 100, both as wide as the track
        // sprite.
        this.setClipRect(this.savedLeft + this.width, this.savedTop,
                this.savedLeft + this.width + trackSprite.getWidth(), this.savedTop + top);
        this.setAltClipRect(this.savedLeft + this.width, this.savedTop + top + thumbLength,
                this.savedLeft + this.width + trackSprite.getWidth(), this.savedTop + this.savedHeight);
    }

    public void setClipRect(int left, int top, int right, int bottom) {
        this.clipLeft = left;
        this.clipTop = top;
        this.clipRight = right;
        this.clipBottom = bottom;

    }

    public void setAltClipRect(int left, int top, int right, int bottom) {
        this.altLeft = left;
        this.altTop = top;
        this.altRight = right;
        this.altBottom = bottom;

    }

    public void layout(int left, int top, int w, int h) {
        // Base implementation does nothing
    }

    public boolean isEnabled() {
        return (this.stateBits & 1) != 0;
    }

    public void setVisible(boolean enabled) {
        if (enabled) {
            this.stateBits |= 1;
        }
        else {
            this.stateBits &= ~1;
        }
        if (null != this.listener) {
            // Listener event 4 signals a visibility change; it fires on every call, even if the
            // bit did not change.
            this.listener.onEvent(4, this);
        }
    }

    public boolean isSelectable() {
        return (this.stateBits & 4) != 0;
    }

    public void setSelectable(boolean selectable) {
        if (selectable) {
            this.stateBits |= 0x4;
        }
        else {
            // 0xFFFFFFFB is ~4, clearing only the selectable bit.
            this.stateBits &= 0xFFFFFFFB;
        }
    }

    public void setHighlighted(boolean b) {
        if (b) {
            this.stateBits |= 0x2;

            // Highlighting also sets flag 0x40000, and clearing the highlight leaves that flag
            // set.
            this.flags |= 0x40000;

        }
        else {
            this.stateBits &= 0xFFFFFFFD;
        }

    }

    public boolean isHighlighted() {
        if ((this.stateBits & 0x2) != 0) {
            return true;
        }

        return false;
    }

    public void setListener(UiListener uiListener) {
        this.listener = uiListener;
    }

    public boolean onActivate(int key) {

        if (null != this.listener) {
            // Listener event 2 signals activation; the key is ignored and true is always returned.
            this.listener.onEvent(2, this);
        }
        return true;
    }

    public boolean handleEvent(int key) {
        return false;
    }

    public void load(int id, DataReader reader) {

        // The id is cut to its last eight digits and link ids are built from its thousand block:
        // id 111009 gives base 111000, so a label byte 3 yields labelId 111003, while a byte of -1
        // leaves the link at -1. Reads must follow the data order: four link bytes, x, y, width
        // and height as shorts, then an options byte.
        final int localId = id % 100000000;
        int base = localId / 1000 * 1000;
        final byte labelByte = reader.readByte();
        if (labelByte != -1) {
            this.labelId = base + labelByte;
        }
        final byte hintByte = reader.readByte();
        if (hintByte != -1) {
            this.hintId = base + hintByte;
        }
        final byte valueByte = reader.readByte();
        if (valueByte != -1) {
            this.valueId = base + valueByte;
        }
        final byte unitByte = reader.readByte();
        if (unitByte != -1) {
            this.unitId = base + unitByte;
        }

        final short x = reader.readShort();
        final short y = reader.readShort();
        final short w = reader.readShort();
        final short h = reader.readShort();

        final byte options = reader.readByte();
        this.index = localId;

        this.setPosition(x, y);

        this.setSize(w, h);

        // Options bit 8 clear hides the widget; bit 4 sets flag 0x40000, which updateFlags also
        // sets when any link id exists.
        if ((options & 0x8) == 0x0) {
            this.setVisible(false);
        }

        if ((options & 0x4) != 0x0) {
            this.setFlag(262144, true);
        }
        else {
            this.setFlag(262144, false);
        }
        this.updateFlags();
    }

    private void updateFlags() {
        // Any link id forces flag 0x40000, so such widgets always get Config.colorOn; the rest get
        // Config.colorOff.
        if ((this.labelId != -1) || (this.hintId != -1) || (this.valueId != -1) || (this.unitId != -1)) {
            this.setFlag(262144, true);
        }
        if (this.hasFlag(262144)) {
            this.color = Config.colorOn;
        }
        else {
            this.color = Config.colorOff;
        }
    }

    public void setText(String text) {
    }

    public String getText() {
        return "";
    }

    public static boolean isOffScreen(int top, int height) {
        // True when the span starts below y = 320 or ends above y = 0; a span touching either edge
        // counts as on screen.
        if (top > 320) {
            return true;
        }
        if (top + height < 0) {
            return true;
        }
        return false;
    }

}
