/*
 * Lets the player type a name and submit it, beside a three-tab grid holding a ShopScreen, a
 * TradeStallPanel and a CraftWindow. onCreate prefills text field 205004 from player string
 * property 13, wires the tabs and binds one key per tab. onWidgetEvent either opens the text form
 * for that field or sends the entered name as message 1731. Opening one of three ids clears popup,
 * and opening any widget refreshes all three panels.
 */
package unnamed;

public class StallNameScreen extends WidgetScreen {
   public final int listId = 205001;
   public final int addId = 205002;
   public final int removeId = 205003;
   public final int renameId = 205004;
   public final int confirmId = 205005;
   public final int treeId = 206000;
   public final int menuId = 207000;
   public final int panelId = 213000;
   private String pendingName;

   protected void onCreate() {
      super.onCreate();
      this.showTip(14);
      this.setCloseHinted(true);
      this.setFocus(205004);
      // The field is left untouched when the property is null.
      if(GameState.player.getStringProperty((byte)13) != null) {
         ((TextInputField)this.getWidget(205004)).setText4(GameState.player.getStringProperty((byte)13));
      }

      ItemGrid grid = (ItemGrid)this.getWidget(205001);
      grid.populateIcons();
      int count = grid.getItemCount();

      // Key codes 28, 29 and upward, one per grid item, are all bound to grid widget 205001.
      for(int i = 0; i < count; ++i) {
         this.bindWidgetKey(28 + i, 205001);
      }

      grid.setFlag(67108864, true);
      ShopScreen shopScreen = new ShopScreen();
      shopScreen.loadUi(206);
      shopScreen.setFocus(-1);
      this.registerWidget(shopScreen);
      TradeStallPanel stallPanel = new TradeStallPanel();
      stallPanel.loadUi(207);
      stallPanel.setFocus(-1);
      this.registerWidget(stallPanel);
      CraftWindow craftWindow = new CraftWindow();
      craftWindow.loadUi(213);
      craftWindow.setFocus(-1);
      this.registerWidget(craftWindow);
      // Sized by the grid's item count, so the layout must supply at least three items for the
      // three panels.
      Widget[] children = new Widget[count];
      children[0] = shopScreen;
      children[1] = stallPanel;
      children[2] = craftWindow;
      grid.setChildWidgets(children);
      grid.setFlag(16, true);
      grid.setFlag(32, true);
   }

   protected void onWidgetEvent(Widget widget) {
      switch(widget.getIndex()) {
      case 205004:
         // Opens the text entry form seeded with the field's current text, passing this screen as
         // the last argument.
         TextInputForm.show("\u8bf7\u8f93\u5165\u644a\u4f4d\u540d\u79f0", 8, 0, ((TextInputField)this.getWidget(205004)).getText(), this);
         break;
      case 205005:
         this.pendingName = ((TextInputField)this.getWidget(205004)).getText();
         // A null text sends nothing, but an empty string is still sent. Net waiting is switched
         // on before the send, and the name follows sub-code byte 3.
         if(this.pendingName != null) {
            MainCanvas.setNetWaiting(true, false);
            MessageSender.getInstance().send(1731, new ByteItem((byte)3), new StringValue(this.pendingName));
         }
      }

   }

   protected void onWidgetOpen(Widget widget) {
      switch(widget.getIndex()) {
      case 205001:
      case 205004:
      // Fall-through: these three ids clear popup and then refresh like any other widget.
      case 205005:
         this.popup = null;
      default:
         this.onRefresh();
      }
   }

   /**
    * Each lookup is null-checked, so a panel that is not found is skipped.
    */
   public void onRefresh() {
      ShopScreen shopScreen = (ShopScreen)this.getWidget(206000);
      if(shopScreen != null) {
         shopScreen.onRefresh();
      }

      TradeStallPanel stallPanel = (TradeStallPanel)this.getWidget(207000);
      if(stallPanel != null) {
         stallPanel.onRefresh();
      }

      CraftWindow craftWindow = (CraftWindow)this.getWidget(213000);
      if(craftWindow != null) {
         craftWindow.onRefresh();
      }

   }
}
