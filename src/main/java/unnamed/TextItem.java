/*
 * Provides a widget that draws a text label and can also carry an icon, a floating number, an
 * animation and a bound Item2. Every constructor creates the same default icon, the highlight
 * indicator and a two-colour palette that advanceFrame alternates between. paint chooses one
 * background from the flag bits, then draws text, icon, number and animation in that order, and
 * finally the indicator when highlighted. layout turns a touch or key press into listener event 2.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

public class TextItem extends Widget {

   private String text;
   private IconRef icon;
   private Display animation;
   boolean animFlipped;
   private CountdownTimer timer;
   private IconRef defaultIcon;
   private FloatingNumber number;
   IconRef indicator;
   private long lastFrameTime;
   private int frameIndex;
   private int[] frameColors;
   int itemIndex;
   Item2 item;

   public TextItem(String text, int x, int y) {
      super(x, y);
      this.defaultIcon = new IconRef(5621818, 2);
      this.indicator = new IconRef(5621818, 2);
      this.frameColors = new int[]{GameText.colorValues[1], GameText.colorValues[10]};
      this.text = text;
      // Width is only filled in when the superclass left it at zero.
      if (this.width == 0) {
         this.width = this.font.stringWidth(text);
      }

   }

   public TextItem(int value) {
      super(0, 0);
      this.defaultIcon = new IconRef(5621818, 2);
      this.indicator = new IconRef(5621818, 2);
      this.frameColors = new int[]{GameText.colorValues[1], GameText.colorValues[10]};
   }

   public TextItem(String text, int color) {
      super(0, 0);
      this.defaultIcon = new IconRef(5621818, 2);
      this.indicator = new IconRef(5621818, 2);
      this.frameColors = new int[]{GameText.colorValues[1], GameText.colorValues[10]};
      this.text = text;
      this.color = color;
      if (this.width == 0) {
         this.width = this.font.stringWidth(text);
      }
   }

   public TextItem(int mcbNo, DataReader character) throws UnsupportedEncodingException {
      super(0, 0);
      this.defaultIcon = new IconRef(5621818, 2);
      this.indicator = new IconRef(5621818, 2);
      this.frameColors = new int[]{GameText.colorValues[1], GameText.colorValues[10]};
      // This flag centres the text inside the width in paint.
      this.setFlag(67108864, true);
      this.load(mcbNo, character);
      // readString runs after load on the same reader, so the string is read from wherever load
      // leaves the reader.
      this.setText(character.readString());
   }

   public byte getType() {
      return 2;
   }

   public void setText(String text) {
      this.text = text;
      // Width only grows: with width 40, a shorter text keeps 40.
      if (this.width < this.font.stringWidth(text)) {
         this.width = this.font.stringWidth(text);
      }

   }

   public String getText() {
      return this.text;
   }

   public void setIcon(IconRef icon) {
      this.icon = icon;
      if (icon != null) {
         // The icon sets the width only when there is no text and no number, and it always sets
         // the height. A null icon is stored without changing the size.
         if ((this.text == null || this.text.length() <= 0) && this.number == null) {
            this.width = this.icon.getWidth();
         }

         this.height = icon.getHeight();
      }

   }

   public void setFloatingText(String floatingText) {
      // Each call replaces any earlier number object rather than updating it.
      this.number = new FloatingNumber(30, 9, 4);
      this.number.setText3(floatingText);
   }

   public void setCount(int value) {
      this.number = new FloatingNumber(30, 9, 4);
      this.number.setValue(value, false);
   }

   public void layout(int action, int key, int x, int y) {
      // By precedence, the touch case needs both the hit and flag 262144, while keys 6 and 1 fire
      // regardless of position, and all three cases need a listener.
      if ((this.containsPoint(x, y) && this.hasFlag(262144) || key == Config.keyCodes[6] || key == Config.keyCodes[1]) && this.listener != null) {
         this.listener.onEvent(2, this);
         if (null == this.timer) {
            this.timer = new CountdownTimer();
         }

         // The timer is created once and restarted at 250 on every fire.
         this.timer.setDuration(250);
      }

   }

   public void paint(Graphics g) {
      // A zero height is measured as the font height for this visibility test.
      if (!Widget.isOffScreen(this.top, this.height == 0?Config.font.getHeight():this.height)) {
         if ((this.flags & 2) != 0) {
            StringUtil.fillRect(g, this.left, this.top, this.width, this.height, Config.frameLight);
            StringUtil.drawRectOutline(g, this.left, this.top, this.width, this.height - 1, Config.frameDark);
         } else if (this.hasFlag(512)) {
            IconRef icon = new IconRef(5621818, 0);
            icon.drawTinted(g, this.left, this.top, 0);
         } else if (this.hasFlag(8) || !this.hasFlag(262144)) {
            if (this.hasFlag(4)) {
               StringUtil.drawFrame(g, this.left, this.top, this.width, this.height);
            } else if (this.hasFlag(16)) {
               StringUtil.fillRect(g, this.left, this.top, this.width - 1, this.height - 1, this.frameColors[this.frameIndex]);
               this.advanceFrame();
            }
         } else {
            byte arrowDirection = 0;
            if (!this.isSelectable()) {
               arrowDirection = 2;
            } else if (this.isHighlighted()) {
               arrowDirection = 1;
            }

            // In the arrow-cell case the width is reset to the text width on each paint, shrinking
            // it if needed.
            this.setWidth(this.font.stringWidth(this.text));
            StringUtil.fillCell(g, this.left, this.top - 1, this.width, this.height, arrowDirection);
         }

         if (this.text != null && this.text != "") {
            int offsetX = 0;
            int textWidth = this.font.stringWidth(this.text);
            if ((67108864 & this.flags) != 0) {
               // Centres in the leftover space, for example width 60 and text 40 give an offset of
               // 10.
               offsetX = this.width - textWidth >> 1;
            }

            int textX = this.left + offsetX;
            // leave room for the arrow drawn in front of the text
            if (!this.hasFlag(8) && this.hasFlag(262144)) {
               textX += 9;
            }

            StringUtil.drawText(g, this.text, textX, this.top + (this.height - this.font.getHeight() + StringUtil.baselineOffset >> 1), this.font, this.color, 0);
         }

         if (this.icon != null) {
            this.icon.drawTinted(g, this.left, this.top, 0);
         }

         if (this.number != null) {
            int numberX = this.left;
            // The number sits after the icon width and the text width, vertically centred in the
            // widget.
            int numberY = this.top + (this.height - this.number.getHeight()) / 2;
            if (this.icon != null) {
               numberX += this.icon.getWidth();
            }

            if (this.text != null && this.text.length() > 0) {
               numberX += Config.font.stringWidth(this.text);
            }

            this.number.setPosition(numberX, numberY);
            this.number.paint(g);
         }

         this.drawAnimation(g);
         // The indicator is drawn at the widget's centre only for highlighted widgets that have an
         // icon or one of these flag combinations.
         if ((this.hasFlag(512) || this.hasFlag(4) || !this.hasFlag(8) && this.hasFlag(262144) || this.icon != null) && this.isHighlighted()) {
            this.indicator.draw(g, this.left + this.width / 2, this.top + this.height / 2);
         }

      }
   }

   public void setItemAnimation(int itemCode) {
      // The last digit of the code gives the frame, for example 3 becomes setAnim(2, 0). Only
      // category 0 codes with a nonzero digit get an animation, and anything else clears it.
      int duration = Item2.lastDigit(itemCode);
      if (duration > 0 && Item2.matchesCategory((byte)0, itemCode)) {
         this.animation = Display.create(1000000, false);
         this.animation.setAnim(duration - 1, 0);
         this.animFlipped = true;
      } else {
         this.animation = null;
         this.animFlipped = false;
      }

   }

   public void setItemIndex(int itemIndex) {
      this.itemIndex = itemIndex;
   }

   public int getIntValue() {
      return this.itemIndex;
   }

   public Item2 getItem() {
      return this.item;
   }

   /**
    * Only the item binding and its visuals are reset, while text, number and size stay.
    */
   public void clear() {
      this.itemIndex = 0;
      this.animFlipped = false;
      this.icon = null;
      this.animation = null;
      this.item = null;
   }

   public void setItem(Item2 item) {
      // A null item leaves the current binding untouched.
      if (item == null) {
         return;
      }

      this.setItemIndex(item.getId());
      this.item = item;
      this.setIcon(item.getIcon());
      this.setItemAnimation(item.getBank());
   }

   public Display getAnimation() {
      return this.animation;
   }

   public void setSprite(Display animation) {
      this.animation = animation;
   }

   // the hundred-thousands digit of the code selects how the animation is built
   public void setAnimationCode(int code, int variant) {
      int kind = code / 100000;
      this.animation = null;
      // For example 412345 has kind 4, creating 410000 with phase 2345 / 100 = 23. Kind 1 ignores
      // the rest of the code and uses variant, kind 3 uses the code unflagged, and every other
      // kind, including 0, uses it with true.
      if (kind == 1) {
         this.animation = Display.create(kind * 100000, true);
         this.animation.setParam(0, 10000 + variant);
      } else if (kind == 4) {
         this.animation = Display.create(code / 10000 * 10000, false);
         this.animation.setPhase(code % 10000 / 100);
      } else if (kind == 3) {
         this.animation = Display.create(code, false);
      } else {
         this.animation = Display.create(code, true);
      }

   }

   public void clearAnimation() {
      this.animation = null;
   }

   public void drawAnimation(Graphics g) {
      if (this.animation != null) {
         int offsetX = 0;
         int offsetY = 0;
         int drawX = this.left + this.width / 2;
         int drawY = this.top + this.height - 10;
         // Flipped animations anchor near the top-left corner instead of at the bottom centre.
         if (this.animFlipped) {
            drawX = this.left - 3;
            drawY = this.top - 2;
         }

         // Advances by a fixed 100 on each draw, not by measured time.
         this.animation.update(100);
         this.animation.draw(drawX, drawY, g);
      }

   }

   public void advanceFrame() {
      // Toggles between the two palette entries at most once per 100 ms, keeping frameIndex at 0
      // or 1.
      if (System.currentTimeMillis() - this.lastFrameTime >= 100L) {
         this.lastFrameTime = System.currentTimeMillis();
         ++this.frameIndex;
         if (this.frameIndex > 1) {
            this.frameIndex = 0;
         }
      }

   }
}
