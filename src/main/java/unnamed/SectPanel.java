/*
 * Shows a profile built from the Record2[] array passed to setData, with a detail list, an icon
 * sprite from the matching tile, and twelve slot widgets. Field 12 holds the number of slot
 * entries; each entry has six fields starting at 13+6i, and the slot number at 14+6i ties the
 * entry to widget 18010 plus that number. The action grid sends sparring, gift, chat, friend,
 * tile-removal and guild-invite actions that use fields 0 and 1. Slot activation offers a "查看"
 * popup whose result goes through onEvent to sendSelectedAction.
 */
package unnamed;

public class SectPanel extends WidgetScreen {

    // 控件ID
    public final int ID_TITLE = 18000;
    public final int ID_DETAIL_LIST = 18001;
    public final int ID_NAME_TEXT = 18002;
    public final int ID_ACTION = 18005;
    public final int ID_ICON = 18009;
    public final int ID_BORDER = 18024;
    public final int ID_SLOT_1 = 18011;
    /**
     * The slot ids run from 18011 to 18022, which are the same bounds that getSlotIndex and
     * refreshSlotTip check.
     */
    public final int ID_SLOT_2 = ID_SLOT_1 + 1;
    public final int ID_SLOT_3 = ID_SLOT_1 + 2;
    public final int ID_SLOT_4 = ID_SLOT_1 + 3;
    public final int ID_SLOT_5 = ID_SLOT_1 + 4;
    public final int ID_SLOT_6 = ID_SLOT_1 + 5;
    public final int ID_SLOT_7 = ID_SLOT_1 + 6;
    public final int ID_SLOT_8 = ID_SLOT_1 + 7;
    public final int ID_SLOT_9 = ID_SLOT_1 + 8;
    public final int ID_SLOT_10 = ID_SLOT_1 + 9;
    public final int ID_SLOT_11 = ID_SLOT_1 + 10;
    public final int ID_SLOT_12 = ID_SLOT_1 + 11;
    /**
     * Offset of the slot-number field within each six-field entry: entry i has its count at 13+6i,
     * slot at 14+6i, name at 15+6i, level at 16+6i, the value sent by sendSelectedAction at 17+6i,
     * and icon at 18+6i. For example, entry 2 uses fields 25 to 30.
     */
    public final int SLOT_FIELD_BASE = 14;
    Record2[] sectData;
    /**
     * Takes whatever tile is active when the screen is built; setData replaces it with the tile
     * found for sectData[0].
     */
    private Format currentTile = GameState.activeTile;

    protected void onCreate() {
        super.onCreate();
        showTip(6);
        refreshInfo();
        getWidget(ID_BORDER).setFlag(2, true);
        getWidget(ID_NAME_TEXT).setFlag(4, true);
        getWidget(ID_DETAIL_LIST).setFlag(576, true);
        getWidget(ID_ACTION).setFlag(40, true);
        for (int i = 0; i < 12; i++) {
            getWidget(ID_SLOT_1 + i).setFlag(8, true);
        }

    }

    public void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {
            case ID_ACTION: {
                    // The grid position selects the action. Positions 0 to 3 and 5 use the id in
                    // field 0 (field 1 for position 5) and the name in field 1, so sectData must
                    // be set first.
                    switch (((ItemGrid) this.getWidget(ID_ACTION)).getSelectedIndex()) {
                        case 0:// 切磋
                            MessageSender.getInstance().send(1127, new ByteItem((byte) 15), new IntValue(sectData[0].getCount()));
                            break;
                        case 1:// 赠送
                            ((GiftScreen) UiManager.getInstance().openWidget(19)).setItemInfo(sectData[0].getCount(), ((StringValue) sectData[1]).toString());
                            break;
                        case 2: // 密聊
                            ChatPanel cp = (ChatPanel) UiManager.getInstance().getScreen(21);
                            ((ItemGrid) cp.getWidget(21015)).setSelectedIndex(2);
                            cp.openChat(sectData[1].toString());
                            break;
                        case 3: // 加好友
                            settings.addFriend(sectData[0].getCount(), sectData[1].toString());
                            break;
                        case 4:
                            if (currentTile != null) gameState.removeTile(currentTile.getFlags());
                            break;
                        case 5: // 邀请加入帮派
                            MessageSender.getInstance().send(1019, new ByteItem((byte) 29), new IntValue(sectData[1].getCount()), new StringValue(sectData[1].toString()));
                        default:
                            break;
                    }
                    break;
                }
            case ID_SLOT_1:
            case ID_SLOT_2:
            case ID_SLOT_3:
            case ID_SLOT_4:
            case ID_SLOT_5:
            case ID_SLOT_6:
            case ID_SLOT_7:
            case ID_SLOT_8:
            case ID_SLOT_9:
            case ID_SLOT_10:
            case ID_SLOT_11:
            case ID_SLOT_12: {
                    // The popup is placed at the slot's centre and offered only when hasSlotItem
                    // finds a filled entry for that slot.
                    int x = widget.getCenterX();
                    int y = widget.getCenterY();
                    if (hasSlotItem(this.getSlotIndex())) {
                        String[] menus = {"查看"};
                        NetworkManager.getInstance().showPopup(x, y, 1, -1, 0, menus, this);
                    }
                    break;
                }
        }
    }

    public void onEvent(int eventId, Widget widget) {
        super.onEvent(eventId, widget);
        // The popup choice from a slot; sendSelectedAction finds the entry for the focused slot.
        if (eventId == 1789450000) {
            sendSelectedAction();
        }
    }

    public void onWidgetOpen(Widget widget) {
        switch (widget.getIndex()) {
            case ID_ACTION:
                // Focus on the action grid drops any slot tip.
                this.popup = null;
                break;
            case ID_SLOT_1:
            case ID_SLOT_2:
            case ID_SLOT_3:
            case ID_SLOT_4:
            case ID_SLOT_5:
            case ID_SLOT_6:
            case ID_SLOT_7:
            case ID_SLOT_8:
            case ID_SLOT_9:
            case ID_SLOT_10:
            case ID_SLOT_11:
            case ID_SLOT_12:
                refreshSlotTip();
                break;
        }
    }

    public void onRefresh() {
    }

    /**
     * Stores the data and makes the tile with id sectData[0] both the global active tile and this
     * screen's tile before redrawing.
     */
    public void setData(Record2[] rrd) {
        this.sectData = rrd;
        GameState.activeTile = GameState.findTileById(sectData[0].getCount());
        currentTile = GameState.activeTile;
        refreshInfo();
    }

    public void sendSelectedAction() {
        int idx = this.getSlotIndex();
        // Sends a 1032 sub 3 request for the first entry whose slot matches the focused slot, with
        // field 17+6i and the profile id. If no entry matches, nothing is sent.
        for (int i = 0; i < this.sectData[12].getCount(); ++i) {
            if (this.sectData[SLOT_FIELD_BASE + 6 * i].getCount() == idx) {
                MessageSender.getInstance().send(1032, new ByteItem((byte) 3), new IntValue(sectData[17 + 6 * i].getCount()), new IntValue(sectData[0].getCount()));
                break;
            }
        }
    }

    /**
     * True only for a slot number in 1..12 that has an entry with a non-zero icon field. A value
     * of -1 (focus not on a slot) is rejected before sectData is read.
     */
    public boolean hasSlotItem(int index) {
        if (index == -1) {
            return false;
        }
        for (int j = 0; j < this.sectData[12].getCount(); ++j) {
            if (this.sectData[SLOT_FIELD_BASE + 6 * j].getCount() == index && this.sectData[18 + 6 * j].getCount() != 0) {
                return true;
            }
        }
        return false;
    }

    public void refreshInfo() {
        // Each slot first gets frame i of the default icon, so slots with no entry in the data
        // keep a blank look.
        for (int i = 0; i < 11; i++) {
            IconRef ray = new IconRef(5241616, i);
            ((TextItem) this.getWidget(ID_SLOT_1 + i)).setIcon(ray);
        }
        IconRef ray = new IconRef(5241616, 11);
        ((TextItem) this.getWidget(ID_SLOT_12)).setIcon(ray);
        // Before setData runs, as on the call from onCreate, only the default slot icons are
        // drawn.
        if (sectData == null) {
            return;
        }
        TextItem icon = (TextItem) this.getWidget(ID_ICON);
        if (currentTile != null) icon.setSprite(currentTile.createSprite());
        // Each entry paints its slot through setSlot, which skips entries whose count field is 0.
        for (int j = 0; j < this.sectData[12].getCount(); ++j) {
            this.setSlot(this.sectData[13 + 6 * j].getCount(), this.sectData[SLOT_FIELD_BASE + 6 * j].getCount(), this.sectData[18 + 6 * j].getCount());
        }
        ListView lv = (ListView) this.getWidget(ID_DETAIL_LIST);
        ((TextItem) this.getWidget(ID_NAME_TEXT)).setText(sectData[1].toString());

        // The detail cells are written by index rather than in code order: 0 sect, 1 spouse, 2
        // level, 3 封神, 4 popularity and 5 guild.
        StringBuffer sb = StringUtil.append((StringBuffer) null, "门派:");
        sb = StringUtil.append(sb, Format.countName(sectData[3].getCount()));
        lv.setCell(new TextItem(sb.toString(), 0xFFFFFF), 0);

        sb = StringUtil.append((StringBuffer) null, "等级：");
        sb = StringUtil.append(sb, sectData[4].getCount());
        lv.setCell(new TextItem(sb.toString(), 0xFFFFFF), 2);

        sb = StringUtil.append((StringBuffer) null, "人气：");
        sb = StringUtil.append(sb, sectData[6].getCount());
        lv.setCell(new TextItem(sb.toString(), 0xFFFFFF), 4);

        sb = StringUtil.append((StringBuffer) null, "配偶：");
        sb = StringUtil.append(sb, sectData[7].toString());
        lv.setCell(new TextItem(sb.toString(), 0xFFFFFF), 1);


        sb = StringUtil.append((StringBuffer) null, "封神： ");
        sb = StringUtil.append(sb, sectData[9].getCount());
        TextItem sectName = new TextItem(sb.toString(), 0xFFFFFF);
        lv.setCell(sectName, 3);

        sb = StringUtil.append((StringBuffer) null, "帮派：");
        sb = StringUtil.append(sb, sectData[5].toString());
        lv.setCell(new TextItem(sb.toString(), 0xFFFFFF), 5);
    }

    public void setSlot(int count, int slot, int iconId) {
        // Slot numbers are 1-based, so slot 1 maps to widget 18011 and slot 12 to 18022.
        if (count == 0) {
            return;
        }
        IconRef icon = Item2.findIcon(iconId);
        ((TextItem) this.getWidget(ID_SLOT_1 + slot - 1)).setIcon(icon);
        ((TextItem) this.getWidget(ID_SLOT_1 + slot - 1)).setCount(count);
    }

    /**
     * Builds the tip for the focused slot from the entry's name and level. popup is cleared first,
     * so a slot with no entry or an empty name shows no tip.
     */
    public void refreshSlotTip() {
        int index = this.getSlotIndex();
        this.popup = null;
        for (int i = 0; i < this.sectData[12].getCount(); ++i) {
            if (this.sectData[SLOT_FIELD_BASE + 6 * i].getCount() == index) {
                StringBuffer sb = null;
                if (((StringValue) this.sectData[15 + 6 * i]).getString().equals("")) {
                    return;
                }
                sb = StringUtil.append(sb, StringUtil.getItemName(this.sectData[13 + 6 * i].getCount()));
                sb = StringUtil.append(sb, ((StringValue) this.sectData[15 + 6 * i]).getString());
                sb = StringUtil.append(sb, "_");
                // The *2 code goes before the level only when the entry's level is higher than the
                // player property read here.
                if (this.sectData[16 + 6 * i].getCount() > GameState.player.getIntProperty((byte) 11)) {
                    sb = StringUtil.append(sb, "*2");
                }
                sb = StringUtil.append(sb, this.sectData[16 + 6 * i].getCount());
                sb = StringUtil.append(sb, "级");
                if (this.getFocusId() >= 18011 && this.getFocusId() <= 18022) {
                    this.showItemTip(null, sb);
                }
            }
        }
    }

    private int getSlotIndex() {
        int i = -1;
        // Slot widgets give 1 to 12; for example, focus on 18015 gives 18015 % 18010 = 5. Any
        // other focused widget gives -1.
        if (this.focusWidget.getIndex() < 18011 || this.focusWidget.getIndex() > 18022) {
            i = -1;
        } else {
            i = this.focusWidget.getIndex() % 18010;
        }
        return i;
    }
}
