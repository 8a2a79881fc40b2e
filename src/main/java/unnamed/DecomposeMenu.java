package unnamed;

/**
 * Decompose window (39). Its slot opens the item picker over this window; the picker lists only
 * equipment with durability (categories 1 to 11), sends the decompose request (1009 sub 142) for
 * the picked item and hands the item back through setSelectedItem.
 */
public class DecomposeMenu extends WidgetScreen {
   /**
    * The methods use the literal ids 39001 and 39002, not these fields, so a new id must be
    * changed in both places.
    */
   public final int itemSlotId = 39001;
   public final int infoPanelId = 39002;

   protected void onCreate() {
      super.onCreate();
      this.getWidget(39001).setFlag(512, true);
      ((TextItem)this.getWidget(39001)).setIcon(new IconRef(5621818, 1));
   }

   protected void onWidgetEvent(Widget widget) {
      if(widget.getIndex() == 39001) {
         // The picker opens on bag 50, read-only, with no options and filtering on. The action is
         // 0 through the five-argument overload.
         this.gameState.openSelector(50, this, true, null, true);
      }
   }

   protected void onWidgetOpen(Widget widget) {
      this.onRefresh();
   }

   /**
    * Shows the item that was sent for decomposing in the slot and the info panel.
    */
   public void setSelectedItem(Item2 item) {
      ((TextItem)this.getWidget(39001)).setItem(item);
      // The refresh comes after setItem, so the info panel shows the item instead of the prompt.
      this.onRefresh();
   }

   public void onRefresh() {
      ItemPanel infoPanel = (ItemPanel)this.getWidget(39002);
      // The panel is refilled on every refresh, with either the prompt or the item's info.
      infoPanel.updateFlags();
      Item2 item = ((TextItem)this.getWidget(39001)).getItem();
      if(item == null) {
         infoPanel.addItem("*9请放入要分解的装备");
      } else {
         infoPanel.addItemInfo(item);
      }
   }
}
