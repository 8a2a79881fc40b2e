/*
 * Keeps an offscreen image, larger than the view by w and h on each side, as a wrap-around cache
 * of the map, so scrolling redraws only the newly exposed strips. scrollBy and scrollTo clamp the
 * target offset to the map. updateBuffer splits the change into blocks, and drawTileBlock cuts
 * each block at the cache's wrap point into parts for the subclass's drawTile. paintTiles copies
 * the cache to the screen in four pieces so it appears unwrapped, and lastOffsetX and lastOffsetY
 * record which offset the cache holds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TiledScrollBuffer {

	/**
	 * Shared by every instance and used for clamping, so set it before scrolling.
	 */
	public static int mapWidth, mapHeight;

	protected int viewWidth;
	protected int viewHeight;
	protected Image buffer;
	protected Graphics bufferGraphics;

	protected int lastOffsetX;
	protected int lastOffsetY;

	protected int offsetX;
	protected int offsetY;
	private int bufferWidth;
	private int bufferHeight;

	public TiledScrollBuffer(int viewWidth, int viewHeight, int w, int h) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		// Example: a 176 by 208 view with w and h of 16 gives a 208 by 240 cache, cleared to
		// black.
		buffer = Image.createImage(viewWidth + w * 2, viewHeight + h * 2);
		bufferGraphics = buffer.getGraphics();
		bufferWidth = buffer.getWidth();
		bufferHeight = buffer.getHeight();
		bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, viewWidth + w * 2, viewHeight + h * 2);
	}

	public final void paintTiles(Graphics g, int x, int y) {
		// The cache cell at lastOffset modulo the cache size holds the view's top-left. Example:
		// width 208 and lastOffsetX 250 give 42, so columns 42 to 207 go to x and columns 0 to 41
		// go to x plus 166.
		int x_offset = lastOffsetX % bufferWidth;
		int y_offset = lastOffsetY % bufferHeight;
		drawRegion(g, buffer, x_offset, y_offset, bufferWidth - x_offset,
				   bufferHeight - y_offset, 0, x, y, 0);
		drawRegion(g, buffer, 0, y_offset, x_offset, bufferHeight - y_offset,
				   0, x + bufferWidth - x_offset, y, 0);
		drawRegion(g, buffer, x_offset, 0, bufferWidth - x_offset, y_offset,
				   0, x, y + bufferHeight - y_offset, 0);
		drawRegion(g, buffer, 0, 0, x_offset, y_offset,
				   0, x + bufferWidth - x_offset, y + bufferHeight - y_offset, 0);
	}
	
	
	private void drawRegion(Graphics g, Image src, int x_src, int y_src,
							int width, int height, int transform, int x_dest, int y_dest, int anchor)
	{
		// Skips empty pieces, which occur when an offset is a multiple of the cache size, and
		// clips each piece to the view size.
		if (width > 0 && height > 0)
		{
			if (width > viewWidth) width = viewWidth;
			if (height > viewHeight) height = viewHeight;
			Sprite.drawRegion(g, src, x_src, y_src,
						width, height, transform, x_dest, y_dest, anchor);
		}
	}

	public void scrollBy(int diffX, int diffY, boolean firstTime, int dir,
						 boolean checkVisibility) {

		// Clamps so the view stays on the map. Example: with mapWidth 1000, viewWidth 176 and
		// offsetX 800, a diffX of 50 would reach 850, past 824, so diffX becomes 24.
		if (offsetX + diffX < 0) {
			diffX = -offsetX;
		} else if (offsetX + diffX > mapWidth - viewWidth) {
			diffX = mapWidth - viewWidth - offsetX;
		}
		if (offsetY + diffY < 0) {
			diffY = -offsetY;
		} else if (offsetY + diffY > mapHeight - viewHeight) {
			diffY = mapHeight - viewHeight - offsetY;
		}
		// An unchanged offset does no work unless firstTime forces a full draw.
		if (diffX != 0 || diffY != 0 || firstTime) {
			offsetX += diffX;
			offsetY += diffY;
			updateBuffer(firstTime, dir, checkVisibility);
		}
	}

	public void scrollTo(int x, int y, int dir, boolean firstTime, boolean checkVisibility) {
		scrollBy(x - offsetX, y - offsetY, firstTime, dir, checkVisibility);
	}

	protected void updateBuffer(boolean firstTime, int dir, boolean checkVisibility) {
		if (!firstTime && lastOffsetX == offsetX && lastOffsetY == offsetY)
			return;


		// Position inside the current view-sized span after the move; Java's % keeps the
		// dividend's sign, so this can go below 0. Example: viewWidth 176, lastOffsetX 170 and a
		// move of 10 give 180, which crosses 176.
		int realoffsetXScroll = lastOffsetX % viewWidth + (offsetX - lastOffsetX) % viewWidth;
		int realoffsetYScroll = lastOffsetY % viewHeight +(offsetY - lastOffsetY) % viewHeight;
		if ((realoffsetXScroll < viewWidth && realoffsetXScroll >= 0
			 && realoffsetYScroll < viewHeight && realoffsetYScroll >= 0) || firstTime)
		{
			drawTileBlock(offsetX, offsetY,
						  offsetX % bufferWidth, offsetY % bufferHeight,
						  offsetX - lastOffsetX, offsetY - lastOffsetY, dir, firstTime,
						  lastOffsetX % bufferWidth, lastOffsetY % bufferHeight, 0, 0, checkVisibility);
		}
		else
		{
			// the scroll crosses a view boundary: redraw in two parts
			int x = offsetX, y = offsetY;

			if (realoffsetXScroll >= viewWidth)
			{
				// Continuing the example, the first block starts at 176 and covers the 6 pixels
				// before the boundary, and the second covers the remaining 4 (180 minus 176).
				int diffBefore = viewWidth - lastOffsetX % viewWidth;
				int diffAfter= offsetY - lastOffsetY;

				drawTileBlock(lastOffsetX - lastOffsetX % viewWidth + viewWidth, y,
							  bufferWidth, y % bufferHeight,
							  diffBefore, diffAfter, dir, firstTime,
							  lastOffsetX % bufferWidth, lastOffsetY % bufferHeight,
							  realoffsetXScroll - viewWidth, 0, checkVisibility);

				drawTileBlock(x, y, x % bufferWidth, y % bufferHeight,
							  realoffsetXScroll - viewWidth, y - lastOffsetY,
							  dir, firstTime, 0, lastOffsetY % bufferHeight, 0, 0, checkVisibility);
			} else if (realoffsetXScroll < 0)
			{
				// Example: lastOffsetX 5 and a move of -10 give -5. The first block starts at 0
				// and covers -5, and the second covers the remaining -5.
				int diffBeforeX = lastOffsetX % viewWidth;
				int diffAfter= y - lastOffsetY;
				drawTileBlock(lastOffsetX - lastOffsetX % viewWidth, y,
							  0, y % bufferHeight,
							  -diffBeforeX, diffAfter, dir, firstTime,
							  lastOffsetX % bufferWidth, lastOffsetY % bufferHeight, -diffBeforeX, 0, checkVisibility);

				drawTileBlock(x, y, x % bufferWidth, y % bufferHeight,
							  realoffsetXScroll, y - lastOffsetY,
							  dir, firstTime, bufferWidth, lastOffsetY % bufferHeight, 0, 0, checkVisibility);
			}
			else if (realoffsetYScroll >= viewHeight)
			{

				int diffBefore = lastOffsetY + viewHeight - lastOffsetY % viewHeight;
				int diffAfter = viewHeight - lastOffsetY % viewHeight;

				drawTileBlock(x, diffBefore, x % bufferWidth, bufferHeight,
							  x - lastOffsetX, diffAfter, dir, firstTime,
							  lastOffsetX % bufferWidth, lastOffsetY % bufferHeight, 0, realoffsetYScroll - viewHeight, checkVisibility);

				drawTileBlock(x, y, x % bufferWidth, y % bufferHeight,
							  x - lastOffsetX, realoffsetYScroll - viewHeight,
							  dir, firstTime, lastOffsetX % bufferWidth, 0, 0, 0, checkVisibility);
			}
			else if (realoffsetYScroll < 0)
			{
				int diffBeforeY = lastOffsetY - lastOffsetY % viewHeight;
				drawTileBlock(x, diffBeforeY, x % bufferWidth, 0,
							  x - lastOffsetX, -(lastOffsetY % viewHeight),
							  dir, firstTime, lastOffsetX % bufferWidth, lastOffsetY % bufferHeight, 0, -(lastOffsetY % viewHeight), checkVisibility);

				drawTileBlock(x, y, x % bufferWidth, y % bufferHeight,
							  x - lastOffsetX, realoffsetYScroll,
							  dir, firstTime, lastOffsetX % bufferWidth, bufferHeight, 0, 0, checkVisibility);
			}
		}
		// Recorded only after drawing, so the cache and lastOffset stay in step for the next
		// scroll and for paintTiles.
		lastOffsetX = offsetX;
		lastOffsetY = offsetY;
	}



	/**
	 * Parts are flagged 1, 2, 4 and 8 by quadrant. With xCache or yCache at 0 there is no wrap on
	 * that axis, so the right or bottom parts are skipped.
	 */
	private void drawTileBlock(int x, int y, int xCache, int yCache,
							   int offsetX, int offsetY, int dir, boolean firstTime,
							   int lastXCache, int lastYCache, int realXCacheDiff, int realYCacheDiff, boolean checkVisibility) {
		// top-left
		drawTile(bufferGraphics, 1, x, y, bufferWidth - xCache, bufferHeight - yCache,
				 xCache + realXCacheDiff, yCache + realYCacheDiff, dir, firstTime, offsetX, offsetY, lastXCache, lastYCache, checkVisibility);

		// top-right
		if (xCache > 0) {
			drawTile(bufferGraphics, 2, x + bufferWidth - xCache, y, xCache, bufferHeight - yCache,
					 xCache - bufferWidth + realXCacheDiff, yCache + realYCacheDiff,
					 dir, firstTime, offsetX, offsetY, lastXCache, lastYCache, checkVisibility);
		}

		// bottom-left
		if (yCache > 0) {
			drawTile(bufferGraphics, 4, x, y + bufferHeight - yCache, bufferWidth - xCache, yCache,
					 xCache + realXCacheDiff, yCache - bufferHeight + realYCacheDiff,
					 dir, firstTime, offsetX, offsetY, lastXCache, lastYCache, checkVisibility);
		}

		// bottom-right
		if (xCache > 0 && yCache > 0) {
			drawTile(bufferGraphics, 8, x + bufferWidth - xCache, y + bufferHeight - yCache, xCache, yCache,
					 xCache - bufferWidth + realXCacheDiff, yCache - bufferHeight + realYCacheDiff,
					 dir, firstTime, offsetX, offsetY, lastXCache, lastYCache, checkVisibility);
		}
	}

	/**
	 * Subclasses draw a width by height area at map position x, y into g. The remaining arguments
	 * carry the part flag, the scroll amounts and the cache positions the subclass needs to place
	 * it.
	 */
	protected abstract void drawTile(Graphics g, int part, int x, int y, int width, int height,
			int xCache, int yCache, int dir, boolean firstTime,
			int offsetX, int offsetY, int lastXCache, int lastYCache, boolean checkVisibility);
}
