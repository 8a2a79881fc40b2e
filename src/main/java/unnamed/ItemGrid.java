/*
 * Displays a list of string items as a grid of columns and rows, keeps a flat selectedIndex, and
 * moves it with keys, touches or a direct index, scrolling inside a saved clip area. Selection
 * changes are reported to the listener as event 1 and confirmations as event 2, and childWidgets
 * are shown or hidden so that only the one at the selected index is visible. The constructor reads
 * the cell size and an optional item string from a DataReader; setItems then sets columns, visible
 * rows and row count from the widget and cell sizes, and the navigation methods depend on those
 * values. paint uses flag 16 for a row of tabs, flag 8 for a cell grid with icons and a selection
 * marker, and flag 4 for one box per row.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemGrid extends Widget {
    /**
     * Flat row-major index: with 3 columns, index 4 is row 1, column 1.
     */
    public int selectedIndex;
    private int selectedRow;
    /**
     * First row in view; cellY subtracts it so rows above it are drawn above top.
     */
    private int topRow;
    private int itemCount;
    /**
     * Number of rows, rounded up by setItemCount: 7 items in 3 columns give 3 rows.
     */
    private int rowCount;

    public int cellWidth;
    public int cellHeight;

    private int columns;
    private int visibleRows;

    private Vector items;
    /**
     * Chooses the transform for the flag-4 boxes in paint: 0 when set, 2 otherwise.
     */
    private boolean alignRight;
    private int iconWidth;

    /**
     * recomputeWidth only ever raises this, so it keeps the widest label measured so far.
     */
    private int maxLabelWidth; // 最宽标签的宽度
    /**
     * Icons indexed by row in flag-8 painting; populateIcons fills one per item, up to nine.
     */
    private IconRef[] rowIcons;

    private IconRef indicator;

    /**
     * Created on the first confirm and run for 250; while it is not expired, flag-4 boxes use
     * style 2.
     */
    public CountdownTimer hintTimer = null;
    IconRef selectionMarker;
    String[] splitItems;
    /**
     * Parallel to the items: updateFlags leaves only the entry at selectedIndex visible.
     */
    Widget[] childWidgets;


    /**
     * Reads a string, a byte count n, then n unsigned bytes, of which the first two are the cell
     * width and height, so n must be at least 2.
     */
    public ItemGrid(int items_res, DataReader reader) throws UnsupportedEncodingException {
        super(10, 10);
        this.cellWidth = 20;
        this.cellHeight = 20;
        this.columns = 1;
        this.visibleRows = 1;
        this.items = null;
        this.indicator = new IconRef(5621818, 2);

        this.maxLabelWidth = 0;
        this.selectionMarker = new IconRef(5621818, 2);
        load(items_res, reader);
        String tempstr = reader.readString();
        byte temp_byte = reader.readByte();
        int[] array=new int[temp_byte];
        for (int i = 0; i < temp_byte; i++)
            array[i] = StringUtil.unsignedByte(reader.readByte());
        // rebuild creates the item vector, which getHeight and setItems need before any items
        // exist.
        rebuild();
        setCellSize(array[0], array[1]);
        // An empty string or the text "null" leaves the grid empty; otherwise the items are split
        // on underscores, so "A_B_C" gives three items.
        if (tempstr.length() > 0 && tempstr.compareTo("null") != 0) {
            splitItems = unnamed.StringUtil.split(tempstr, "_");
            setItems(splitItems);
        }
    }


    public void setChildWidgets(Widget[] widgets) {
        this.childWidgets = widgets;
        updateFlags();
    }

    /**
     * 根据选择相对应widget以及其绑定widget是否激活
     */
    public void updateFlags() {
        if (null == this.childWidgets) {
            return;
        }
        // Null entries are skipped; if selectedIndex is outside the array, every child is hidden.
        for (int i = 0; i < this.childWidgets.length; i++) {
            if (null == this.childWidgets[i]) {
                continue;
            }
            if (i == this.selectedIndex) {
                this.childWidgets[i].setVisible(true);
            } else {
                this.childWidgets[i].setVisible(false);
            }
        }
    }

    /**
     * Draws a left cap just outside x, a beam stretched over width, and the same cap with
     * transform 2 at the right edge, all one pixel below y.
     */
    public void drawCaption(Graphics g, int x, int y, int width, int height, byte style) {
        IconRef iconcaseleft = new IconRef(5541620, style);
        IconRef iconsmallbeam = new IconRef(5550520, style);
        int tempx = x - iconcaseleft.getWidth();
        int tempy = y + 1;
        iconcaseleft.drawTinted(g, tempx, tempy, 0);
        iconsmallbeam.drawFrame(x, tempy, width, 0, g);
        iconcaseleft.drawTinted(g, x + width, tempy, 2);
    }

    /**
     * Same layout as drawCaption but with larger pieces, no vertical offset and fixed style 0.
     */
    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        IconRef iconcaseleft = new IconRef(5520000, 0);
        IconRef iconbigbeam = new IconRef(5530000, 0);
        iconcaseleft.drawTinted(g, x - iconcaseleft.getWidth(), y, 0);
        iconbigbeam.drawFrame(x, y, width, 0, g);
        iconcaseleft.drawTinted(g, x + width, y, 2);
    }

    public byte getType() {
        return 4;
    }

    public int getHeight() {
        // Rows needed to hold every item, times cell height: 7 items in 3 columns give 3 rows, so
        // 60 pixels with 20-pixel cells.
        if (this.items.size() % this.columns == 0) {
            return this.items.size() / this.columns * this.cellHeight;
        } else {
            return (this.items.size() / this.columns + 1) * this.cellHeight;
        }
    }

    private void recomputeWidth() {
        if (this.items == null) {
            return;
        }
        int count = this.items.size();
        int maxW = 0;
        for (int i = 0; i < count; i++) {
            int w = Config.font.stringWidth((String) this.items.elementAt(i));
            // Each label is widened by the first row icon, since icons sit before the text.
            if (this.rowIcons != null && this.rowIcons.length > 0) {
                w += this.rowIcons[0].getWidth();
            }
            if (w > this.maxLabelWidth) {
                this.maxLabelWidth = w;
            }
        }
        // In the tab style, every cell is as wide as the widest label and the widget grows to fit
        // all items side by side.
        if (hasFlag(16)) {
            this.cellWidth = this.maxLabelWidth;
            this.setWidth(this.cellWidth * count);
        }
    }

    public void setItems(Object[] itemsArray) {
        if (itemsArray == null) {
            return;
        }
        // With flag 0x400, the widget is resized to the new item count before the items are
        // replaced.
        if ((this.flags & 0x400) != 0) {
            this.adjustScroll(itemsArray.length);
        }
        this.items.removeAllElements();
        for (int i = 0; i < itemsArray.length; i++) {
            this.items.addElement(itemsArray[i]);
        }
        // rebuild runs first because, in the tab style, it can change cellWidth and width, which
        // the column count is derived from.
        this.rebuild();
        // Example: width 100 with 30-pixel cells gives 3 columns; a zero result is raised to 1 so
        // later divisions by columns stay valid.
        this.columns = this.width / this.cellWidth;
        this.visibleRows = this.height / this.cellHeight;
        if (this.columns == 0) {
            this.columns = 1;
        }
        if (this.visibleRows == 0) {
            this.visibleRows = 1;
        }
        // Needs the new column count, so it comes last.
        this.setItemCount(this.items.size());
    }

    public void rebuild() {
        if (this.items == null) {
            this.items = new Vector();
        }
        if (this.rowIcons != null) {
            if (this.rowIcons[0] != null) {
                this.iconWidth = this.rowIcons[0].getWidth();
            }
        }

        recomputeWidth();

    }

    public void setMirrored(boolean mirrored) {
        alignRight = mirrored;
    }

    public void setHighlighted(boolean highlighted) {
        super.setHighlighted(highlighted);
    }

    public void resetPosition() {
        selectedRow = topRow = selectedIndex = 0;
        // Scrolls back by the whole current offset.
        scroll(-scrollOffset);
    }

    public int getX() {
        return this.cellX(this.selectedIndex);
    }

    public int getY() {
        return this.cellY(this.selectedIndex);
    }

    public int getCenterX() {
        return getX() + this.cellWidth / 2;
    }

    public int getCenterY() {
        return getY() + this.cellHeight / 2;
    }

    public int getRight() {
        return this.getX() + this.cellWidth;
    }

    public int getBottom() {
        return this.getY() + this.cellHeight;
    }

    int cellX(int index) {
        // Column is index modulo columns: with 3 columns and 20-pixel cells, index 7 is 20 pixels
        // right of left.
        return this.left + index % this.columns * this.cellWidth;
    }

    int cellY(int index) {
        // Row is index divided by columns, less topRow: index 7 with 3 columns and topRow 1 is one
        // cell below top.
        return this.top + index / this.columns * this.cellHeight - this.topRow * this.cellHeight;
    }


    public boolean handleEvent(int event) {
        boolean consumed = false;
        if (event == Config.keyCodes[2]) {
            // The left and right keys move only within the current row, so they do nothing at the
            // first or last column.
            if (this.selectedIndex % this.columns > 0) {
                consumed = this.moveUp();
            }
        } else if (event == Config.keyCodes[3]) {
            if (this.selectedIndex % this.columns < this.columns - 1) {
                consumed = this.moveDown();
            }
        } else if (event == Config.keyCodes[4]) {
            if (this.selectedRow > 0) {
                consumed = this.pageUp();
            }
        } else if (event == Config.keyCodes[5] && this.selectedRow + 1 < this.rowCount
                && this.selectedIndex + this.columns < this.itemCount) {
            consumed = this.pageDown();
        }
        if (consumed && this.listener != null) {
            updateFlags();
            this.listener.onEvent(1, this);
        }
        return consumed;
    }

    public void layout(int pressedKey, int releasedKey, int pointX, int pointY) {
        boolean changedSelection = false;
        if (pressedKey != 0 && selectedIndex != -1) {
            if (pressedKey == Config.keyCodes[5]) {
                changedSelection = pageDown();
            }else if (pressedKey == Config.keyCodes[4]) {
                changedSelection = pageUp();
            }else if (pressedKey == Config.keyCodes[2] && (this.flags & 0x20000) == 0) {
                changedSelection = this.moveUp();
            } else if (pressedKey == Config.keyCodes[3] && (this.flags & 0x20000) == 0) {
                changedSelection = this.moveDown();
            }
            if (changedSelection && this.listener != null) {
                updateFlags();
                this.listener.onEvent(1, this);
            }
        }
        // Confirm keys act on release and send event 2 even if the selection did not change.
        if ((releasedKey == Config.keyCodes[6] || releasedKey == Config.keyCodes[1])
                && this.listener != null) {
            this.listener.onEvent(2, this);
            updateFlags();
            if (null == this.hintTimer) {
                this.hintTimer = new CountdownTimer();
            }
            this.hintTimer.setDuration(250);
        }
    }


    public boolean selectAt(int x, int y) {
        if (x == -1 || y == -1) {
            return false;
        }
        // Only rows in view are tested, and never beyond the last item.
        int itemEnd = (this.topRow + this.visibleRows) * this.columns;
        for (int i = this.topRow * this.columns; i < itemEnd && i < this.itemCount; i++) {
            int itemX = this.cellX(i);
            int itemY = this.cellY(i);
            if (StringUtil.isInRect(x, y, itemX, itemX + this.cellWidth, itemY, itemY + this.cellHeight)) {
                // A hit always returns true, but event 1 is sent only when the widget is
                // highlighted and the index actually changed; topRow is left as it is.
                final boolean changed = (this.isHighlighted() && this.selectedIndex != i);
                this.selectedIndex = i;
                this.selectedRow = this.selectedIndex / this.columns;
                if (changed && this.listener != null) {
                    this.listener.onEvent(1, this);
                }
                return true;
            }
        }
        return false;
    }

    private boolean moveUp() {
        --this.selectedIndex;
        // Integer division truncates toward zero, so index -1 gives row 0 here before the wrap
        // below corrects it.
        this.selectedRow = this.selectedIndex / this.columns;
        if (this.selectedIndex < 0) {
            this.selectedIndex = this.itemCount - 1;
            this.selectedRow = this.selectedIndex / this.columns;
            // After wrapping to the last item, content taller than the clip area is scrolled by
            // the overflow so the end is visible.
            if (this.height > this.savedHeight && savedHeight > 0) {
                this.scroll(this.height - savedHeight);
            }
        }
        // Scrolls up one cell when the new cell starts above the clip area.
        if (cellY(this.selectedIndex) < this.savedTop) {
            this.scroll(-this.cellHeight);
        }
        return true;
    }

    private boolean moveDown() {
        ++selectedIndex;
        selectedRow = selectedIndex / columns;
        // This scroll check runs before the wrap below, and the wrap then scrolls back by the full
        // offset.
        if (cellY(selectedIndex) >= savedTop + savedHeight && savedHeight > 0) {
            scroll(cellHeight);
        }
        if (selectedIndex >= this.itemCount) {
            this.selectedIndex = 0;
            this.selectedRow = 0;
            this.selectedRow = this.selectedIndex / this.columns;
            scroll(-this.scrollOffset);
        }
        return true;
    }

    private boolean pageDown() {
        // Flag 64 stops at the last row; returning false means no change is reported.
        if (this.selectedRow == this.rowCount - 1 && this.hasFlag(64)) {
            return false;
        }
        this.selectedRow++;
        if (this.selectedRow >= this.rowCount) {
            this.resetPosition();
            return true;
        }
        // On the last item the row counter still advances but the index stays put.
        if (this.selectedIndex < this.itemCount - 1) {
            this.selectedIndex += this.columns;
            if (this.selectedIndex >= this.itemCount) {
                // Falling past the end moves to the next index instead: with 5 items in 3 columns,
                // index 2 plus 3 is 5, so it becomes 3.
                this.selectedIndex = this.selectedIndex - this.columns + 1;
            }
            if (cellY(selectedIndex) >= savedTop + savedHeight && savedHeight > 0) {
                scroll(cellHeight);
            }
        }
        return true;
    }

    private boolean pageUp() {
        // Flag 64 stops at the first row instead of wrapping to the last item.
        if (this.selectedRow == 0 && this.hasFlag(64)) {
            return false;
        }
        --this.selectedRow;
        if (this.selectedRow < 0) {
            // Wrapping to the last item goes through selectIndex, which also places topRow so the
            // last rows are in view.
            this.selectIndex(this.itemCount - 1);
            this.selectedRow = this.selectedIndex / this.columns;
            if (savedHeight > 0) {
                scroll(this.height - this.savedHeight);
            }
            return true;
        }
        this.selectedIndex -= this.columns;
        if (this.selectedIndex < 0) {
            // Clamped to the first item, for the case where a row holds fewer items than the one
            // before it.
            this.selectedIndex = 0;
        }
        if (cellY(selectedIndex) < savedTop) {
            scroll(-cellHeight);
        }
        return true;
    }

    public void setItemCount(int count) {
        this.itemCount = count;
        // With zero columns, rowCount keeps its old value rather than dividing by zero.
        if (this.columns == 0) {
            return;
        }
        this.rowCount = this.itemCount / this.columns;
        if (this.itemCount % this.columns != 0) {
            ++this.rowCount;
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        g.setFont(this.font);
        if (Widget.isOffScreen(this.top, this.height)) {
            return;
        }
        // Drawing is clipped to the saved area only when one has been recorded.
        if (this.savedHeight > 0) {
            g.setClip(this.savedLeft, this.savedTop, this.savedWidth, this.savedHeight);
        }
        final short x = this.left;
        final short y = this.top;
        if( this.items.size()<=0){
            return ;
        }
        int tempcel = 0;
        if (this.hasFlag(16)) {
            tempcel=0;
            this.drawFrame(g, this.left, this.top, this.width, this.height);
            // Tabs before the selection are drawn left to right and those after it from the last
            // column back, so the selected tab, drawn last in style 1, is on top of its
            // neighbours.
            for (int i = 0; i < this.selectedIndex; i++) {
                this.drawCaption(g, x + i * this.cellWidth, y + 1, this.cellWidth, this.cellHeight, (byte) 0);
                StringUtil.drawText(g, (String) this.items.elementAt(i),
                        x + i * this.cellWidth, y + 4, this.font, GameText.colorValues[0], GameText.colorValues[1]);
            }
            for (int i = this.columns - 1; i > selectedIndex; i--) {
                this.drawCaption(g, x + i * this.cellWidth, y + 1, this.cellWidth, this.cellHeight, (byte) 0);
                StringUtil.drawText(g, (String) this.items.elementAt(i),
                        x + i * this.cellWidth, y + 4, this.font, GameText.colorValues[0], GameText.colorValues[1]);
            }
            this.drawCaption(g, x + this.selectedIndex * this.cellWidth, y + 1, this.cellWidth, this.cellHeight,
                    (byte) 1);
            tempcel = 0;
            if (this.isHighlighted()) {
                tempcel = GameText.colorValues[6];
            } else {
                tempcel = GameText.colorValues[0];
            }
            StringUtil.drawText(g, (String) this.items.elementAt(this.selectedIndex),
                    x + this.selectedIndex * this.cellWidth, y + 4, this.font, tempcel, GameText.colorValues[1]);
        }
        if (this.hasFlag(8)) {
            // Every cell in view reads its label from items, so items must hold at least
            // visibleRows times columns entries.
            for (int tempi = 0; tempi < this.visibleRows; ++tempi) {
                for (int tempj = 0; tempj < this.columns; ++tempj) {
                    if (tempi * this.columns + tempj == this.selectedIndex) {
                        if (this.isHighlighted()) {
                            StringUtil.fillCell(g, x + tempj * this.cellWidth, y + tempi * this.cellHeight,
                                    this.maxLabelWidth, this.cellHeight, (byte) 1);
                        }else {
                            StringUtil.fillCell(g, x + tempj * this.cellWidth, y + tempi * this.cellHeight,
                                    this.maxLabelWidth, this.cellHeight, (byte) 0);
                        }
                    }else {
                        StringUtil.fillCell(g, x + tempj * this.cellWidth, y + tempi * this.cellHeight,
                                this.maxLabelWidth, this.cellHeight, (byte) 0);
                    }
                    // Text starts 9 pixels into the cell, plus the width of that row's icon when
                    // there is one.
                    tempcel = 9;
                    if (rowIcons != null && rowIcons[tempi] != null) {
                        int iconTop = (cellHeight - rowIcons[tempi].getHeight()) / 2;
                        rowIcons[tempi].drawTinted(g, x + tempcel + tempj * this.cellWidth, y + iconTop + tempi
                                * this.cellHeight, 0);
                        tempcel += rowIcons[tempi].getWidth();
                    }
                    StringUtil.drawText(g, (String) this.items.elementAt(tempi * this.columns + tempj), x + tempcel
                            + tempj * this.cellWidth, y + 2 + tempi * this.cellHeight, this.font,
                            GameText.colorValues[6], GameText.colorValues[1]);
                }
            }
            // The marker is drawn in a second pass so that no cell drawn afterwards covers it.
            for (int tempi = 0; tempi < this.visibleRows; ++tempi) {
                for (int tempj = 0; tempj < this.columns; ++tempj) {
                    if (this.isHighlighted() && tempi * this.columns + tempj == this.selectedIndex) {
                        selectionMarker.draw(g, x + tempj * this.cellWidth + this.maxLabelWidth / 2, y
                                + tempi * this.cellHeight + this.cellHeight / 2);
                    }
                }
            }
        }
        if (this.hasFlag(4)) {
            // One box per row in view; style 1 marks the selected row while highlighted, and a
            // running hintTimer replaces either style with 2.
            for (int tempi = 0; tempi < this.visibleRows; ++tempi) {
                IconRef box = new IconRef(5731012, 0);
                if (tempi == this.selectedIndex && this.isHighlighted()) {
                    box = new IconRef(5731012, 1);
                }
                if (null != hintTimer && !hintTimer.isExpired()) {
                    box = new IconRef(5731012, 2);
                }
                if (alignRight) {
                    box.drawTinted(g, x, y + tempi * this.cellHeight, 0);
                } else {
                    box.drawTinted(g, x, y + tempi * this.cellHeight, 2);
                }
            }
        }
        StringUtil.resetClip(g);
    }

    public void setItem(String item, int index) {
        this.items.setElementAt(item, index);
    }

    public String getSelectedItem(int index) {
        return (String) this.items.elementAt(this.selectedIndex);
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public boolean onActivate(int index) {
        // The incoming value is offset by 28, so 30 selects item 2.
        index -= 28;
        // Compared before selectIndex changes the index, to choose event 1 for a new selection and
        // event 2 for the same one.
        final boolean changed = this.selectedIndex != index;
        if (this.selectIndex(index)) {
            this.updateFlags();
            if (null != this.listener) {
                if (changed) {
                    this.listener.onEvent(1, this);
                } else {
                    this.listener.onEvent(2, this);
                }
            }
        }
        // Always false, even when the selection changed.
        return false;
    }

    public boolean selectIndex(int index) {
        if (index >= 0 && index < this.itemCount) {
            this.selectedIndex = index;
            // The selected row becomes the top row, then is clamped so the view stays full: with 6
            // rows and 4 visible, row 5 gives topRow 2.
            this.selectedRow = this.topRow = this.selectedIndex / this.columns;
            // With fewer rows than fit, the view starts at row 0.
            if (this.rowCount < this.visibleRows) {
                this.topRow = 0;
            } else if (this.topRow > this.rowCount - this.visibleRows) {
                this.topRow = this.rowCount - this.visibleRows;
            }
            return true;
        }
        return false;
    }

    private void adjustScroll(final int count) {
        // Height is 12 plus one cell per item, so 4 items with 20-pixel cells give 92, and the
        // widget is moved up so its bottom sits Config.MARGIN above y 320.
        this.setSize(0, 12 + (count * this.cellHeight));
        this.setPosition(this.left, 320 - this.height - Config.MARGIN);
    }

    public void setCellSize(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    public String[] getItems() {
        final String[] tempItems = new String[this.items.size()];
        // An empty list returns null rather than an empty array.
        if (this.items.size() == 0) {
            return null;
        }
        this.items.copyInto(tempItems);
        return tempItems;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public void rescale() {
        // Widget size is scaled by font height over the old cell height, which must be read before
        // setCellSize replaces it: font height 15 with 20-pixel cells turns width 100 into 75.
        this.setSize(this.width * Config.font.getHeight() / this.cellHeight, this.height * Config.font.getHeight()
                / this.cellHeight);
        // Cell height becomes the font height and cell width scales by the same ratio, so 40
        // becomes 30.
        this.setCellSize(this.cellWidth * Config.font.getHeight() / this.cellHeight, Config.font.getHeight());
    }

    public int getItemCount() {
        return itemCount;
    }

    public void populateIcons() {
        final byte[] styles = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        final int itemCount=this.getItemCount();
        // More than nine items clears the icons, since there is one style per item.
        if (itemCount > styles.length) {
            this.rowIcons = null;
            return;
        }
        final IconRef[] icons = new IconRef[itemCount];
        for (int i = 0; i < itemCount; i++) {
            icons[i] = new IconRef(5720611, styles[i]);
        }
        this.setRowIcons(icons);
        // Labels are measured again so that the icon width is included.
        this.recomputeWidth();
    }

    public void setRowIcons(IconRef[] iconRefs) {
        // Widths are not measured again here; populateIcons calls recomputeWidth afterwards.
        this.rowIcons = iconRefs;
    }
}
