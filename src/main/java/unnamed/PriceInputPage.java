/*
 * Lets the player set a unit price for the item selected in a fresh ShopScreen: the price field
 * opens a text input form, confirm sends message 1731 and records the price, and cancel removes
 * screen 208.
 */
package unnamed;

// PriceInputPage -- Item price input screen

public class PriceInputPage extends WidgetScreen {

    /**
     * These final fields are initialised with constants, so they are constant expressions and can
     * serve as case labels in onWidgetEvent.
     */
    final int idFormTitle = 208001;
    final int idSubmitButton = 208002;
    final int idPriceLabel = 208003;
    final int idPriceField = 208004;
    final int idInfoLabel = 208008;
    final int idConfirmButton = 208009;
    final int idCancelButton = 208010;

    protected void onCreate() {
        super.onCreate();
        ((ItemPanel) this.getWidget(this.idSubmitButton)).setFlag(2, true);
        this.addFlag((byte) 16);
        this.setFocus(this.idPriceField);
        this.onRefresh();
    }

    protected void onWidgetEvent(final Widget widget) {
        // A new ShopScreen is built on every event and every refresh, and its selected item is
        // read before the switch, even for cancel.
        final ShopScreen screen = new ShopScreen();
        final Item2 item = screen.getSelectedItem();
        switch (widget.getIndex()) {
        case idPriceField: {
            TextInputForm.show("请输入单价", 9, 2, ((TextInputField) this.getWidget(this.idPriceField)).getText(), this);
            break;
        }
        case idConfirmButton: {
            // An empty price shows a prompt; otherwise the entered number is sent with message
            // 1731 and stored in this.gameState.menuStack at the stall's selected cell.
            if (!((TextInputField) this.getWidget(this.idPriceField)).getText().equals("")) {
                // The text is parsed once for the request and again for menuStack, so both get the
                // same number; parseInt throws on text that is not a decimal int.
                MessageSender.getInstance().send(1731, new ByteItem((byte) 5), new IntValue(item.getId()),
                        new IntValue(Integer.parseInt(((TextInputField) this.getWidget(this.idPriceField)).getText())),
                        new ByteItem((byte) 0));
                this.gameState.menuStack[this.gameState.lastSelected] = Integer
                        .parseInt(((TextInputField) this.getWidget(this.idPriceField)).getText());
                break;
            }
            UiManager.getInstance().showMessage("请输入价格");
            break;
        }
        case idCancelButton: {
            UiManager.getInstance().removeScreen(208);
            break;
        }
        }
    }

    public void onRefresh() {
        final ShopScreen screen = new ShopScreen();
        // The price label shows the card found for the selected item's id.
        final Item2 item = screen.getSelectedItem();
        ((TextItem) this.getWidget(this.idPriceLabel)).setItem(GameState.findCard(item.getId()));
    }
}
