/*
 * Edits the price of the entry selected in the trade stall panel, which is widget 207000 of screen
 * 205. It shows that entry's name and price and opens a numeric text form for typing a new price
 * into widget 209006. On confirm it sends message 1731 with the entry's flags and the new price,
 * stores the price on the entry and closes.
 */
package unnamed;

public class PriceEditPanel extends WidgetScreen {
   final int idPriceField = 209001;
   final int idNameField = 209002;
   final int idPriceLabel = 209003;
   final int idNameLabel = 209004;
   final int idEditPrice = 209005;
   final int idConfirm = 209006;
   final int idCancel = 209007;
   final int idBack = 209008;

   protected void onCreate() {
      super.onCreate();
      this.addFlag((byte)16);
      ItemPanel pricePanel = (ItemPanel)this.getWidget(209001);
      pricePanel.setFlag(2, true);
      this.getWidget(209002).setFlag(4, true);
      this.setFocus(209006);
      this.onRefresh();
   }

   protected void onWidgetEvent(Widget widget) {
      // This lookup runs on every event and on every refresh, so the panel acts on whatever the
      // stall currently has selected; the code assumes screen 205 is open and has a selection.
      StallNameScreen stallScreen = (StallNameScreen)UiManager.getInstance().getScreen(205);
      TradeStallPanel stallPanel = (TradeStallPanel)stallScreen.getWidget(207000);
      Overlay selected = stallPanel.getSelected();
      switch(widget.getIndex()) {
      case 209006:
         // Constraint 2 is MIDP's TextField.NUMERIC and the limit is 9 characters; the field's
         // current text is prefilled, and this screen is the form's listener.
         TextInputForm.show("请输入单价", 9, 2, ((TextInputField)this.getWidget(209006)).getText(), this);
         return;
      case 209007:
         // This check comes first because Integer.parseInt throws NumberFormatException on an
         // empty string.
         if(((TextInputField)this.getWidget(209006)).getText().equals("")) {
            UiManager.getInstance().showMessage("请输入价格");
            return;
         } else {
            MessageSender.getInstance().send(1731, new ByteItem((byte)5), new IntValue(selected.getFlags()), new IntValue(Integer.parseInt(((TextInputField)this.getWidget(209006)).getText())), new ByteItem((byte)1));
            // Property 61 of the entry gets the same parsed value that was sent.
            selected.setIntProperty((byte)61, Integer.parseInt(((TextInputField)this.getWidget(209006)).getText()));
            this.closeScreen();
            return;
         }
      case 209008:
         UiManager.getInstance().removeScreen(209);
      }

   }

   public void onRefresh() {
      StallNameScreen stallScreen = (StallNameScreen)UiManager.getInstance().getScreen(205);
      TradeStallPanel stallPanel = (TradeStallPanel)stallScreen.getWidget(207000);
      Overlay selected = stallPanel.getSelected();
      ((TextItem)this.getWidget(209002)).setText(selected.getName());
      ((TextItem)this.getWidget(209004)).setText(String.valueOf(selected.getPrice()));
   }
}
