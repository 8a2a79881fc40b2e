/*
 * Shows the player's master in one list, and disciples and team members side by side in a second
 * list, then turns a tap on any entry into a popup of actions. handleMessage parses the relations
 * packet into masterInfo, discipleItems and teamList, and then onRefresh redraws both lists from
 * them. A tap calls showOptions, which records that row's id and name in targetId and targetName.
 * The chosen popup entry arrives in onEvent, which acts on those two fields. For 开除 and 叛师 it
 * first opens a confirmation dialog, and the dialog's confirm event sends the request.
 */
package unnamed;

import java.util.Vector;

public class PlayerMenuPanel extends WidgetScreen {
    /**
     * Set by showOptions from fields 1 and 4 of the last tapped row, then read by every popup
     * action and by both confirmation events.
     */
    public int targetId;
    public String targetName;
    /**
     * Holds the master's five fields in packet order, or null when the packet flags no master;
     * onRefresh and the 55004 tap both branch on null.
     */
    public Record2[] masterInfo;
    /**
     * Each element is a Record2[5] built by readRow, and handleMessage replaces the whole content
     * on every packet.
     */
    public Vector discipleItems = new Vector(2);
    public ListView listView;
    public Vector friendList = new Vector(2);
    public Vector teamList = new Vector(2);

    public void onCreate() {
        super.onCreate();
        showTip(1);
        setCloseHinted(true);
        getWidget(55006).saveBounds();
        getWidget(55011).setFlag(4, true);
        getWidget(55012).setFlag(4, true);
        getWidget(55003).setFlag(4, true);
        ((ListView) getWidget(55004)).setFlag(580, true);
        getWidget(55006).setFlag(576, true);
        // shows what is known (您还未拜师 without a master) until the relations arrive
        onRefresh();
    }

    /**
     * The relations (1132 sub 9, PacketHandler.readMentor): B 1 and the master's row or B 0, B n
     * disciples, B m team members, each {B online, I id, B level, B sect, S name}.
     */
    public void handleMessage(MessageSender m) {
        int index = 1;
        // The flag is read at index 1, so a master row starts at 2 and the index must then skip
        // its five fields. Trace: flag 1 puts the row at 2..6 and the disciple count at 7; two
        // disciples take 8..12 and 13..17, and the team count sits at 18.
        this.masterInfo = m.getByte(index++) == 1 ? readRow(m, index) : null;
        index += this.masterInfo == null ? 0 : 5;
        Vector[] lists = {this.discipleItems, this.teamList};
        for (int k = 0; k < lists.length; ++k) {
            // Clearing first makes each packet replace the lists rather than append to them.
            lists[k].removeAllElements();
            // The count byte is consumed before the loop, and each pass advances the index by one
            // row of five fields.
            for (int i = m.getByte(index++); i > 0; --i, index += 5) {
                lists[k].addElement(readRow(m, index));
            }
        }
        onRefresh();
    }

    /**
     * Copies five consecutive message objects starting at index, matching the row layout that
     * handleMessage walks.
     */
    private Record2[] readRow(MessageSender m, int index) {
        Record2[] row = new Record2[5];
        for (int j = 0; j < 5; ++j) {
            row[j] = m.getObject(index + j);
        }
        return row;
    }

    public void onWidgetOpen(Widget widget) {
    }

    public void onWidgetEvent(Widget widget) {
        String[] options = null;
        Vector rows = null;
        switch (widget.getIndex()) {
            case 55004:
                // Without a master row there is nothing to act on, so the tap is ignored.
                if (this.masterInfo == null) {
                    return;
                }
                showOptions(new String[]{"查看", "私聊", "叛师", "加友", "组队",
                                "交易"}, this.masterInfo,
                        0);
                return;
            case 55006:
                // even rows hold disciples, odd rows hold team members
                switch (((ListView) getWidget(55006))
                        .getSelectedIndex() % 2) {
                    case 0:
                        rows = this.discipleItems;
                        options = new String[]{"查看", "私聊", "开除", "加友", "组队",
                                "交易"};
                        break;
                    case 1:
                        rows = this.teamList;
                        options = new String[]{"查看", "私聊", "加友", "组队",
                                "交易"};
                        break;
                }
                // listView is the 55006 view cached by onRefresh. A selected row past the end of
                // the chosen list, which is a blank cell, opens no popup.
                if ((rows != null) && (rows.size() != 0)
                        && (this.listView.getSelectedIndex()
                        / this.listView.getColumnCount() < rows.size())) {
                    showOptions(options,
                            (Record2[]) (Record2[]) rows.elementAt(this.listView
                                    .getSelectedIndex()
                                    / this.listView.getColumnCount()), 0);
                } else {
                    return;
                }
                return;
        }
    }

    public void onEvent(int eventId, Widget widget) {
        super.onEvent(eventId, widget);
        // The dialogs built below pass base+1 or base+2 as their first event id and base+101 or
        // base+102 as their second. Only the first ids send a request: sub 8 after 开除 and sub 7
        // after 叛师, both naming targetId.
        if (eventId == UiManager.getInstance().getIdBase(55) + 1) {
            MessageSender.getInstance().send(1132,
                    new ShortValue((short) 8), new IntValue(this.targetId));
        } else if (eventId != UiManager.getInstance().getIdBase(55) + 101) {
            if (eventId == UiManager.getInstance().getIdBase(55) + 2) {
                MessageSender.getInstance().send(1132,
                        new ShortValue((short) 7), new IntValue(this.targetId));
            } else if (eventId != UiManager.getInstance().getIdBase(55) + 102
                    && 1789450000 == eventId) {
                // an entry of the popup menu was chosen
                String text = NetworkManager.getInstance().getPopupText(0);
                if (text.equals("查看")) {
                    MessageSender.getInstance().send(1303,
                            new ByteItem((byte) 1), new IntValue(this.targetId));
                } else if (text.equals("私聊")) {
                    ((ChatPanel) UiManager.getInstance().getScreen(21))
                            .openChat(this.targetName);
                } else if (text.equals("开除")) {
                    StringBuffer buffer = StringUtil.append((StringBuffer) null,
                            "解除您与*3");
                    StringUtil.append(buffer, this.targetName);
                    StringUtil.append(buffer, "*0的师徒关系");
                    StringUtil.append(buffer, "需要收取*2");
                    StringUtil.append(buffer, 50000L);
                    StringUtil.append(buffer, "*0的手续费，");
                    StringUtil.append(buffer, "是否确定？");
                    // The confirm answer sends targetId, so it acts on the row that opened this
                    // popup unless another row is tapped first.
                    UiManager.getInstance().showChoiceDialog(buffer.toString(),
                            "", UiManager.getInstance().getIdBase(55) + 1,
                            UiManager.getInstance().getIdBase(55) + 101, false,
                            null, this);
                } else if (text.equals("叛师")) {
                    StringBuffer buffer = StringUtil.append((StringBuffer) null,
                            "离开您的师傅，");
                    StringUtil.append(buffer, "需要收取*2");
                    StringUtil.append(buffer, 50000L);
                    StringUtil.append(buffer, "*0的手续费，");
                    StringUtil.append(buffer, "3天内不能拜他人为师，是否确定？");
                    UiManager.getInstance().showChoiceDialog(buffer.toString(),
                            "", UiManager.getInstance().getIdBase(55) + 2,
                            UiManager.getInstance().getIdBase(55) + 102, false,
                            null, this);
                } else if (text.equals("加友")) {
                    NetworkManager.getInstance()
                            .addFriend(0, this.targetName);
                } else if (text.equals("组队")) {
                    this.gameState.inviteToTeam(this.targetId);
                } else if (text.equals("交易")) {
                    // Reselects the list as onWidgetEvent does, but focus on 55004 overrides it
                    // with the master row. Mode 1 reopens the popup as a second level offering the
                    // two trade choices.
                    String[] tradeOptions = {"物品交易", "宠物交易"};
                    Vector rows = null;
                    switch (((ListView) getWidget(55006))
                            .getSelectedIndex() % 2) {
                        case 0:
                            rows = this.discipleItems;
                            break;
                        case 1:
                            rows = this.teamList;
                            break;
                    }
                    if (getFocusId() == 55004) {
                        showOptions(tradeOptions, this.masterInfo,
                                1);
                        return;
                    }
                    if ((rows != null) && (rows.size() != 0)) {
                        showOptions(tradeOptions,
                                (Record2[]) (Record2[]) rows.elementAt(((ListView) getWidget(55006))
                                        .getSelectedIndex()
                                        / ((ListView) getWidget(55006))
                                        .getColumnCount()), 1);
                        // Returning here keeps screens 28 and 29 open while the trade popup is
                        // showing.
                        return;
                    }
                    return;
                } else if (text.equals("物品交易")) {
                    // The last byte is 0 for an item trade and 1 for a pet trade; both are
                    // addressed to targetId.
                    MessageSender.getInstance().send(1056,
                            new ByteItem((byte) 1), new IntValue(
                                    this.targetId), new ByteItem((byte) 0));
                } else if (text.equals("宠物交易")) {
                    MessageSender.getInstance().send(1056,
                            new ByteItem((byte) 1), new IntValue(
                                    this.targetId), new ByteItem((byte) 1));
                }
                UiManager.getInstance().removeScreen(28);
                UiManager.getInstance().removeScreen(29);
            }
        }
    }

    public void onRefresh() {
        TextItem texts;
        // Either list widget may be absent, so each section returns early instead of touching a
        // null view.
        if (getWidget(55004) == null) {
            return;
        }
        ((ListView) getWidget(55004)).clear();
        if (this.masterInfo == null) {
            texts = new TextItem("", 80, (byte) 0);
            texts.setText("您还未拜师");
            texts.color = GameText.colorValues[4];
            ((ListView) getWidget(55004))
                    .setCell(texts, 2);
        } else if (this.masterInfo[0].getCount() == 0) {
            texts = new TextItem("", 50, (byte) 0);
            texts.color = GameText.colorValues[10];
            texts.setText(((StringValue) this.masterInfo[4]).getString());
            ((ListView) getWidget(55004))
                    .setCell(texts, 1);
            texts = new TextItem("", 80, (byte) 0);
            texts.color = GameText.colorValues[10];
            texts.setText("---");
            ((ListView) getWidget(55004))
                    .setCell(texts, 2);
        } else {
            texts = new TextItem("", 50, (byte) 0);
            texts.color = GameText.colorValues[0];
            texts.setText(((StringValue) this.masterInfo[4]).getString());
            ((ListView) getWidget(55004))
                    .setCell(texts, 1);
            texts = new TextItem("", 80, (byte) 0);
            texts.color = GameText.colorValues[0];
            texts
                    .setText(""
                            + GameText.mapNamesExtra[this.masterInfo[3]
                            .getCount()]
                            + "");
            ((ListView) getWidget(55004))
                    .setCell(texts, 2);
            texts = new TextItem("", 50, (byte) 0);
            texts.color = GameText.colorValues[0];
            texts.setText("" + ((ByteItem) this.masterInfo[2]) + "");
            ((ListView) getWidget(55004))
                    .setCell(texts, 3);

        }
        if (getWidget(55006) == null) {
            return;
        }
        this.listView = ((ListView) getWidget(55006));
        this.listView.clear();
        int size = this.listView.getColumnCount();
        // Sizes the list to the longer of the two lists, one row per entry. Example: three
        // disciples, one team member and two columns give expandToFit(6), with disciples in cells
        // 0, 2 and 4 and the team member in cell 1.
        int infoIndex = this.teamList.size() >= this.discipleItems.size()
                ? this.teamList.size()
                : this.discipleItems
                .size();
        if (infoIndex > 0) {
            this.listView.expandToFit(size * infoIndex);
        }
        if (this.teamList != null) {
            infoIndex = this.teamList.size();
            for (int i = 0; i < infoIndex; i++) {
                addRow(this.listView, i * size + 1,
                        (Record2[]) (Record2[]) this.teamList
                                .elementAt(i));
            }
        }
        if (this.discipleItems != null) {
            infoIndex = this.discipleItems.size();
            for (int i = 0; i < infoIndex; i++) {
                addRow(this.listView, i * size,
                        (Record2[]) (Record2[]) this.discipleItems
                                .elementAt(i));
            }
        }
    }

    // status flags with the bits of mask cleared, then flags set
    public static int maskBits(int flags, int mask) {
        // Operator precedence makes this (~mask & statusFlags) | flags. Example: statusFlags 1011,
        // mask 0011 and flags 0100 give 1000 | 0100 = 1100.
        return ~mask & GameScene.statusFlags | flags;
    }

    private void showOptions(String[] options, Record2[] fields,
                             int mode) {
        // Fields 1 and 4 hold the id and the name, and these casts fail if a row carries other
        // types there.
        this.targetId = ((IntValue) fields[1])
                .getCount();
        this.targetName = ((StringValue) fields[4]).getString();
        // Mode 0 opens the first-level action menu and mode 1 the trade submenu. The chosen entry
        // is handled in onEvent under event 1789450000.
        NetworkManager.getInstance().showPopup(-1, -1, 1, -1, mode, options, this);
    }

    public void addRow(ListView view, int i, Record2[] fields) {
        int color;
        // Field 0 set to zero gives colour 10, otherwise colour 0, as for the master row. The name
        // is cut to 8 by StringUtil.truncate.
        if (fields[0].getCount() == 0) {
            color = GameText.colorValues[10];
        } else {
            color = GameText.colorValues[0];
        }
        TextItem cell = new TextItem("", 60, (byte) 0);
        cell.color = color;
        cell.setText(StringUtil.truncate(
                ((StringValue) fields[4]).getString(), 8));
        view.setCell(cell, i);
    }
}
