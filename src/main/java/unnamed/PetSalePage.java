/*
 * Runs the pet consignment screen: the player picks a pet, enters a price and confirms, which
 * sends a 0x472 request. Listed pets are kept in petList as arrays of Record2 fields and shown
 * three cells per pet in list widget 111009. Server replies arrive in handleMessage, where types 7
 * and 9 append pets and type 14 removes one, each followed by onRefresh. Popup choices on a listed
 * pet come back through onEvent as event 1789450000 and go to handleMenuChoice, while the
 * confirmation dialog returns its own id to onEvent.
 */
package unnamed;

import java.util.Vector;

// PetSalePage -- Pet consignment screen; handles server messages 7, 9 and 14

public class PetSalePage extends WidgetScreen {

    /**
     * Price parsed from field 111010 when the confirm dialog opens; the confirmed sale request
     * sends this value even if the field changes later.
     */
    private int pendingPrice;
    /**
     * Pet chosen for sale; null until set, and reset to null by message 9.
     */
    private Overlay selectedPet;
    /**
     * One Record2[] per listed pet, in the order messages added them; handleMenuChoice and message
     * 14 identify a pet by its field 1.
     */
    private Vector petList;

    protected void onCreate() {
        super.onCreate();
        showTip(11);

        this.petList = new Vector(2);

        this.getWidget(111012).setFlag(2, true);
        this.getWidget(111013).setFlag(2, true);
        // Stores the list's current bounds as its saved viewport; Widget draws a scroll bar and
        // widens hit tests only when savedHeight is positive and smaller than the content height.
        this.getWidget(111009).saveBounds();
        this.getWidget(111009).setFlag(580, true);
        this.getWidget(111008).setFlag(4, true);

    }

    /**
     * Every change of the selected pet, including clearing it, redraws the list.
     */
    public void setSelectedPet(final Overlay selectedPet) {
        this.selectedPet = selectedPet;
        this.onRefresh();
    }

    protected void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {

        case 111003: {
            // Opens the feed panel in action mode 4 only if the player has any units; otherwise
            // shows a 3-second notice.
            if (GameState.units.size() != 0) {
                FeedPanel panel = (FeedPanel) UiManager.getInstance().openWidget(47);

                panel.setActionMode(4);
                break;
            }
            UiManager.getInstance().showMessage("", "对不起，您现在暂无宠物", 112, 0, 120, 3000L);
            break;
        }
        case 111004: {
            // Both a pet and a non-empty price are needed before the confirmation dialog opens.
            if (this.selectedPet == null) {
                UiManager.getInstance().showMessage("", "请放入寄售的宠物", 144, 0, 120, 1000L);
                break;
            }
            if (((TextInputField) this.getWidget(111010)).getText().equals("")) {
                UiManager.getInstance().showMessage("", "请输入价格", 144, 0, 120, 1000L);
                break;
            }
            final StringBuffer stringBuffer = null;
            StringBuffer prompt = StringUtil.append(stringBuffer, "*9您确定要将");
            prompt = StringUtil.append(prompt, "*2" + ((TextInputField) this.getWidget(111010)).getText());
            prompt = StringUtil.append(prompt, "*9的价格寄售");
            prompt = StringUtil.append(prompt, "*2" + this.selectedPet.getName() + "*9吗？");
            // Integer.parseInt needs the field to hold a decimal int; on any other text it throws
            // before the dialog opens.
            this.pendingPrice = Integer.parseInt(((TextInputField) this.getWidget(111010)).getText());
            final UiManager uiManager = UiManager.getInstance();
            final String s = prompt.toString() + "【寄售商收取10000手续费】";
            // Confirming returns event getIdBase(111) + 2 to onEvent, which sends the sale
            // request.
            uiManager.showChoiceDialog(s, "", UiManager.getInstance().getIdBase(111) + 2,
                    UiManager.getInstance().getIdBase(111) + 102, false, null, this);
            break;
        }
        case 111009: {
            // The list's selected index is used directly as a petList index, so the view/take-down
            // popup opens only when it falls inside petList.
            if (((ListView) this.getWidget(111009)).getSelectedIndex() < this.petList.size()) {
                final String[] options = { "查看", "卸下" };
                this.settings.showPopup(-1, -1, 1, 36, 0, options, this);
                break;
            }
            break;
        }
        case 111010: {
            // The input form edits field 111010's current text and reports back to this screen.
            TextInputForm.show("请输入信息", 9, 2, ((TextInputField) this.getWidget(111010)).getText(), this);
            break;
        }
        }
    }

    public void onEvent(final int event, Widget widget) {
        super.onEvent(event, widget);

        // 1789450000 is the popup-choice event raised after the view/take-down popup.
        if (1789450000 == event) {
            this.handleMenuChoice();
        } else {
            final UiManager uiManager = UiManager.getInstance();
            if (event == uiManager.getIdBase(111) + 2) {
                // Marks the game as waiting on the network before sending; the request carries
                // sub-op 1, the pet's flags, the pending id from GameScene and the captured price.
                MainCanvas.setNetWaiting(true, false);
                MessageSender.getInstance().send(0x472, new ByteItem((byte) 1), new IntValue(this.selectedPet.getFlags()),
                        new IntValue(0), new ByteItem((byte) 3), new IntValue(GameScene.pendingId),
                        new ByteItem((byte) 1), new IntValue(this.pendingPrice), new IntValue(0));
                ((TextItem) this.getWidget(111004)).unitId = 111009;
            } else {
                final UiManager uiManager2 = UiManager.getInstance();
                if (event == uiManager2.getIdBase(111) + 2) {
                    ((TextItem) this.getWidget(111008)).setCount(this.selectedPet.getPrice() / 10);
                    ((TextItem) this.getWidget(111002))
                            .setText(String.valueOf(GameText.petLabels[0]) + this.selectedPet.getName());
                    UiManager.getInstance().openWidget(47);
                }
            }
        }
    }

    public void handleMenuChoice() {
        MainCanvas.setNetWaiting(true, false);
        // Reads the chosen popup entry from slot 10: "查看" (view) asks for pet details with sub-op
        // 8 and opens widget 136, while "卸下" (take down) sends sub-op 2; both pass the pet's field
        // 1.
        final String popupText = NetworkManager.getInstance().getPopupText(10);
        final int selectedIndex = ((ListView) this.getWidget(111009)).getSelectedIndex();

        // Vector.elementAt throws ArrayIndexOutOfBoundsException if the selected index is not
        // below petList.size(); the popup is only offered when it is.
        final Record2[] records = (Record2[]) this.petList.elementAt(selectedIndex);
        if (popupText.equals("查看")) {
            MessageSender.getInstance().send(0x472, new ByteItem((byte) 8), new IntValue(GameScene.pendingId),
                    new IntValue(3), records[1]);
            UiManager.getInstance().openWidget(136);
        } else if (popupText.equals("卸下")) {
            MessageSender.getInstance().send(0x472, new ByteItem((byte) 2), records[1], new ByteItem((byte) 3),
                    new IntValue(GameScene.pendingId));
        }
    }

    public void onRefresh() {
        // Each pet fills three grid cells: field 7 text, then the counts of fields 3 and 5; the
        // cells of a pet taken down are emptied.
        ((ListView) this.getWidget(111009)).clear();
        // Cells are reserved only when there is at least one pet, three per pet; e.g. two pets
        // need six cells, the second pet using cells 3, 4 and 5.
        if (this.petList.size() > 0) {
            ((ListView) this.getWidget(111009)).expandToFit(this.petList.size() * 3);
        }
        for (int i = 0; i < this.petList.size(); ++i) {
            final Record2[] records = (Record2[]) this.petList.elementAt(i);
            final TextItem item = new TextItem("", GameText.colorValues[9]);
            final TextItem item2 = new TextItem("", GameText.colorValues[9]);
            final TextItem item3 = new TextItem("", GameText.colorValues[9]);
            item.setText(records[7].toString());
            ((ListView) this.getWidget(111009)).setCell(item, i * 3);
            item2.setText(new StringBuilder().append(records[3].getCount()).append("").toString());
            ((ListView) this.getWidget(111009)).setCell(item2, i * 3 + 1);
            item3.setText(new StringBuilder().append(records[5].getCount()).append("").toString());
            ((ListView) this.getWidget(111009)).setCell(item3, i * 3 + 2);
        }
    }

    public void handleMessage(final MessageSender message) {
        // Byte 0 picks the message type; for types 7 and 9 byte 5 holds the pet count as a signed
        // byte, so values above 127 read as negative and the loop adds nothing.
        final byte type = message.getByte(0);
        switch (type) {
        case 7: {
            final byte count = message.getByte(5);
            // A count of zero leaves the list and display untouched.
            if (count == 0) {
                return;
            }
            final int recordSize = 13;
            final int start = 6;
            for (int i = 0; i < count; ++i) {
                // Each pet is read as 13 fields, the offset passed growing by 13 per pet: 6, 19,
                // 32 and so on.
                final Record2[] records = StringUtil.readRecords(recordSize, start + recordSize * i, message);
                this.petList.addElement(records);
            }
            this.onRefresh();
            break;
        }
        // Message 9 clears the price label and the selected pet (which also redraws) before
        // appending; petList itself is not emptied here.
        case 9: {
            ((TextItem) this.getWidget(111008)).clear();
            this.setSelectedPet((Overlay) null);
            final byte count = message.getByte(5);
            final int recordSize = 13;
            final int start = 6;
            for (int i = 0; i < count; ++i) {
                final Record2[] records = StringUtil.readRecords(recordSize, start + recordSize * i, message);
                this.petList.addElement(records);
            }
            this.onRefresh();
            break;
        }
        case 14: {
            for (int i = 0; i < this.petList.size(); ++i) {
                // Only the first pet whose field 1 equals the int at offset 1 is removed; if none
                // matches, the list is just redrawn.
                if (((Record2[]) this.petList.elementAt(i))[1].getCount() == message.getIntAt(1)) {
                    this.petList.removeElementAt(i);
                    break;
                }
            }
            this.onRefresh();
            break;
        }
        default:
            break;
        }
    }
}
