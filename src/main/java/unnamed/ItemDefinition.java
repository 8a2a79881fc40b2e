/*
 * Map object that reads its position, type, mode and bond level from byte-keyed properties.
 * loadFromData places it on the grid and sets its sprite row and transform. draw places it at
 * camera coordinates, adds its label when it matches the selected object, and adds a bond icon.
 * onHorseMessage finds the matching slot and writes ten message values into its sprite parameters.
 * updateItemSlots keeps only the frames whose code matches the given item.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Map object whose byte-keyed properties are: 0 flags, 1 and 2 the grid position, 3 the type id, 4
 * the category, 5 the name, 8 the mode, 9 the bond level.
 */
public class ItemDefinition extends MapObject {
   public static IconRef DEFAULT_IMAGE;
   /**
    * Same bounds as the literal 41000 to 53000 range tested in updateItemSlots.
    */
   final int ITEM_CODE_BASE;
   final int ITEM_CODE_MAX;

   public ItemDefinition(int id) {
      super(id, true);
      this.ITEM_CODE_BASE = 41000;
      this.ITEM_CODE_MAX = 53000;
      this.tileSize = 8;
      this.labelOffsetX = GameText.colorValues[4];
   }

   public int getCategory() {
      return this.getIntProperty((byte)4);
   }

   public int getTypeId() {
      return this.getIntProperty((byte)3);
   }

   public byte getMode() {
      return (byte)this.getIntProperty((byte)8);
   }

   public byte getBondLevel() {
      return (byte)this.getIntProperty((byte)9);
   }

   public void draw(Graphics graphics) {
      int x = GameMap.getInstance().toCameraX(this.pixelX);
      int y = GameMap.getInstance().toCameraY(this.pixelY);
      super.drawAt(graphics, x, y);
      // Objects match by flags, so the label is drawn only for the object whose flags equal the
      // selected one's.
      if (MapObject.selected != null && MapObject.selected.getFlags() == this.getFlags()) {
         super.drawLabel(graphics, x, y);
      }

      // Bond level n draws cell n - 1 of DEFAULT_IMAGE, 8 pixels left of x and 8 pixels above the
      // image's top, itself raised by the height offset.
      if (this.getBondLevel() > 0) {
         DEFAULT_IMAGE.drawCell(graphics, x - 8, y - this.getHeightOffset() - DEFAULT_IMAGE.getHeight() - 8, this.getBondLevel() - 1, 0);
      }

   }

   public void loadFromData() {
      this.tileX = (byte)this.getIntProperty((byte)1);
      this.tileY = (byte)this.getIntProperty((byte)2);
      this.updatePixelPosition();
      this.stopAnimation();
   }

   public void stopAnimation() {
      super.stopAnimation();
      // Type ids whose 100000s digit is 4 also pick a sprite row from their middle digits. For
      // example, 412345 % 10000 / 100 = 23. Case 4 falls through, so the transform is set for
      // every type: 0 for mode 0 and 2 for any other mode.
      switch(this.getTypeId() / 100000) {
         case 4:
            this.setSpriteY(this.sprite.findEntry(this.getTypeId() % 10000 / 100));
         default:
            int colorMode = this.getMode() == 0 ? 0 : 2;
            if (this.sprite != null) {
               this.sprite.setTransform((byte)colorMode);
            }

      }
   }

   public int getFlags() {
      return this.getIntProperty((byte)0);
   }

   public String getName() {
      return this.getStringProperty((byte)5);
   }

   public static void onHorseMessage(MessageSender message) {
      ItemDefinition item = GameState.findSlotById(message.getIntAt(0));
      if (item != null) {
         // Only sub-kind 1 in value 1 is applied, and it reads ten values starting at index 2.
         switch(((Record2)message.values.elementAt(1)).getCount()) {
            case 1:
               item.setAllStats((byte)2, message.values);
            default:
         }
      }
   }

   // reads ten consecutive values starting at index
   public void setAllStats(byte index, Vector values) {
      if (this.sprite == null) {
         return;
      }

      // Value index goes to param 0 through setBreed. index + 1 goes to refreshEquipment and index
      // + 2 to param 1. index + 3 to + 8 go to params 3, 6, 2, 5, 7 and 4, and index + 9 goes to
      // updateItemSlots.
      int index1 = index + 1;
      this.setBreed(((Record2)values.elementAt(index)).getCount());
      int index2 = index1 + 1;
      this.refreshEquipment(((Record2)values.elementAt(index1)).getCount());
      int index3 = index2 + 1;
      this.setName(((Record2)values.elementAt(index2)).getCount());
      int index4 = index3 + 1;
      this.setSlot3(((Record2)values.elementAt(index3)).getCount());
      int index5 = index4 + 1;
      this.setSlot6(((Record2)values.elementAt(index4)).getCount());
      int index6 = index5 + 1;
      this.setSlot2(((Record2)values.elementAt(index5)).getCount());
      int index7 = index6 + 1;
      this.setSlot5(((Record2)values.elementAt(index6)).getCount());
      int index8 = index7 + 1;
      this.setSlot7(((Record2)values.elementAt(index7)).getCount());
      int index9 = index8 + 1;
      this.setSlot4(((Record2)values.elementAt(index8)).getCount());
      int index10 = index9 + 1;
      this.updateItemSlots(((Record2)values.elementAt(index9)).getCount());
   }

   public void setBreed(int value) {
      // Zero leaves param 0 as it was, and any other value is offset by 10000, so 5 becomes 10005.
      if (value != 0) {
         this.sprite.setParam(0, 10000 + value);
      }

   }

   public void setSlot2(int value) {
      this.sprite.setParam(2, value);
   }

   public void setSlot5(int value) {
      this.sprite.setParam(5, value);
   }

   public void setSlot3(int value) {
      this.sprite.setParam(3, value);
   }

   public void setSlot4(int value) {
      this.sprite.setParam(4, value);
   }

   public void setSlot7(int value) {
      this.sprite.setParam(7, value);
   }

   public void setSlot6(int value) {
      this.sprite.setParam(6, value);
   }

   public void setName(int value) {
      this.sprite.setParam(1, value);
   }

   // frames in the item code range stay only if they match the given item
   public void updateItemSlots(int itemId) {
      if (null == this.sprite) {
         return;
      }

      int frameCount = this.sprite.getFrameCount();

      // Frames outside 41000 to 53000 are never touched. Inside that range, only the frame equal
      // to itemCodeFor(itemId) keeps its id, and the rest are set to 0.
      for(int i = 0; i < frameCount; ++i) {
         int frameId = this.sprite.getFrameId(i);
         if (frameId >= 41000 && frameId <= 53000) {
            if (frameId == this.itemCodeFor(itemId)) {
               this.sprite.setParam(i, frameId);
            } else {
               this.sprite.setParam(i, 0);
            }
         }
      }

   }

   protected int itemCodeFor(int itemId) {
      // A kind index k gives (k + 20) * 1000, so kinds 21 to 33 give exactly 41000 to 53000. A
      // kind of -1 gives 19000, which lies outside the range, so every in-range frame is cleared.
      return (this.itemKindIndex(itemId) + 20) * 1000;
   }

   protected int itemKindIndex(int itemId) {
      if (Item2.lastDigit(itemId) != 4) {
         return -1;
      } else {
         // The two digits above the 100000s place choose the kind. For example, 300004 / 100000 %
         // 100 = 3 gives 22, which itemCodeFor turns into 42000.
         switch(itemId / 100000 % 100) {
            case 0:
               return 21;
            case 1:
               return 30;
            case 2:
               return 23;
            case 3:
               return 22;
            case 4:
               return 26;
            case 5:
               return 25;
            case 6:
               return 28;
            case 7:
               return 32;
            case 8:
               return 29;
            case 9:
               return 31;
            case 10:
               return 24;
            case 11:
               return 33;
            case 12:
               return 27;
            default:
               return -1;
         }
      }
   }

   static {
      DEFAULT_IMAGE = new IconRef(5281627, 0);
   }
}
