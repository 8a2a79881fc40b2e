/*
 * Pages through task rows fetched from the server with message 1403 sub-command 6, sending the
 * page, server id and selected tab. handleMessage stores each row as 11 records, and onRefresh
 * draws each row as three list cells: name with level, status text and status icon. The place
 * records in fields 6 to 10 of a row are split into taskNames. A list click offers them in a popup
 * after a description entry, and selectTask then opens the task panel or goes to the picked place.
 * Tab 2 replaces the rows with two fixed query entries and sets taskRows to null.
 */
package unnamed;

import java.util.Vector;

public class TaskEventPanel extends WidgetScreen {
    public ItemGrid tabPanel;
    Vector taskNames = new Vector();
    public ListView taskList;
    public IconRef statusColor;
    public short eventId;
    /**
     * Working copy of the page that each widget event takes from currentPage4. The page buttons
     * move it and updatePage then applies it.
     */
    byte pendingPage;
    public byte currentPage4;
    // the tab whose pages currentPage4 counts
    byte requestedTab;
    /**
     * Page total from the last server reply, 0 until the first one arrives. It bounds the next
     * button and sets which page buttons can be selected.
     */
    public byte pageCount;
    public byte serverId;
    public int selectedIndex;
    /**
     * Each element is a Record2[] of 11 fields. It is null while tab 2 is shown, and each user
     * checks for that or recreates it.
     */
    public Vector taskRows;
    final byte STATE_IDLE = 0;
    final byte STATE_WAIT = 1;
    final byte STATE_ACTIVE = 2;
    final byte STATE_SETTLE = 3;
    final byte STATE_ENDED = 4;
    final byte STATE_FIVE = 5;
    final byte STATE_SIX = 6;
    final byte STATE_SEVEN = 7;
    final byte STATE_EIGHT = 8;
    final byte STATE_NINE = 9;
    final byte STATE_TEN = 10;
    public byte mode = 0;
    final byte PAGE_FIRST = 0;
    final byte PAGE_SECOND = 1;
    final byte PAGE_THIRD = 2;
    final byte PAGE_FOURTH = 3;
    final byte PAGE_FIFTH = 4;

    /**
     * Pages count from 1, so page 1 and a page count of 0 are the start state until a reply
     * arrives.
     */
    protected void onCreate() {
        super.onCreate();
        showTip(13);
        this.mode = (byte) 0;
        this.pendingPage = (byte) 0;
        this.currentPage4 = (byte) 1;
        this.pageCount = (byte) 0;
        this.serverId = Config.serverId;
        this.selectedIndex = 0;
        this.tabPanel = (ItemGrid) getWidget(215001);
        int tabSize = this.tabPanel.getItemCount();
        for (int i = 0; i < tabSize; i++) {
            // Each tab gets a shortcut key, 28 plus its index, all bound to the tab widget.
            bindWidgetKey(28 + i, 215001);
        }
        this.tabPanel.setFlag(67108864, true);
        this.tabPanel.setFlag(16, true);
        this.tabPanel.setFlag(32, true);
        ((TextItem) getWidget(215005)).setSelectable(false);
        this.taskList = (ListView) getWidget(215002);
        this.taskList.clear();
        this.taskRows = new Vector();
        this.taskList.setFlag(836, true);
    }

    protected void onWidgetEvent(Widget widget) {
        this.pendingPage = this.currentPage4;
        byte count = this.pageCount;
        switch (widget.getIndex()) {
            case 215002: {
                // On tab 2 only list positions 0 and 3 do something, matching the two cells that
                // onWidgetOpen places there.
                if (this.tabPanel.getSelectedIndex() == 2) {
                    if (this.taskList.getSelectedIndex() == 0) {
                        ((GuildPanel) UiManager.getInstance().openWidget(113)).setWidgetShown(113007, false);
                        MessageSender.getInstance().send(1518, new ByteItem((byte) 2));
                        return;
                    }
                    if (this.taskList.getSelectedIndex() == 3) {
                        GuildRankPage gatheringPanel = (GuildRankPage) UiManager.getInstance().openWidget(403);
                        gatheringPanel.getWidget(403007).setFlag(1604, true);
                        MessageSender.getInstance().send(1139, new ByteItem((byte) 1), new ByteItem((byte) 1));
                    }
                    break;
                }
                // Selection past the last stored row, for example on an empty list, opens nothing.
                if (this.taskList.getSelectedRowNumber() >= this.taskRows.size()) {
                    break;
                }
                if (this.taskNames.size() < 0) {
                    Record2[] row = (Record2[]) this.taskRows.elementAt(this.taskList.getSelectedRowNumber());
                    MessageSender.getInstance().send(1403, new ByteItem((byte) 15), row[0]);
                    TaskPanel oPanel1 = (TaskPanel) UiManager.getInstance().getScreen(74);
                    oPanel1.groupIndex = this.selectedIndex;
                    oPanel1.groupSlot = this.currentPage4;
                    break;
                }
                // first entry opens the description, the rest one per linked record
                String[] options = new String[1 + this.taskNames.size()];
                options[0] = "任务说明";
                for (int i = 0; i < this.taskNames.size(); i++) {
                    options[1 + i] = ((Record2[]) this.taskNames.elementAt(i))[3].toString();
                }
                NetworkManager.getInstance().showPopup(this.taskList.getX(), this.taskList.getY(), 1, 36, 0, options, this);
                break;
            }
            case 215005:
                // Prev and next keep pendingPage within 1..pageCount. For example, on page 3 of 3,
                // next leaves it at 3 and updatePage sends nothing.
                if (this.pendingPage > 1) {
                    this.pendingPage--;
                }
                updatePage();
                break;
            case 215006:
                if (this.pendingPage < count) {
                    this.pendingPage++;
                }
                updatePage();
                break;
            default:
                break;
        }
    }

    protected void onWidgetOpen(Widget widget) {
        // Any open event on tab 2 rebuilds the fixed entries, before the widget's own index is
        // checked.
        if (this.tabPanel.getSelectedIndex() == 2) {
            this.taskList.clear();
            this.taskRows = null;
            TextItem oItem1 = new TextItem("比武大会活动查询", 16580532);
            this.taskList.setCell(oItem1, 0);
            TextItem oItem2 = new TextItem("群英会活动查询", 16580532);
            this.taskList.setCell(oItem2, 3);
            return;
        }
        if (widget.getIndex() == 215001) {
            // A tab change resets to page 1, so the request asks for the first page of the new
            // tab.
            if (this.requestedTab != this.tabPanel.getSelectedIndex()) {
                this.requestedTab = (byte) this.tabPanel.getSelectedIndex();
                this.currentPage4 = (byte) 1;
            }
            if (this.taskRows == null) {
                this.taskRows = new Vector();
            }
            MessageSender.getInstance().send(1403, new ByteItem((byte) 6), new ByteItem(this.currentPage4), new ByteItem(Config.serverId), new ByteItem((byte) this.tabPanel.getSelectedIndex()));
            onRefresh();
        } else if (widget.getIndex() == 215002) {
            // Rebuilds the place list from the row the selection is now on, before any popup built
            // from it.
            this.taskNames.removeAllElements();
            if (this.taskList.getSelectedRowNumber() < this.taskRows.size()) {
                Record2[] row = (Record2[]) this.taskRows.elementAt(this.taskList.getSelectedRowNumber());
                StringUtil.splitInto(row[6].toString(), this.taskNames);
                StringUtil.splitInto(row[7].toString(), this.taskNames);
                StringUtil.splitInto(row[8].toString(), this.taskNames);
                StringUtil.splitInto(row[9].toString(), this.taskNames);
                StringUtil.splitInto(row[10].toString(), this.taskNames);
            }
        }
    }

    public void onRefresh() {
        // With one page or fewer, both page buttons are made unselectable.
        if (this.pageCount <= 1) {
            ((TextItem) getWidget(215006)).setSelectable(false);
            ((TextItem) getWidget(215005)).setSelectable(false);
        }
        if (this.pageCount > 1) {
            // With more pages, the ends disable one button, for example page 1 of 4 disables prev
            // only, and middle pages enable both.
            if (this.currentPage4 == this.pageCount) {
                ((TextItem) getWidget(215006)).setSelectable(false);
                ((TextItem) getWidget(215005)).setSelectable(true);
            } else if (this.currentPage4 == 1) {
                ((TextItem) getWidget(215005)).setSelectable(false);
                ((TextItem) getWidget(215006)).setSelectable(true);
            } else if (this.currentPage4 < this.pageCount && this.currentPage4 > 1) {
                ((TextItem) getWidget(215005)).setSelectable(true);
                ((TextItem) getWidget(215006)).setSelectable(true);
            }
        }
        // Returns before clearing when taskRows is null, so the fixed tab 2 entries stay on the
        // list.
        this.taskList.setSelectedIndex(0);
        if (this.taskRows == null) {
            return;
        }
        this.taskList.clear();
        for (int i = 0; i < this.taskRows.size(); i++) {
            Record2[] row = (Record2[]) this.taskRows.elementAt(i);
            TextItem oItem1 = new TextItem("", 100, 0);
            oItem1.setFlag(67108864, false);
            StringBuffer buf = StringUtil.append((StringBuffer) null, ((StringValue) row[1]).toString());
            StringUtil.append(buf, "(");
            StringUtil.append(buf, row[2].getCount());
            StringUtil.append(buf, "级");
            StringUtil.append(buf, ")");
            oItem1.setText(buf.toString());
            oItem1.color = GameText.colorValuesAlt[((ByteItem) row[3]).value];
            this.taskList.setCell(oItem1, i * 3);
            TextItem oItem2 = new TextItem("", 0, 0);
            TextItem oStateItem = new TextItem("", 0, 0);
            // Status 2, 3 and 1 each get their own text and icon frame. Any other status leaves
            // the text empty and the icon cell blank.
            if (row[4].getCount() == 2) {
                oItem2.setText("完成");
                this.statusColor = new IconRef(5271017, 4);
                oStateItem.setIcon(this.statusColor);
            } else if (row[4].getCount() == 3) {
                oItem2.setText("失败");
                this.statusColor = new IconRef(5271017, 0);
                oStateItem.setIcon(this.statusColor);
            } else if (row[4].getCount() == 1) {
                oItem2.setText("未完");
                this.statusColor = new IconRef(5271017, 1);
                oStateItem.setIcon(this.statusColor);
            }
            // Cell i*3+1 holds the status text and i*3+2 the icon, so a list index divided by 3
            // gives the row.
            oItem2.color = GameText.colorValuesAlt[row[3].getCount()];
            this.taskList.setCell(oItem2, (i * 3) + 1);
            this.taskList.setCell(oStateItem, (i * 3) + 2);
        }
    }

    /**
     * Does nothing when the page is unchanged. Otherwise it commits the page, updates the buttons
     * and requests that page for the current tab.
     */
    public void updatePage() {
        if (this.pendingPage != this.currentPage4) {
            this.currentPage4 = this.pendingPage;
            if (this.currentPage4 == this.pageCount) {
                ((TextItem) getWidget(215006)).setSelectable(false);
                ((TextItem) getWidget(215005)).setSelectable(true);
            } else if (this.currentPage4 == 1) {
                ((TextItem) getWidget(215005)).setSelectable(false);
                ((TextItem) getWidget(215006)).setSelectable(true);
            } else if (this.currentPage4 < this.pageCount && this.currentPage4 > 1) {
                ((TextItem) getWidget(215005)).setSelectable(true);
                ((TextItem) getWidget(215006)).setSelectable(true);
            }
            MessageSender.getInstance().send(1403, new ByteItem((byte) 6), new ByteItem(this.currentPage4), new ByteItem(Config.serverId), new ByteItem((byte) this.tabPanel.getSelectedIndex()));
        }
    }

    public void onEvent(int event, Widget widget) {
        super.onEvent(event, widget);
        if (event == 1789450000) {
            selectTask();
        } else if (event == getType() + 2) {
            MainCanvas.setNetWaiting(true, false);
            // The selected list index is divided by 3 to reach its row, since each row takes three
            // cells.
            Record2[] row = (Record2[]) this.taskRows.elementAt(this.taskList.getSelectedIndex() / 3);
            MessageSender.getInstance().send(1403, new ByteItem((byte) 7), new IntValue(this.selectedIndex), row[0], new ByteItem(this.currentPage4), new ByteItem(Config.serverId));
        }
    }

    public void selectTask() {
        // Popup entry 0 is the description. Entries from 1 on map to taskNames at focus - 1, and a
        // negative index does nothing.
        int focus = this.settings.getPopupIndex(10);
        int index = this.taskList.getSelectedIndex() / 3;
        Record2[] row = (Record2[]) this.taskRows.elementAt(index);
        if (focus == 0) {
            // Sub-command 15 with the row's first record asks for its details, and the opened
            // panel is given the current index and page.
            MessageSender.getInstance().send(1403, new ByteItem((byte) 15), row[0]);
            TaskPanel oPanel1 = (TaskPanel) UiManager.getInstance().openWidget(74);
            oPanel1.groupIndex = this.selectedIndex;
            oPanel1.groupSlot = this.currentPage4;
        } else if (focus > 0) {
            openTask(focus - 1);
        }
    }

    void openTask(int index) {
        // An index past the list is ignored, so a stale popup cannot read outside taskNames.
        if (index >= this.taskNames.size()) {
            return;
        }
        Record2[] row = (Record2[]) this.taskNames.elementAt(index);
        UiManager.getInstance().closeScreens(0);
        // places on this stage are walked to, others are asked of the server (1145)
        if (row[0].getCount() == GameMap.getInstance().getStageId()) {
            this.gameState.moveTo(row[0].getCount(), row[1].getCount(), row[2].getCount());
        } else {
            MainCanvas.setNetWaiting(true, false);
            MessageSender.getInstance().send(1145, new ByteItem((byte) 0), (IntValue) row[0], new ByteItem((byte) row[1].getCount()), new ByteItem((byte) row[2].getCount()));
        }
    }

    public void handleMessage(MessageSender message) {
        // Byte 3 is stored as serverId and is also used below as the number of rows. Each row of
        // 11 records is read from position 6 + 11*i.
        this.eventId = message.getShort(1);
        this.pageCount = message.getByte(2);
        this.serverId = message.getByte(3);
        if (this.taskRows == null) {
            this.taskRows = new Vector();
        }
        if (this.pageCount > 0) {
            this.taskList.setSelectedIndex(0);
            this.taskRows.removeAllElements();
            int size = 11;
            for (int i = 0; i < message.getByte(3); i++) {
                Record2[] row = StringUtil.readRecords(size, (size * i) + 6, message);
                this.taskRows.addElement(row);
                // The first row also seeds taskNames, so the popup has places before the user
                // moves the selection.
                if (i == 0) {
                    this.taskNames.removeAllElements();
                    StringUtil.splitInto(row[6].toString(), this.taskNames);
                    StringUtil.splitInto(row[7].toString(), this.taskNames);
                    StringUtil.splitInto(row[8].toString(), this.taskNames);
                    StringUtil.splitInto(row[9].toString(), this.taskNames);
                    StringUtil.splitInto(row[10].toString(), this.taskNames);
                }
            }
            onRefresh();
            return;
        }
        // A reply with no pages clears the rows so the list shows empty.
        this.taskRows.removeAllElements();
        onRefresh();
    }
}
