package unnamed;

/**
 * Equipment work window (103): an equipment slot and a material slot. Each slot opens the item
 * picker over this window with an action type; the picker filters by that type, hands the picked
 * item back through setEquipItem and sends the 1050 request of the pair (the material requests
 * carry selectedItem, the equipment in place, with the picked item). The tag picks the pair:
 * 0 any equipment and slot-1 material, 1 a weapon and slot-3 material, 2 a weapon and slot-2
 * material, 3 armour and slot-4 material, 4 an equipment and a second equipment.
 */
public class EquipWindow extends WidgetScreen {
   public final int equipSlotId = 103001;
   public final int materialSlotId = 103002;
   public final int infoPanelId = 103003;
   /**
    * These two tables are indexed by tag, so the tag must be 0 to 4; any other tag throws
    * ArrayIndexOutOfBoundsException when a slot is pressed. For example, tag 2 gives action 5 for
    * the equipment and action 6 for the material.
    */
   final byte[] equipActions = new byte[]{(byte)1, (byte)3, (byte)5, (byte)7, (byte)10};
   final byte[] materialActions = new byte[]{(byte)2, (byte)4, (byte)6, (byte)8, (byte)12};
   /** The equipment in the equipment slot; Item2 reads its id for the slot-3 material check. */
   public Item2 selectedItem;

   protected void onCreate() {
      super.onCreate();
      this.getWidget(103001).setFlag(512, true);
      ((TextItem)this.getWidget(103001)).setIcon(new IconRef(5621818, 1));
      this.getWidget(103002).setFlag(512, true);
      ((TextItem)this.getWidget(103002)).setIcon(new IconRef(5621818, 1));
   }

   protected void onWidgetEvent(Widget widget) {
      switch(widget.getIndex()) {
      case 103001:
         this.gameState.openSelector(50, this, true, null, true, this.equipActions[this.tag]);
         break;
      case 103002:
         this.gameState.openSelector(50, this, true, null, true, this.materialActions[this.tag]);
      }
   }

   protected void onWidgetOpen(Widget widget) {
      this.onRefresh();
   }

   /**
    * Puts the picked item into the slot that opened the picker (the focused one, the equipment
    * slot otherwise). A new equipment empties the material slot.
    */
   public void setEquipItem(Item2 item) {
      // Only focus on the material slot picks it; any other focus, or none, fills the equipment
      // slot.
      int slotId = this.getFocusId() == 103002 ? 103002 : 103001;
      ((TextItem)this.getWidget(slotId)).setItem(item);
      // Any item placed in the equipment slot, null included, replaces selectedItem and empties
      // the material slot.
      if(slotId == 103001) {
         this.selectedItem = item;
         ((TextItem)this.getWidget(103002)).clear();
      }
      this.onRefresh();
   }

   public void onRefresh() {
      ItemPanel infoPanel = (ItemPanel)this.getWidget(103003);
      infoPanel.updateFlags();
      // The panel describes the focused slot's item, or shows that slot's prompt when the slot is
      // empty.
      int slotId = this.getFocusId() == 103002 ? 103002 : 103001;
      Item2 item = ((TextItem)this.getWidget(slotId)).getItem();
      if(item != null) {
         infoPanel.addItemInfo(item);
      } else if(slotId == 103001) {
         infoPanel.addItem("*9请放入装备");
      } else {
         infoPanel.addItem("*9请放入材料");
      }
   }
}
