package unnamed;

/**
 * Consignment sale of a bag item (70), the item counterpart of the pet sale page (111). The slot
 * opens the item picker over this window; its "添加" choice runs the picker's sale checks (not
 * tradable, bound, quantity) and hands the item and count back through gameState.selectedItem and
 * selectCount with event 1930000000. The price is typed into 70007, which the text input colours
 * against player stat 53. Confirming sends 1138 sub 1 like the pet sale, with the item in place
 * of the pet and kind 1 in place of the pets' 3.
 */
public class SellItemScreen extends WidgetScreen {
   public final int itemSlotId = 70001;
   public final int infoPanelId = 70002;
   public final int confirmButtonId = 70003;
   public final int priceInputId = 70007;

   protected void onCreate() {
      super.onCreate();
      this.getWidget(70001).setFlag(512, true);
      ((TextItem)this.getWidget(70001)).setIcon(new IconRef(5621818, 1));
   }

   protected void onWidgetEvent(Widget widget) {
      switch(widget.getIndex()) {
      case 70001:
         this.gameState.selectCount = 1;
         this.gameState.openSelector(50, this, true, new String[]{"添加", "查看"}, true);
         break;
      case 70003:
         Item2 item = ((TextItem)this.getWidget(70001)).getItem();
         if(item == null) {
            UiManager.getInstance().showMessage("", "请放入要寄售的物品", 112, 0, 120, 1000L);
         } else {
            MainCanvas.setNetWaiting(true, false);
            MessageSender.getInstance().send(1138, new ByteItem((byte)1), new IntValue(item.getId()),
                  new IntValue(0), new ByteItem((byte)1), new IntValue(GameScene.pendingId),
                  new IntValue(this.gameState.selectCount),
                  new IntValue(((TextInputField)this.getWidget(70007)).getIntValue()), new IntValue(0));
         }
         break;
      case 70007:
         TextInputForm.show("请输入价格", 9, 2, ((TextInputField)this.getWidget(70007)).getText(), this);
      }
   }

   public void onEvent(int id, Widget source) {
      super.onEvent(id, source);
      if(id == 1930000000) {
         ((TextItem)this.getWidget(70001)).setItem(this.gameState.selectedItem);
         this.onRefresh();
      }
   }

   public void onRefresh() {
      ItemPanel infoPanel = (ItemPanel)this.getWidget(70002);
      infoPanel.updateFlags();
      Item2 item = ((TextItem)this.getWidget(70001)).getItem();
      if(item == null) {
         infoPanel.addItem("*9请放入要寄售的物品");
      } else {
         StringBuffer text = StringUtil.append((StringBuffer)null, "*9名称：");
         StringUtil.append(text, item.getName());
         infoPanel.addItem(text.toString());
         text = StringUtil.append((StringBuffer)null, "*9数量：");
         StringUtil.append(text, this.gameState.selectCount);
         infoPanel.addItem(text.toString());
      }
   }
}
