/*
 * Refers to an image by number and draws it either whole (frame -1) or as one cell of a grid
 * sheet. The cell size is computed once, at construction. It comes from the number's low four
 * digits when they are not zero, and otherwise from the loaded image. The draw methods use that
 * size to find each cell's offset in the sheet in row-major order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class IconRef {
   int imageId;
   byte frame;
   short width;
   short height;
   private final int FLAG_OFFSET = 100000000;

   public IconRef(int id, int f) {
      this.frame = (byte)-1;
      this.imageId = id;
      this.frame = (byte)f;
      // Sizes are computed only here; if ImageLoader has no image for the number yet, both stay 0.
      this.width = this.computeWidth();
      this.height = this.computeHeight();
   }

   public IconRef(int id, int f, boolean flag) {
      this.frame = (byte)-1;
      this.imageId = id;
      if (flag) {
         // Adding 100000000 leaves id % 10000 unchanged, so the size digits read later stay the
         // same.
         this.imageId = id + 100000000;
      }

      this.frame = (byte)f;
      this.width = this.computeWidth();
      this.height = this.computeHeight();
   }

   public IconRef(int id) {
      this.frame = (byte)-1;
      this.imageId = id;
      this.width = this.computeWidth();
      this.height = this.computeHeight();
   }

   public int getFrame() {
      return this.frame;
   }

   public void setFrame(int f) {
      this.frame = (byte)f;
   }

   public void drawFrame(int x, int y, int clip, int transform, Graphics g) {
      Sprite img = ImageLoader.getImage(this.imageId);
      if (img != null) {
         img.drawRegion(g, x, y, clip, transform, this.frame * this.width, this.width);
      }
   }

   public void drawCell(Graphics g, int x, int y, int cellIndex, int xform) {
      Sprite img = ImageLoader.getImage(this.imageId);
      if (img != null) {
         // Cells are counted row by row. A 64 by 32 sheet of 16 by 16 cells gives 4 columns and 8
         // cells, so cell 5 is cut from (16, 16), and an index of 8 or more draws nothing.
         int cols = img.getWidth() / this.width;
         int maxCells = img.getWidth() / this.width * (img.getHeight() / this.height);
         if (cellIndex < maxCells) {
            int cx = cellIndex % cols * this.width;
            int cy = cellIndex / cols * this.height;
            img.drawRegion(g, cx, cy, this.width, this.height, xform, x, y, 20);
         }
      }
   }

   public void drawCellAlpha(Graphics g, int x, int y, int cellIndex, int xform, int alpha) {
      Sprite img = ImageLoader.getImage(this.imageId);
      if (img != null) {
         int cols = img.getWidth() / this.width;
         int maxCells = img.getWidth() / this.width * (img.getHeight() / this.height);
         if (cellIndex < maxCells) {
            int cx = cellIndex % cols * this.width;
            int cy = cellIndex / cols * this.height;
            img.drawRegion(g, cx, cy, this.width, this.height, xform, x, y, alpha);
         }
      }
   }

   public void drawCorners(Graphics g, int cellIndex, int x, int y, int w, int h) {
      // The right and bottom cells sit flush with the box edges: with x 0, w 100 and a cell 16
      // wide, the right pair is drawn at x 84. All four corners use the same cell, with xform 0,
      // 2, 1 and 3 for top-left, top-right, bottom-left and bottom-right.
      int xRight = x + w - this.width;
      int yBottom = y + h - this.height;
      this.drawCell(g, x, y, cellIndex, 0);
      this.drawCell(g, xRight, y, cellIndex, 2);
      this.drawCell(g, x, yBottom, cellIndex, 1);
      this.drawCell(g, xRight, yBottom, cellIndex, 3);
   }

   public void draw(Graphics g, int x, int y) {
      // Frame -1 draws the whole image through ImageLoader; any other frame draws that cell of the
      // sheet.
      if (-1 == this.frame) {
         ImageLoader.drawImage(this.imageId, g, x, y);
      } else {
         this.drawCell(g, x, y, this.frame, 0);
      }
   }

   public void drawScaled(Graphics g, int x, int y, int w, int h) {
      if (-1 == this.frame) {
         ImageLoader.drawImageRegion(this.imageId, g, x, y, w, h);
      } else {
         this.drawCellAlpha(g, x, y, this.frame, w, h);
      }
   }

   public void drawTinted(Graphics g, int x, int y, int color) {
      if (-1 == this.frame) {
         ImageLoader.drawImageFrame(this.imageId, g, x, y, color);
      } else {
         this.drawCell(g, x, y, this.frame, color);
      }
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   short computeWidth() {
      Sprite img = ImageLoader.getImage(this.imageId);
      if (img == null) {
         return 0;
      } else {
         short w = extractWidth(this.imageId);
         // A zero width field means the cell is as wide as the whole image.
         return (short)(w == 0 ? img.getWidth() : w);
      }
   }

   short computeHeight() {
      Sprite img = ImageLoader.getImage(this.imageId);
      if (img == null) {
         return 0;
      } else {
         int h = extractHeight(this.imageId);
         return (short)(h == 0 ? img.getHeight() : h);
      }
   }

   // 宽度编码在图片编号的千位和百位中
   static short extractWidth(int id) {
      // For the number 5501230, 1230 / 100 gives a width of 12.
      return (short)(id % 10000 / 100);
   }

   // 高度编码在图片编号的最后两位中
   static short extractHeight(int id) {
      // For the number 5501230 the height is 30; a number ending in 0000 gets both sizes from the
      // image itself.
      return (short)(id % 100);
   }
}
