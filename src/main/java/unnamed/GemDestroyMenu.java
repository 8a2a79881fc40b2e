package unnamed;

/**
 * Gem-destroy window (402). Its slot opens the item picker with action 21, which lists only the
 * items that fit slot 9 (gems); the picker hands the picked gem back through setSelectedGem, calls
 * onRefresh and sends the destroy request (1050 sub 23).
 */
public class GemDestroyMenu extends WidgetScreen {
   public final int gemSlotId = 402001;
   public final int infoPanelId = 402002;

   protected void onCreate() {
      super.onCreate();
      this.getWidget(402001).setFlag(512, true);
      ((TextItem)this.getWidget(402001)).setIcon(new IconRef(5621818, 1));
   }

   protected void onWidgetEvent(Widget widget) {
      if(widget.getIndex() == 402001) {
         this.gameState.openSelector(50, this, true, null, true, (byte)21);
      }
   }

   protected void onWidgetOpen(Widget widget) {
      this.onRefresh();
   }

   public void setSelectedGem(Item2 gem) {
      ((TextItem)this.getWidget(402001)).setItem(gem);
   }

   public void onRefresh() {
      ItemPanel infoPanel = (ItemPanel)this.getWidget(402002);
      infoPanel.updateFlags();
      Item2 gem = ((TextItem)this.getWidget(402001)).getItem();
      if(gem == null) {
         infoPanel.addItem("*9请放入要摧毁的宝石");
      } else {
         infoPanel.addItemInfo(gem);
      }
   }
}
