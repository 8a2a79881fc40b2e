/*
 * Describes one frame of a sprite sheet: an int id plus unsigned source x, y, width and height
 * bytes. It is parsed from a byte array and drawn as a region of a Sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FrameRecord
{
	private int frameId;
	private byte xCode;

	private byte yCode;
	private byte wCode;
	private byte hCode;

	public static byte defaultMode;

	public FrameRecord() {
		this.frameId = -1;
	}

	/**
	 * Reads 8 bytes starting at n and returns the offset after them, so records parse back to
	 * back; n = 10 returns 18.
	 */
	public int readFrom(final byte[] array, final int n) {
		this.frameId = StringUtil.readInt(array, n);
		final int n2 = n + 4;
		this.xCode = array[n2];
		final int n3 = n2 + 1;
		this.yCode = array[n3];
		final int n4 = n3 + 1;
		this.wCode = array[n4];
		final int n5 = n4 + 1;
		this.hCode = array[n5];
		final int n6 = n5 + 1;
		return n6;
	}

	private int getXPos() {
		return StringUtil.unsignedByte(this.xCode);
	}

	private int getYPos() {
		return StringUtil.unsignedByte(this.yCode);
	}

	public int getWidth() {
		return StringUtil.unsignedByte(this.wCode);
	}

	public int getHeight() {
		return StringUtil.unsignedByte(this.hCode);
	}

	public int getId() {
		return this.frameId;
	}

	/**
	 * Uses transform 2 when n3 equals defaultMode, otherwise none; the anchor is 20.
	 */
	public void drawFrame(final Graphics g, final Sprite xData, final int n, final int n2, final int n3) {
		int transform = 0;
		if (n3 == FrameRecord.defaultMode) {
			transform = 2;
		}
		xData.drawRegion(g, this.getXPos(), this.getYPos(), this.getWidth(), this.getHeight(), transform, n, n2, 20);
	}

	static {
		FrameRecord.defaultMode = 1;
	}
}
