/*
 * Lets the player pick one item from container 50 and a silver amount to give, then sends message
 * 1009. Tapping list 19007 opens a 查看/赠送 popup. Its reply arrives as event 1789450000, and
 * handleChoice either requests item details or checks the item's flags and bind state before
 * selecting it. One dialog reply id, getIdBase(19) + 2, carries both the typed silver amount and
 * the confirmation for valuable items. onRefresh redraws the label, the list, the selected item,
 * the silver to give and the silver left after it.
 */
package unnamed;

/**
 * Screen for giving an item and silver. The silver amount lives in the shared
 * this.gameState.pendingSilver, so onBackKey and clearSelection reset it to 0.
 */
public class GiftScreen extends WidgetScreen {
    /**
     * The item that will be sent, set only after the checks in handleChoice or the valuable-item
     * confirmation; while null, 0 is sent in place of an item id.
     */
    private Item2 selectedItem;
    /**
     * The item under the list cursor, updated in onWidgetOpen; handleChoice checks it before it
     * can become selectedItem.
     */
    private Item2 viewedItem;

    /**
     * Set through setItemInfo and sent as the third value of message 1009.
     */
    private int itemIndex;
    private String itemLabel;

    public void onCreate() {
        super.onCreate();
        showTip(5);
        setCloseHinted(true);

        // Bounds are saved before the list grows to the capacity of container 50.
        getWidget(19007).saveBounds();
        ((ListView) getWidget(19007)).expandToFit(this.gameState.getCapacity(50));

        getWidget(19002).setFlag(512, true);
        getWidget(19004).setFlag(4, true);
        getWidget(19003).setFlag(4, true);
        getWidget(19005).setFlag(8, true);
        getWidget(19006).setFlag(2, true);
        onRefresh();
    }

    protected void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {
            case 19005: // 银票数量
                // The reply comes back to onEvent with the input field enabled, so it is read as
                // the silver amount.
                UiManager.getInstance().showChoiceDialog("请输入银两数量", "", UiManager.getInstance().getIdBase(19) + 2
                        , UiManager.getInstance().getIdBase(19) + 101, true, null, this);
                break;
            case 19007:// 道具列表
                // The popup opens only while the cursor rests on an actual item.
                if (viewedItem != null) {
                    NetworkManager.getInstance().showPopup(-1, -1, 1, 0, 0,
                            new String[]{"查看", "赠送"}, this);
                }
                break;
            case 19014:
                int itemCoins = 0;
                if (selectedItem != null) {
                    itemCoins = selectedItem.getId();
                }
                // Values in order: tag 81, item id (or 0), itemIndex, silver to give.
                MessageSender.getInstance().send(1009, new ShortValue((short) 81),
                        new IntValue(itemCoins), new IntValue(itemIndex), new IntValue(this.gameState.pendingSilver));
                break;
        }
    }

    protected void onWidgetOpen(Widget widget) {
        if (widget.getIndex() != 19007) {
            popup = null;
        }

        switch (widget.getIndex()) {
            case 19007:
                // Looks up the item at the cursor index in container 50; an empty slot yields
                // null, which also drops the popup.
                viewedItem = this.gameState.findItem((byte) 50, ((ListView) getWidget(19007))
                        .getSelectedIndex(), false);
                if (viewedItem != null) {
                    showItemTip(viewedItem, null);
                } else {
                    popup = null;
                }
                break;
        }
    }

    public void onRefresh() {
        ((ItemPanel) getWidget(19001)).updateFlags();
        this.gameState.attach(this, 19005, 0, 5340000);
        ((ItemPanel) getWidget(19001)).appendPart(itemLabel, (byte) 6);

        this.gameState.fillList((ListView) getWidget(19007), (byte) 50, false);
        this.gameState.attach(this, 19005, this.gameState.pendingSilver, 5340000);
        // Shows the silver left after the gift, property 56 minus pendingSilver; e.g. 1000 held
        // with 300 pending shows 700.
        this.gameState.attach(this, 19011,
                GameState.player.getIntProperty((byte) 56) - this.gameState.pendingSilver, 5340000);
        if (selectedItem != null) {
            ((TextItem) getWidget(19002)).setItem(selectedItem);
            ((TextItem) getWidget(19004)).setText(selectedItem.getName());
        } else {
            ((TextItem) getWidget(19002)).clear();
            ((TextItem) getWidget(19004)).setText("");
        }
    }

    public void onEvent(int id, Widget widget) {
        super.onEvent(id, widget);

        // With the field enabled the typed amount is taken, and a negative entry such as -50
        // becomes 0; with it disabled the dialog was the valuable-item confirmation, so viewedItem
        // is selected.
        if (id == UiManager.getInstance().getIdBase(19) + 2) {
            // The amount typed into the dialog (its field is hidden when it only confirms).
            WidgetScreen dialog = UiManager.getInstance().getScreen(1);
            if (dialog != null && dialog.getWidget(1003).isEnabled()) {
                this.gameState.pendingSilver = Math.max(0, ((TextInputField) dialog.getWidget(1003)).getIntValue());
            } else if (dialog != null) {
                selectedItem = viewedItem;
            }
            // Runs after either branch; e.g. 500 held and 800 entered shows the message, resets
            // the amount to 0 and skips the refresh.
            if (GameState.player.getIntProperty((byte) 56) < this.gameState.pendingSilver) {
                UiManager.getInstance().showMessage("", "银两不足，请重新输入！", 112,
                        0, 120, 1000);
                this.gameState.pendingSilver = 0;
                return;
            }
            onRefresh();
        } else if (1789450000 == id) {
            handleChoice();
        } else if (widget.getIndex() == 19013) {
            UiManager.getInstance().removeScreen(19);
        }

    }

    public void handleChoice() {
        // Reads the chosen label from popup slot 10 and matches it against the two labels offered
        // in onWidgetEvent.
        String choiceText = this.settings.getPopupText(10);
        if (choiceText.equals("查看")) {
            MessageSender.getInstance().send(1032, new ByteItem((byte) 1), new IntValue(viewedItem.getId()));
        } else if (choiceText.equals("赠送")) {
            // Flags are tested in order, so flags 0x300 are refused by the 0x100 test before the
            // 0x200 confirmation; only bind state 0 selects the item directly.
            if ((viewedItem.getFlags()
                    & 0x100) != 0) {
                MainCanvas.setNetWaiting(false, false);
                StringBuffer buf = StringUtil.append((StringBuffer) null, "此物品不可");
                UiManager.getInstance().showMessage("", StringUtil.append(buf, "赠送").toString(), 112, 0, 120, 1000);
                return;
            } else if ((viewedItem.getFlags()
                    & 0x200) != 0) {
                StringBuffer buf = StringUtil.append((StringBuffer) null, "*2");
                StringUtil.append(buf, viewedItem.getName());
                StringUtil.append(buf, "*0为贵重品，确定要赠送吗？");
                MainCanvas.setNetWaiting(false, false);
                // The confirmation's reply reaches onEvent's disabled-field branch, which selects
                // viewedItem.
                UiManager.getInstance().showChoiceDialog(buf.toString(), "", UiManager.getInstance().getIdBase(19) + 2, -1, false, null, this);
                return;
            } else if (viewedItem.getBindState() == 0) {
                selectedItem = viewedItem;
                onRefresh();
            } else if (viewedItem.getTypeId() != 0) {
                MainCanvas.setNetWaiting(false, false);
                UiManager.getInstance().showMessage("", "绑定和解绑状态下的装备无法赠送", 96, 0, 120, 0);
                return;
            } else {
                MainCanvas.setNetWaiting(false, false);
                UiManager.getInstance().showMessage("", "绑定的物品无法赠送", 96, 0, 120, 0);
                return;
            }
        }

    }

    public void setItemInfo(int index, String label) {
        itemIndex = index;
        itemLabel = label;
        onRefresh();
    }

    /**
     * Does not redraw; the caller must call onRefresh to show the cleared state.
     */
    public void clearSelection() {
        selectedItem = null;
        this.gameState.pendingSilver = 0;
    }

    protected void onBackKey() {
        closeScreen();
        this.gameState.pendingSilver = 0;
    }
}
