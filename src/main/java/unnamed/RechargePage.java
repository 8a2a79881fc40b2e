/*
 * Collects a mobile top-up order: the account, phone and contact name come from text fields, the
 * amount and carrier from popups, and a confirmation dialog precedes the request. The submit
 * button checks the inputs and opens a dialog whose id is getIndex() + 65; when that id comes back
 * to onEvent, message 1100 is sent with the carrier index, amount and the three strings. Popup
 * choices return as event 1789450000 and are read from popup slot 10.
 */
package unnamed;

// RechargePage -- Mobile top-up (recharge) page: amount, account, carrier selection

public class RechargePage extends WidgetScreen {
    public String account;
    public String contactName;
    public String phoneNumber;
    /**
     * Carrier label; stays null until a carrier is picked, and submission checks it rather than
     * cardTypeIndex, which defaults to 0.
     */
    public String cardType;
    /**
     * Zero means no amount has been picked yet; submission refuses it.
     */
    public int amount = 0;
    public byte cardTypeIndex;

    public void onCreate() {
        super.onCreate();
        this.setFocus(405108);
        this.showTip(43);
        ((ItemPanel) this.getWidget(405104)).setFlag(2, true);
        ((TextItem) this.getWidget(405111)).setColor(16711680);

    }

    public void onEvent(final int event, final Widget widget) {
        super.onEvent(event, widget);

        // The dialog from the submit button reports this id when confirmed; a 60-second notice
        // covers the wait for the reply.
        if (event == this.getIndex() + 65) {
            MessageSender.getInstance().send(1100, new ByteItem((byte) 0),
                    new ByteItem(this.cardTypeIndex), new IntValue(this.amount),
                    new StringValue(this.account), new StringValue(this.contactName),
                    new StringValue(this.phoneNumber));
            UiManager.getInstance().showMessage("", "正在处理充值交易_请稍候...", 240, 0, 120, 60000L);
        } else if (event == 1789450000) {
            // Popup text is matched against both popups' entries: an amount sets amount and label
            // 405119, a carrier sets index 0, 1 or 2, label 405135 and cardType; unmatched text
            // changes nothing.
            final String popupText = NetworkManager.getInstance().getPopupText(10);

            if (popupText.equals("10")) {
                this.amount = 10;
                ((TextItem) this.getWidget(405119)).setText("10");
            } else if (popupText.equals("20")) {
                this.amount = 20;
                ((TextItem) this.getWidget(405119)).setText("20");
            } else if (popupText.equals("30")) {
                this.amount = 30;
                ((TextItem) this.getWidget(405119)).setText("30");
            } else if (popupText.equals("50")) {
                this.amount = 50;
                ((TextItem) this.getWidget(405119)).setText("50");
            } else if (popupText.equals("100")) {
                this.amount = 100;
                ((TextItem) this.getWidget(405119)).setText("100");
            } else if (popupText.equals("300")) {
                this.amount = 300;
                ((TextItem) this.getWidget(405119)).setText("300");
            } else if (popupText.equals("500")) {
                this.amount = 500;
                ((TextItem) this.getWidget(405119)).setText("500");
            } else if (popupText.equals("移动")) {
                this.cardTypeIndex = 0;
                ((TextItem) this.getWidget(405135)).setText("移动");
                this.cardType = "移动";
            } else if (popupText.equals("联通")) {
                this.cardTypeIndex = 1;
                ((TextItem) this.getWidget(405135)).setText("联通");
                this.cardType = "联通";
            } else if (popupText.equals("电信")) {
                this.cardTypeIndex = 2;
                ((TextItem) this.getWidget(405135)).setText("电信");
                this.cardType = "电信";
            }
        }
    }

    public void onWidgetOpen(final Widget widget) {
    }

    public void onWidgetEvent(final Widget widget) {
        switch (widget.getIndex()) {
        case 405108: {
            TextInputForm.show("请输入信息", 12, 4, ((TextInputField) this.getWidget(405108)).getText(), this);
            break;
        }
        case 405109: {
            // Field 405109 feeds phoneNumber and field 405110 feeds contactName when submitting.
            TextInputForm.show("请输入信息", 20, 2, ((TextInputField) this.getWidget(405109)).getText(), this);
            break;
        }
        case 405110: {
            TextInputForm.show("请输入信息", 20, 2, ((TextInputField) this.getWidget(405110)).getText(), this);
            break;
        }
        case 405112: {
            // Fields are read into the public strings on every submit; trim is used only for the
            // empty check, so the stored values keep their spaces.
            this.account = ((TextInputField) this.getWidget(405108)).getText();
            this.contactName = ((TextInputField) this.getWidget(405110)).getText();
            this.phoneNumber = ((TextInputField) this.getWidget(405109)).getText();
            if (this.contactName.trim().equals("") || this.account.trim().equals("")
                    || this.phoneNumber.trim().equals("")) {
                UiManager.getInstance().showMessage("", "您的输入有误，请重新输入！", 240, 0, 120, 1000L);
                break;
            }
            // Both a carrier and a non-zero amount must be chosen; the dialog lists account,
            // carrier and amount for the player to check.
            if (this.cardType != null && this.amount != 0) {
                UiManager
                        .getInstance()
                        .showChoiceDialog(
                                "请确认以下信息：_*3充值的账号："
                                        + this.account
                                        + "_*3充值卡类型："
                                        + this.cardType
                                        + "_*3充值金额："
                                        + this.amount
                                        + "_*2（以上信息必须与购买卡一致，否则会导致充值卡作废）",
                                "", this.getIndex() + 65, -1, false, null, this);
                break;
            }
            UiManager.getInstance().showMessage("", "请确认选择您购买的充值卡类型或金额！", 240, 0, 120, 1000L);
            break;
        }
        case 405119: {
            // Offers the seven fixed amounts; the choice comes back through onEvent.
            NetworkManager.getInstance().showPopup(-1, -1, 1, -1, 0,
                    new String[] { "10", "20", "30", "50", "100", "300", "500" }, this);
            break;
        }
        case 405135: {
            NetworkManager.getInstance().showPopup(-1, -1, 1, -1, 0, new String[] { "移动", "联通", "电信" },
                    this);
            break;
        }
        }
    }
}
