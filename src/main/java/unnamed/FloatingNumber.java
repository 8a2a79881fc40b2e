/*
 * Draws an integer as a row of cells cut from a shared image strip, and animates itself as a short
 * rise-and-fall popup. setValue builds the text and its pixel width. paint aligns that width
 * inside the widget bounds and hands each character to drawChar, which clips one strip cell per
 * glyph through drawDigit. The static palette must exist before initMetrics reads it, so the
 * constructor calls updateFlags first. onCreate is polled repeatedly to move the number and
 * reports when the animation has finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FloatingNumber extends Widget
{
	private String text;
	private int lastValue;
	private int totalWidth;
	private int digitHeight;
	private int digitWidth;
	private int minHeight;
	private int colorIndex;
	public int moveStep;
	public int travel;
	public boolean returning;
	public long lastTickTime;
	/**
	 * Built once and shared by all instances; colorIndex selects one of its six entries, so it
	 * must lie in 0 to 5.
	 */
	public static IconRef[] palette = null;

	public FloatingNumber(int x, int y, int colorIndex) {
		super(x, y);
		this.colorIndex = colorIndex;
		updateFlags();
		setValue(0, false);
		initMetrics();
	}

	public byte getType()
	{
		return 6;
	}

	public static void updateFlags() {
		if (palette == null) {
			IconRef[] arr = palette = new IconRef[6];
			arr[0] = new IconRef(5681313);
			arr[1] = new IconRef(5691514);
			arr[2] = new IconRef(5701313);
			arr[3] = new IconRef(5711313);
			arr[4] = new IconRef(5720611);
			arr[5] = new IconRef(5370507);
		}
	}

	private void initMetrics() {
		this.digitHeight = palette[this.colorIndex].getHeight();
		this.digitWidth = widthOf((byte)this.colorIndex);
		this.minHeight = heightOf((byte)this.colorIndex);
	}

	public void setText3(String text)
	{
		this.text = text;
	}

	public void setValue(int value, boolean animate) {
		// Zero always rebuilds the text, while any other value is skipped when it equals the last
		// one.
		if ((value == 0) || (this.lastValue != value)) {
			this.lastValue = value;
			this.text = Integer.toString(Math.abs(value));
			// Animated text carries an explicit sign and plain text only the magnitude: -25 gives
			// "-25" animated and "25" otherwise, and 0 animated gives "+0".
			if (animate) {
				StringBuffer buffer = null;
				if (value >= 0) {
					buffer = StringUtil.append((StringBuffer)null, "+");
				} else if (value < 0) {
					buffer = StringUtil.append((StringBuffer)null, "-");
				}
				StringUtil.append(buffer, Integer.toString(Math.abs(value)));
				this.text = buffer.toString();
			}
			this.totalWidth = measureText(this.text);
		}
	}

	/**
	 * A dot advances 3 pixels and every other character one full cell, signs and slashes included,
	 * so "+12" with 8-pixel cells measures 24.
	 */
	private int measureText(String s) {
		int length = s.length();
		int width = 0;
		for (int index = 0; index < length; index++) {
			if (s.charAt(index) == '.')
				width += 3;
			else {
				width += getDigitAdvance();
			}
		}return width;
	}

	public int getDigitAdvance() {
		return widthOf((byte)this.colorIndex);
	}

	public int widthOf(byte index)
	{
		return palette[index].getWidth();
	}

	public int heightOf(byte index)
	{
		return palette[index].getHeight();
	}

	public void paint(Graphics graphics)
	{
		super.paint(graphics);
		if (Widget.isOffScreen(this.top, this.height)) {
			return;
		}
		int i = 0;
		int j = 0;
		int cursor = this.left;
		// Centres the digit height vertically; the flag bits then pick centred or right alignment,
		// so a width of 100 and a text width of 40 start centred text 30 pixels in.
		int baseY = this.top + (this.height - this.digitHeight >> 1);
		if ((this.flags & 0x4000000) != 0)
			cursor = this.left + (this.width - this.totalWidth >> 1);
		else if ((this.flags & 0x1000000) != 0) {
			cursor = this.left + this.width - this.totalWidth;
		}
		if (this.text != null) {
			int length = this.text.length();
			for (int k = 0; k < length; k++) {
				cursor = drawChar(graphics, this.text.charAt(k), cursor, baseY);
			}
		}
		// drawDigit leaves a one-cell clip behind, so the clip is reset before anything else
		// paints.
		StringUtil.resetClip(graphics);
	}

	private int drawChar(Graphics graphics, char ch, int x, int y)
	{
		if (ch == '+')
			x = drawDigit(graphics, x, y, 10);
		else if (ch == '-')
			x = drawDigit(graphics, x, y, 11);
		else if (ch == '/')
			x = drawDigit(graphics, x, y, 12);
		else if (ch == '.') {
			// The dot is drawn as font text, so the clip left by earlier digits is dropped first.
			StringUtil.resetClip(graphics);
			graphics.setColor(this.color);
			graphics.setFont(Config.smallFont);
			graphics.drawString(".", x, y - 3, 0);
			x += 3;
		} else if ((ch >= '0') && (ch <= '9')) {
			x = drawDigit(graphics, x, y, ch - '0');
		}
		return x;
	}

	// The strip holds 0-9 followed by '+', '-' and '/'; the clip selects one cell.
	public int drawDigit(Graphics graphics, int x, int y, int digit) {
		// The clip is as tall as the widget, so the widget is first grown to at least the strip
		// height.
		if (this.height < this.minHeight) {
			this.height = this.minHeight;
		}
		graphics.setClip(x, y, this.digitWidth, this.height);
		// Shifting the strip left by one cell per index places that cell under the clip: with
		// 8-pixel cells, digit 3 draws the strip at x - 24.
		palette[this.colorIndex].drawTinted(graphics, x - this.digitWidth * digit, y, 0);
		return x + this.digitWidth;
	}

	// Rises, then sinks back; returns true once back in place for over 500 ms.
	public boolean onCreate()
	{
		if (this.lastTickTime == 0L) {
			this.lastTickTime = System.currentTimeMillis();
		}
		// Each step waits over 100 ms; with moveStep 4 the number climbs three steps to travel 12,
		// then the returning phase walks it back down in three steps.
		if (System.currentTimeMillis() - this.lastTickTime > 100L) {
			if ((!this.returning) && (this.travel < 12)) {
				this.lastTickTime = System.currentTimeMillis();
				this.top -= this.moveStep;
				this.travel += this.moveStep;
			}
			else if (this.travel > 0) {
				this.lastTickTime = System.currentTimeMillis();
				this.returning = true;
				this.top += this.moveStep;
				this.travel -= this.moveStep;
			}
		}
		if ((this.returning) && (this.travel == 0) && 
				(System.currentTimeMillis() - this.lastTickTime > 500L)) {
			return true;
		}

		return false;
	}
}
