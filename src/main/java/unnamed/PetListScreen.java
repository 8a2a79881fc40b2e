/*
 * Lists pets offered at the active tile and lets the player view or buy one. handleMessage appends
 * records from subtype-2 messages and removes one pet for subtype 4. List 212006 shows each pet's
 * name. Opening or focusing an entry refreshes detail panel 212003 and the stats panel. The 查看/购买
 * popup sends 1127 or 1731 with the tile's flags and the pet's field 0. Each pet is a Record2
 * array of 7 fields: field 0 is the identifier, field 1 the name, field 4 the price and field 5
 * the level, while fields 2, 3 and 6 feed the detail overlay.
 */
package unnamed;

import java.util.Vector;

public class PetListScreen extends WidgetScreen {
    /**
     * Each element is a Record2[7] read by handleMessage.
     */
    public Vector petList; // 宠物列表
    final int ID_TITLE = 212001;
    final int ID_LIST = 212002;
    final int ID_DETAIL = 212003;
    final int ID_STATS = 212004;
    final int ID_MENU = 212006;
    final int ID_BUTTON = 212005;
    final byte MODE_NONE = (byte) 0;
    final byte MODE_VIEW = (byte) 1;
    final byte MODE_BUY = (byte) 2;
    final byte MODE_SELL = (byte) 3;
    final byte MODE_GIFT = (byte) 4;
    final byte MODE_BACK = (byte) 5;
    final byte MODE_MAX = MODE_BACK + 1;
    ItemPanel statsView;
    public ListView petSelector;

    protected void onCreate() {
        super.onCreate();
        this.petList = new Vector(2);
        this.addFlag((byte) 16);
        // Stats go to widget 212005 and the selector is widget 212006.
        this.statsView = (ItemPanel) this.getWidget(212005);
        this.petSelector = (ListView) this.getWidget(212006);
        this.petSelector.saveBounds();
        this.petSelector.setFlag(580, true);
        this.getWidget(212006).saveBounds();
        this.getWidget(212003).setFlag(4, true);
    }

    protected void onWidgetEvent(Widget w) {
        switch(w.getIndex()) {
            case 212006:
                // The popup opens only when the cursor rests on an existing pet.
                if (this.getSelectedPet() == null) { // 找不到选中的宠物则不执行
                    return;
                }

                String[] mType = new String[]{"查看", "购买"};
                // The reply returns as event 1789450000 to onEvent.
                NetworkManager.getInstance().showPopup(-1, -1, 1, -1, 0, mType, this);
            default:
        }
    }

    public void onEvent(int id, Widget source) {
        super.onEvent(id, source);
        if (id == 1789450000)
            this.handleMenuChoice();
    }

    public void handleMenuChoice() {
        // Checked again because handleMessage may remove pets between the popup and its reply.
        if (this.getSelectedPet() == null)
            return;

        String choice = this.settings.getPopupText(10);
        if (choice.equals("查看")) {
            MainCanvas.setNetWaiting(true, false);
            // Field 0 is cast to IntValue, so each pet's first record must be one or the cast
            // throws.
            MessageSender.getInstance().send(1127, new ByteItem((byte) 16), new IntValue(GameState.activeTile.getFlags()),
                    (IntValue) this.getSelectedPet()[0]);
        } else if (choice.equals("购买")) {
            MainCanvas.setNetWaiting(true, false);
            // The buy request uses tag 4 and appends byte 1 after the pet's field 0.
            MessageSender.getInstance().send(1731, new ByteItem((byte) 4), new IntValue(GameState.activeTile.getFlags()), (IntValue) this.getSelectedPet()[0], new ByteItem((byte) 1));
        }
    }

    protected void onWidgetOpen(Widget w) {
        switch(w.getIndex()) {
            case 212006:
                // An empty list leaves the panels untouched.
                if (this.petList.size() <= 0)
                    return;

                this.refreshDetail();
                this.refreshStats();
            default:
        }
    }

    protected void onWidgetFocus(Widget w) {
        switch(w.getIndex()) {
            case 212006:
                // Focus is handled exactly like open.
                this.onWidgetOpen(w);
            default:
        }
    }

    protected void onWidgetClose(Widget w) {
        switch(w.getIndex()) {
            case 212006:
                this.clearDisplay();
            default:
        }
    }

    void refreshList() { // 刷新列表显示
        this.petSelector.clear();
        if (this.petList.size() <= 0)
            return;

        // Rebuilds every cell from petList, each name drawn in color 6.
        for (int i = 0; i < this.petList.size(); ++i) {
            Record2[] pet = (Record2[]) this.petList.elementAt(i);
            TextItem item = new TextItem(pet[1].toString(), GameText.colorValues[6]);
            this.petSelector.setCell(item, i);
        }

    }

    void refreshDetail() { // 刷新详细信息面板
        TextItem target = (TextItem) this.getWidget(212003);
        target.clear();
        if (this.getSelectedPet() == null)
            return;

        Overlay object = new Overlay();
        // Overlay slots 4, 2, 6 and 7 take fields 1, 2, 3 and 6.
        object.setSlot((byte) 4, this.getSelectedPet()[1]);
        object.setSlot((byte) 2, this.getSelectedPet()[2]);
        object.setSlot((byte) 6, this.getSelectedPet()[3]);
        object.setSlot((byte) 7, this.getSelectedPet()[6]);
        target.setItem(object.build());
    }

    void refreshStats() { // 刷新宠物属性面板
        // The same call clearDisplay uses to empty the panel before the lines are added.
        this.statsView.updateFlags();
        if (this.getSelectedPet() != null) {
            StringBuffer buffer = StringUtil.append((StringBuffer) null, "*9宠物等级：");
            StringUtil.append(buffer, this.getSelectedPet()[5].getCount());
            this.statsView.addItem(buffer.toString());
            buffer = StringUtil.append((StringBuffer) null, "*9出售价格：");
            StringUtil.append(buffer, this.getSelectedPet()[4].toString());
            this.statsView.addItem(buffer.toString());
        }

        StringBuffer buffer = StringUtil.append((StringBuffer) null, "背包银两:");
        StringUtil.append(buffer, MainCanvas2.getInstance().getIntProperty((byte) 56));
    }

    void clearDisplay() {
        ((TextItem) this.getWidget(212003)).clear();
        this.statsView.updateFlags();
    }

    public void onRefresh() {
        this.refreshList();
        this.refreshDetail();
        this.refreshStats();
    }

    Record2[] getSelectedPet() {
        Record2[] result = null;
        // Yields null when the cursor index is at or past the end, e.g. index 3 with 3 pets.
        if (this.petSelector.getSelectedIndex() < this.petList.size())
            result = (Record2[]) this.petList.elementAt(this.petSelector.getSelectedIndex());
        return result;
    }

    public void handleMessage(MessageSender message) {
        // Byte 0 of the message selects the subtype.
        switch(message.getByte(0)) {
            case 2:
                // The count sits at int index 3 and records start at 4, seven each, so pet n
                // starts at 4 + 7n; e.g. the second pet starts at 11. New pets are appended to
                // those already held.
                int length = 7;
                for (int it = 0; it < message.getIntAt(3 + 0); ++it) {
                    int base = 3 + (0 + 1);
                    Record2[] pet = StringUtil.readRecords(length, base + it * length, message);
                    this.petList.addElement(pet);
                }

                if (this.petList.size() > 0) {
                    this.petSelector.expandToFit(this.petList.size());
                    this.refreshList();
                }
                break;
            case 4:
                int it = 0;

                // Removes the first pet whose field 0 count equals the int at index 1; the screen
                // is refreshed whether or not one matched.
                while (it < this.petList.size()) {
                    Record2[] pet = (Record2[]) this.petList.elementAt(it);
                    if (pet[0].getCount() == message.getIntAt(1)) {
                        this.petList.removeElement(pet);
                        if (this.petList.size() > 0)
                            this.petSelector.expandToFit(this.petList.size());
                        break;
                    }

                    ++it;
                }

                this.onRefresh();
                break;
        }
    }
}
