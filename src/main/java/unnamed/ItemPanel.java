/*
 * Holds a capped list of word-wrapped RichText rows, stacks them under an optional centred title
 * when painted, and turns keys into either a row-and-link selection or line scrolling. Strings
 * enter through addItem or insertItemFirst, which wrap them to the widget width, and then
 * trimItems cuts the list to maxItems and sums the row heights into height. The DataReader
 * constructor can split a template on "_" into parts, and appendPart then fills those parts in
 * order through partIndex. updateFlags empties the rows and resets the part cursor, so
 * replaceWithText and setText each start from a blank panel.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemPanel extends Widget {
	/**
	 * Rows as RichText, oldest first: addItem appends at the end and trimItems removes from the
	 * front.
	 */
	private Vector items = new Vector(1);
	/**
	 * Upper bound on the row count; the DataReader constructor sets it to 1000.
	 */
	private int maxItems;
	/**
	 * Template prefixes, each already carrying "*6"; appendPart uses them one by one, and while
	 * this is null, values are added bare.
	 */
	String[] parts;
	/**
	 * Index of the next unused entry of parts; because it is a byte, setPartIndex keeps only the
	 * low 8 bits of its argument.
	 */
	byte partIndex;
	String title;
	/**
	 * Row index for line-selection mode; getY matches it against row group ids, not positions.
	 */
	private int selectedIndex;

	public ItemPanel(int x, int y, int maxItems) {
		super(x, y);
		this.maxItems = maxItems;
	}

	public ItemPanel(int positionFlag, DataReader item)
			throws UnsupportedEncodingException {
		super(0, 0);
		this.maxItems = 1000;
		// load reads from the same reader first, so the template string must follow whatever load
		// consumes.
		load(positionFlag, item);
		String text = item.readString();
		// A missing or empty template, or the literal text "null", leaves parts null.
		if ((null != text) && text.length() > 0 && (!text.equals("null"))) {
			this.parts = StringUtil.split(text, "_");
			for (int i = 0; i < this.parts.length; i++) {
				// Each part is shown at once as its own row; for example, "A_B" gives parts
				// {"*6A", "*6B"} and two rows.
				String s = new StringBuffer().append("*").append("6")
						.append(this.parts[i]).toString();

				this.parts[i] = s;
				addItem(this.parts[i]);
			}
		}
	}

	public void setPartIndex(int index) {
		partIndex = (byte) index;
	}

	public void appendPart(String value, byte colorIndex) {
		String text = value;
		if (parts != null) {
			// Once every part is used, values are added unchanged; for example, with parts
			// {"*6Lv"}, appendPart("5", 3) adds "*6Lv*35", and the next call adds its value bare.
			if (partIndex < parts.length) {
				text = new StringBuffer().append("*")
						.append(Integer.toString(colorIndex)).toString();

				text = new StringBuffer().append(this.parts[this.partIndex])
						.append(text).append(value).toString();

				++this.partIndex;
			}
		}
		addItem(text);
	}

	public void appendNumber(int value, byte colorIndex) {
		appendPart(Integer.toString(value), colorIndex);
	}

	public void appendText(String text) {
		appendPart(text, Config.TEXT_KIND);
	}

	public void appendNumberText(int value) {
		appendPart(Integer.toString(value), Config.TEXT_KIND);
	}

	public void replaceWithText(String value) {
		// updateFlags sets partIndex back to 0, so the value always fills the first template part.
		updateFlags();
		appendPart(value, Config.TEXT_KIND);
	}

	public void setText(String text) {
		updateFlags();
		setText2(text);
	}

	public byte getType() {
		return 11;
	}

	public void resetScroll() {
		super.resetScroll();
	}

	/**
	 * Clears rows, the part cursor and height; parts and selectedIndex are kept.
	 */
	public void updateFlags() {
		this.items.removeAllElements();
		this.partIndex = 0;
		this.height = 0;
	}

	/**
	 * Rows for an item that a slot holds: its name, then its level.
	 */
	public void addItemInfo(Item2 item) {
		StringBuffer text = StringUtil.append((StringBuffer)null, "*9名称：");
		StringUtil.append(text, item.getName());
		addItem(text.toString());
		text = StringUtil.append((StringBuffer)null, "*9等级：");
		StringUtil.append(text, item.getLevel());
		addItem(text.toString());
	}

	public void addItem(String text) {
		// The text area is 8 pixels narrower when flag bit 2 is set; that is the same flag paint
		// uses to draw a frame. If the width is zero or less, the text is dropped.
		int k = this.width;
		if ((this.flags & 2) != 0) {
			k -= 8;
		}
		if (k > 0) {
			RichText item = RichText.create(text, k, false, false);
			this.items.addElement(item);
			trimItems();
		}
	}

	public void insertItemFirst(String text) {
		int pos = this.width;
		if ((this.flags & 2) != 0) {
			pos -= 8;
		}
		if (pos > 0) {
			// Unlike addItem, these rows get this panel as listener and a group id equal to their
			// position. Overflow here is cut from the end, which keeps the newest row at the top,
			// and all ids are renumbered after each insert.
			RichText item = RichText.create(text, pos, true, true);
			item.setListener(this);
			this.items.insertElementAt(item, 0);
			while (this.items.size() > this.maxItems)
				this.items.removeElementAt(this.items.size() - 1);
			for (int i = 0; i < this.items.size(); ++i) {
				RichText item1 = (RichText) this.items.elementAt(i);
				item1.setGroupId(i);
			}
			trimItems();
		}
	}

	/**
	 * Returns 0 when there are no rows; otherwise returns the largest computeWidth over all rows.
	 */
	public int maxItemWidth() {
		int pos = 0;
		if (this.items.size() <= 0) {
			return pos;
		}
		RichText item = (RichText) this.items.elementAt(0);

		for (int k = 0; k < this.items.size(); ++k) {
			if (item.computeWidth() < ((RichText) this.items.elementAt(k))
					.computeWidth()) {
				item = (RichText) this.items.elementAt(k);
			}
		}
		return item.computeWidth();
	}

	private void updateTotalHeight() {
		this.height = 0;
		for (int i = 0; i < this.items.size(); ++i) {
			RichText item = (RichText) this.items.elementAt(i);
			this.height += item.getContentHeight();
		}
	}

	public int getX() {
		return this.left;
	}

	/**
	 * Returns -1 when no row's group id equals selectedIndex.
	 */
	public int getY() {
		int i = 0;
		while (i < this.items.size()) {
			RichText item = (RichText) this.items.elementAt(i);

			if (item.getGroupId() == this.selectedIndex) {
				return item.findFocusY();
			}
			++i;
		}
		return -1;
	}

	/**
	 * Returns true only when the selection, the link focus or the scroll position changed, and
	 * false at a boundary or when the list is empty. In selection mode (onCreate), keyCodes[4] and
	 * keyCodes[5] step selectedIndex and scroll only if content extends past the viewport held in
	 * savedTop/savedHeight. Otherwise they scroll by one line height, clamped to the viewport
	 * edge.
	 */
	public boolean handleEvent(int keyCode) {
		int pos = 0;
		RichText item = null;
		if (this.items.size() <= 0) {
			return false;
		}
		if (keyCode == Config.keyCodes[4]) {
			if (onCreate()) {
				if (this.selectedIndex > 0) {
					--this.selectedIndex;
					item = (RichText) this.items.elementAt(this.selectedIndex);

					if (this.top < this.savedTop) {
						if (this.selectedIndex == 0) {
							// On the first row, the scroll is exactly the amount needed to bring
							// top back to savedTop.
							pos = this.savedTop - this.top;
						} else if (item.findFocusY() < this.savedTop) {
							pos = item.getContentHeight();
						}
						scroll(-pos);
					}
					return true;
				}
			} else if (this.top < this.savedTop) {
				pos = RichText.getLineHeight();

				// Clamps the step to the overshoot; for example, with savedTop 40, top 30 and line
				// height 14, pos is 10 instead of 14.
				if (this.top + pos > this.savedTop) {
					pos = this.savedTop - this.top;
				}
				scroll(-pos);
				return true;
			}
		} else if (keyCode == Config.keyCodes[5]) {
			if (onCreate()) {
				if (this.selectedIndex < this.items.size() - 1) {
					++this.selectedIndex;
					item = (RichText) this.items.elementAt(this.selectedIndex);

					if (this.top + this.height > this.savedTop + this.savedHeight) {
						if (this.selectedIndex == this.items.size() - 1) {
							// On the last row, the scroll is exactly the amount by which the
							// content bottom passes the viewport bottom.
							pos = this.top + this.height
									- (this.savedTop + this.savedHeight);
						} else if (item.getFocusBottom() >= this.savedTop
								+ this.savedHeight) {
							pos = item.getContentHeight();
						}
						scroll(pos);
					}
					return true;
				}
			} else if (this.top + this.height > this.savedTop + this.savedHeight) {
				pos = RichText.getLineHeight();

				if (this.top + this.height - pos < this.savedTop
						+ this.savedHeight) {
					pos = this.top + this.height
							- (this.savedTop + this.savedHeight);
				}
				scroll(pos);
				return true;
			}
		} else if (keyCode == Config.keyCodes[2]) {
			// selectedIndex is not range-checked here and must be a valid row index; these keys
			// move link focus within 0 to getLinkCount()-1.
			item = (RichText) this.items.elementAt(this.selectedIndex);

			if (item.getFocusId() > 0) {
				item.setFocusId(item.getFocusId() - 1);
				return true;
			}
		} else if (keyCode == Config.keyCodes[3]) {
			item = (RichText) this.items.elementAt(this.selectedIndex);

			if (item.getFocusId() < item.getLinkCount() - 1) {
				item.setFocusId(item.getFocusId() + 1);
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	public void handlePointer(int x, int y) {
		// A coordinate of -1 means there is no point; the first row that reports a hit ends the
		// search.
		if ((x == -1) || (y == -1)) {
			return;
		}
		for (int i = 0; i < this.items.size(); ++i) {
			RichText item = (RichText) this.items.elementAt(i);
			if (item.handlePointer(x, y)) {
				break;
			}
		}
	}

	public void layout(int catIndex, int keyCode, int pos, int subcatIndex) {
		// Only keyCodes[6] and keyCodes[1] are forwarded, as event 2, to the listener.
		if ((((keyCode == Config.keyCodes[6]) || (keyCode == Config.keyCodes[1])))
				&& (this.listener != null))
			this.listener.onEvent(2, this);
	}

	public void paint(Graphics g) {
		super.paint(g);
		int k = this.left;

		int pos = this.top;

		if (isOffScreen(pos, this.height))
			return;
		// Clipping to the saved rectangle applies only when it has a height; resetClip at the end
		// undoes it.
		if (this.savedHeight > 0) {
			g.setClip(this.savedLeft, this.savedTop, this.savedWidth,
					this.savedHeight);
		}
		if (isHighlighted()) {
			StringUtil.drawBox(g, this.savedLeft, this.savedTop,
					this.savedWidth, this.savedHeight - 1, 0,
					Config.highlightColor, Config.shadowColor);
		}
		if (hasFlag(2)) {
			if (hasSavedTop())
				StringUtil.drawBox(g, this.savedLeft, this.savedTop,
						this.savedWidth, this.savedHeight - 1, 0,
						Config.highlightColor, Config.shadowColor);
			else {
				StringUtil.drawBox(g, this.left, this.top, this.width,
						this.height - 1, 0, Config.highlightColor,
						Config.shadowColor);
			}
		}

		if (null != this.title) {
			int l = Config.font.stringWidth(this.title);

			// The title is centred in width, and rows start one line height plus 3 pixels below
			// it.
			int pos1 = this.left + (width - l) / 2;
			StringUtil.drawText(g, this.title, pos1, pos, Config.TEXT_ANCHOR);
			pos += RichText.getLineHeight();
			pos += 3;
		}
		for (int i = 0; i < this.items.size(); ++i) {
			RichText item = (RichText) this.items.elementAt(i);
			// drawContent returns the next row's y, which chains the rows downward with a 2-pixel
			// left inset.
			pos = item.drawContent(g, k + 2, pos, this.width, 0, isHighlighted());
		}

		StringUtil.resetClip(g);
	}

	public void setText2(String text) {
		if ((text == null) || (0 == text.length())) {
			return;
		}
		// 95 is the code of '_'; text without it becomes a single row, otherwise each piece
		// becomes its own row.
		if (-1 == text.indexOf(95)) {
			addItem(text);

			return;
		}

		String[] parts = StringUtil.split(text, "_");

		for (int i = 0; i < parts.length; i++)
			addItem(parts[i]);
	}

	public int getItemCount() {
		return this.items.size();
	}

	public int getMaxItems() {
		return this.maxItems;
	}

	public void setMaxItems(int maxItems) {
		// Lowering the cap drops the oldest rows at once.
		this.maxItems = maxItems;
		trimItems();
	}

	public void removeItem(int index) {
		// An index at or past the end is ignored.
		if (index < this.items.size()) {
			this.items.removeElementAt(index);
			updateTotalHeight();
		}
	}

	public void trimItems() {
		if (this.items.size() > this.maxItems) {
			while (this.items.size() - this.maxItems > 0)
				this.items.removeElementAt(0);
		}
		updateTotalHeight();
	}

	public void scrollBy(int value) {
		int z = 0;
		RichText lastItem = null;

		// Removes rows from the front until the total line-break count is at most value. For
		// example, with value 5 and row counts 3 and 4 (total 7), the first row goes, z becomes 4,
		// and that row is put back with trimLines(1).
		while ((z = totalLength()) > value) {
			lastItem = (RichText) this.items.elementAt(0);
			this.items.removeElementAt(0);
		}

		if ((value > z) && (lastItem != null)) {
			lastItem.trimLines(value - z);
			this.items.insertElementAt(lastItem, 0);
		}

		updateTotalHeight();
	}

	public int totalLength() {
		int pos = 0;
		for (int k = 0; k < this.items.size(); ++k) {
			pos += ((RichText) this.items.elementAt(k)).countLineBreaks();
		}
		return pos;
	}

	// Listeners of these types move a line selection instead of scrolling by pixels.
	private boolean onCreate() {
		if ((this.listener instanceof ChatPanel)
				|| (this.listener instanceof FriendScreen2)
				|| (this.listener instanceof TradeScreen))
			return true;
		return false;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}
}
