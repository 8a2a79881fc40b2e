/*
 * Shows a paged three-column list of member records taken from one of two vectors on screen 34
 * (cast to MentorPanel), and turns a selected row into popup commands. A tab grid sets listMode
 * and copies that source's page number and page bound into this screen, then setMembers rebuilds
 * the headers, rows and rank-based menus. onMenuSelect acts on the chosen label: it either sends a
 * request through MessageSender or opens a confirm dialog. onEvent matches that dialog's answer
 * against offsets from UiManager.getIdBase(54). adjustCount writes page steps back to the shared
 * panel and asks the server for that page.
 */
package unnamed;

import java.util.Vector;

public class MemberListPanel2 extends WidgetScreen {
    /**
     * Page number of the active source, copied from panel.flag (list mode 0) or panel.counter
     * (list mode 1), and loaded into currentPage before each turnPage call.
     */
    public int selectedValue;
    public int selectedRow;
    public String title;
    /**
     * Appointment code set in onMenuSelect (3, or 5 to 9) and sent with the request when the +2
     * confirm event arrives in onEvent.
     */
    public byte actionType;
    /**
     * 0 reads discipleItems and 1 reads partnerItems; for any other value most branches below do
     * nothing.
     */
    public byte listMode;
    /**
     * Passed as the last argument to turnPage; copied from panel.menuMode or panel.subMode when a
     * tab opens.
     */
    public byte tabIndex;
    /**
     * Nested popup for the first command label; buildMenus fills it only for rank 1, otherwise it
     * keeps its earlier value.
     */
    String[] menuItems = null;
    /**
     * Full command list for list mode 0, used by showMemberMenu only when the selected member's
     * field 2 is above the player's rank.
     */
    public String[] currentMenu = null;

    @Override
    public void onCreate() {
        super.onCreate();
        addFlag((byte) 16);
        this.listMode = (byte) 0;
        this.tabIndex = (byte) 1;
        // Row count of the list becomes the page size that every page request sends.
        Config.pageIndex = (byte) ((ListView) getWidget(54007)).getRowCount();
        getWidget(54004).setFlag(4, true);
        getWidget(54005).setFlag(4, true);
        getWidget(54006).setFlag(4, true);
        getWidget(54007).setFlag(580, true);
        // the place resetScroll brings the list back to
        getWidget(54007).saveBounds();
        getWidget(54009).setFlag(67108880, true);
    }

    @Override
    protected void onWidgetEvent(Widget widget) {
        // Activating the list opens the command popup for the active source; 54011 and 54012 page
        // back and forward one step.
        switch (widget.getIndex()) {
            case 54007:
                MentorPanel panel = (MentorPanel) UiManager.getInstance().getScreen(34);
                if (this.listMode == 0) {
                    showMemberMenu(this, panel.discipleItems);
                    return;
                } else if (this.listMode == 1) {
                    showMemberMenu(this, panel.partnerItems);
                    return;
                } else {
                    return;
                }
            case 54011:
                adjustCount(-1);
                return;
            case 54012:
                adjustCount(1);
                return;
            default:
                return;
        }
    }

    @Override
    public void onWidgetOpen(Widget widget) {
        switch (widget.getIndex()) {
            case 54009:
                MentorPanel panel = (MentorPanel) UiManager.getInstance().getScreen(34);
                // The selected tab picks which source, page counter and page bound the list uses
                // from now on.
                switch (((ItemGrid) getWidget(54009)).getSelectedIndex()) {
                    case 0:
                        this.listMode = (byte) 0;
                        this.selectedValue = panel.flag;
                        this.tabIndex = panel.menuMode;
                        setMembers(panel.discipleItems);
                        return;
                    case 1:
                        this.listMode = (byte) 1;
                        this.selectedValue = panel.counter;
                        this.tabIndex = panel.subMode;
                        setMembers(panel.partnerItems);
                        return;
                    default:
                        return;
                }
            default:
                return;
            case 54007:
                onRefresh();
                return;
        }
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

    /**
     * Reads the label from popup slot 0 and applies it to the record of the selected row. Every
     * branch except the first label ends by removing screens 28 and 29.
     */
    public void onMenuSelect(WidgetScreen screen) {
        String cmd = NetworkManager.getInstance().getPopupText(0);
        Vector source = null;
        MentorPanel panel2 = (MentorPanel) UiManager.getInstance().getScreen(34);
        if (this.listMode == 0) {
            source = panel2.discipleItems;
        } else if (this.listMode == 1) {
            source = panel2.partnerItems;
        }
        Record2[] values = getMember((ListView) getWidget(54007), source);
        // Opens the nested menuItems popup with this screen as listener; the early return keeps
        // screens 28 and 29 open behind it.
        if (cmd.equals("任命")) {
            if (this.menuItems != null) {
                NetworkManager.getInstance().showPopup(0, 0, 1, -1, 1, this.menuItems, screen);
            }
            return;
        }
        // Field 2 equal to 1 marks the selected member as already holding rank 1, so a message is
        // shown instead of the handover dialog.
        if (cmd.equals(GameText.guildLabels[30])) {
            Record2[] values2 = getMember((ListView) getWidget(54007), panel2.discipleItems);
            if (values2[2].getCount() == 1) {
                UiManager.getInstance().showMessage("", "您已经是帮主，不能禅让给自己", 96, 0, 120, 0L);
            } else {
                askKick(screen, ((StringValue) values2[1]).toString());
            }
        } else if (cmd.equals("开除")) {
            // The dialog uses confirm id base+1 and cancel id base+101; onEvent sends the removal
            // on base+1.
            StringBuffer sb = StringUtil.append((StringBuffer) null, "您确定要");
            StringUtil.append(sb, "开除");
            StringUtil.append(sb, ((StringValue) values[1]).toString());
            StringUtil.append(sb, "?");
            UiManager ui = UiManager.getInstance();
            String s2 = sb.toString();
            UiManager.getInstance();
            // The getInstance calls whose result is discarded do not affect the ids, because
            // getIdBase is called on the class.
            int baseId = UiManager.getIdBase(54) + 1;
            UiManager.getInstance();
            ui.showChoiceDialog(s2, "", baseId, UiManager.getIdBase(54) + 101, false, null, screen);
        } else if (cmd.equals("接收")) {
            // Accept and reject both send request 1107, with subcode 28 or 26 and the record's
            // field 0.
            MessageSender.getInstance().send(1107, new ByteItem((byte) 28), (IntValue) values[0]);
        } else if (cmd.equals("拒收")) {
            MessageSender.getInstance().send(1107, new ByteItem((byte) 26), (IntValue) values[0]);
        } else if (cmd.equals("查看")) {
            // Partner mode sends request 1303; disciple mode sends 1137 subcode 2 and may also
            // open the donation view.
            if (this.listMode == 1) {
                MessageSender.getInstance().send(1303, new ByteItem((byte) 1), (IntValue) values[0], new StringValue(""));
            } else {
                MessageSender.getInstance().send(1137, new ByteItem((byte) 2), (IntValue) values[0]);
                // Three cells per row turn the cursor into a row of the shown page; the row's
                // field 4 decides whether the donation view opens.
                if (((Record2[]) panel2.discipleItems.elementAt(((ListView) getWidget(54007)).getSelectedIndex() / 3))[4].getCount() != 0) {
                    openCategory((byte) 4, this.selectedRow);
                }
            }
        } else if (cmd.equals("加友")) {
            NetworkManager.getInstance().addFriend(values[0].getCount(), "");
        } else if (cmd.equals("私聊")) {
            ((ChatPanel) UiManager.getInstance().getScreen(21)).openChat(((StringValue) values[1]).toString());
        } else if (cmd.equals(GameText.guildTitles[2])) {
            // Title labels 2 and 4 to 8 map to action codes 3 and 5 to 9 (label index plus one),
            // each confirmed through askAppoint.
            this.actionType = (byte) 3;
            askAppoint(screen, ((StringValue) values[1]).toString(), cmd);
        } else if (cmd.equals(GameText.guildTitles[4])) {
            this.actionType = (byte) 5;
            askAppoint(screen, ((StringValue) values[1]).toString(), cmd);
        } else if (cmd.equals(GameText.guildTitles[5])) {
            this.actionType = (byte) 6;
            askAppoint(screen, ((StringValue) values[1]).toString(), cmd);
        } else if (cmd.equals(GameText.guildTitles[6])) {
            this.actionType = (byte) 7;
            askAppoint(screen, ((StringValue) values[1]).toString(), cmd);
        } else if (cmd.equals(GameText.guildTitles[7])) {
            this.actionType = (byte) 8;
            askAppoint(screen, ((StringValue) values[1]).toString(), cmd);
        } else if (cmd.equals(GameText.guildTitles[8])) {
            this.actionType = (byte) 9;
            askAppoint(screen, ((StringValue) values[1]).toString(), cmd);
        }
        UiManager.getInstance().removeScreen(28);
        UiManager.getInstance().removeScreen(29);
    }

    /**
     * Converts the selected cell into a row by dividing by the column count: with 3 columns, cell
     * 7 gives row 2. A row outside the vector makes elementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public Record2[] getMember(ListView table, Vector source) {
        return (Record2[]) source.elementAt(table.getSelectedIndex() / table.getColumnCount());
    }

    public int getMemberId(ListView table, Vector source) {
        Record2[] e = getMember(table, source);
        return e[0].getCount();
    }

    /**
     * Confirm id base+3 leads onEvent to send request 1107 subcode 16 for the selected disciple.
     */
    private void askKick(WidgetScreen screen, String name) {
        StringBuffer sb = StringUtil.append((StringBuffer) null, "您确定要将帮主之位禅让给*3    ");
        StringUtil.append(sb, name);
        StringUtil.append(sb, "*0吗？");
        UiManager ui = UiManager.getInstance();
        String s2 = sb.toString();
        UiManager.getInstance();
        ui.showChoiceDialog(s2, "", UiManager.getIdBase(54) + 3, 0, false, null, screen);
    }

    /**
     * Confirm id base+2 leads onEvent to send subcode 21 with actionType, the current page and the
     * page size; base+102 is ignored there.
     */
    private void askAppoint(WidgetScreen screen, String name, String appoint) {
        StringBuffer sb = StringUtil.append((StringBuffer) null, "您确定要");
        StringUtil.append(sb, "任命");
        StringUtil.append(sb, "*3");
        StringUtil.append(sb, name);
        StringUtil.append(sb, "*0    为    *4");
        StringUtil.append(sb, appoint);
        StringUtil.append(sb, "*0吗？");
        UiManager ui = UiManager.getInstance();
        String s2 = sb.toString();
        UiManager.getInstance();
        int baseId = UiManager.getIdBase(54) + 2;
        UiManager.getInstance();
        ui.showChoiceDialog(s2, "", baseId, UiManager.getIdBase(54) + 102, false, null, screen);
    }

    /**
     * Opens widget 53 as a DonatePanel, sets its state to mode and refreshes it.
     */
    public void openCategory(byte mode, int id) {
        DonatePanel sp = (DonatePanel) UiManager.getInstance().openWidget(53);
        sp.state = mode;
        sp.refreshAll(sp);
    }

    /**
     * Acts only in partner mode when partnerItems is non-empty, the list has focus and the
     * selected row is inside the vector; otherwise it clears the popup field.
     */
    public void refreshList() {
        MentorPanel panel = (MentorPanel) UiManager.getInstance().getScreen(34);
        if (getWidget(54007) != null && this.listMode == 1 && panel.partnerItems != null && panel.partnerItems.size() > 0) {
            ListView f = (ListView) getWidget(54007);
            int index = f.getSelectedIndex() / f.getColumnCount();
            Vector vector = null;
            if (index < panel.partnerItems.size() && getFocusId() == 54007) {
                showMemberMenu(null, vector);
            } else {
                this.popup = null;
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Headers come first because partner mode resets the list's valueId there. adjustCount(0)
     * reruns turnPage without changing the page number.
     */
    public void setMembers(Vector source) {
        setColumnHeaders();
        fillMemberRows(source);
        buildMenus();
        adjustCount(0);
    }

    /**
     * Clears the list, scrolls it back to the bounds saved in onCreate, and sizes it to rows times
     * columns. An empty or null source still gets one row of cells. Each row writes three cells:
     * step, step+1 and step+2.
     */
    public void fillMemberRows(Vector source) {
        ListView f = (ListView) getWidget(54007);
        f.clear();
        f.resetScroll();
        int step = f.getColumnCount();
        if (source == null || source.size() == 0) {
            f.expandToFit(step);
        } else {
            int n = source.size();
            f.expandToFit(n * step);
            for (int index = 0; index < n; index++) {
                Record2[] e = (Record2[]) source.elementAt(index);
                int color = GameText.colorValues[0];
                // Rows whose field 4 is zero use colour slot 10; all others use slot 0.
                if (e[4].getCount() == 0) {
                    color = GameText.colorValues[10];
                }
                TextItem cell = new TextItem(StringUtil.truncate(((StringValue) e[1]).toString(), 8), 75, 20);
                cell.setFlag(67108864, false);
                cell.color = color;
                f.setCell(cell, index * step);
                TextItem cell2 = new TextItem("", color);
                if (this.listMode != 1) {
                    cell2.setText(Format.getTitleAt(e[2].getCount()));
                } else {
                    // Field 2 packs two values: 1203 shows levelName(12), "/", countName(3).
                    int level = e[2].getCount();
                    StringBuffer sb = StringUtil.append((StringBuffer) null, Format.levelName(level / 100));
                    StringUtil.append(sb, "/");
                    StringUtil.append(sb, Format.countName(level % 100));
                    cell2.setText(sb.toString());
                }
                f.setCell(cell2, (index * step) + 1);
                TextItem cell3 = new TextItem(Integer.toString(e[3].getCount()), color);
                // A zero in field 3 is shown as "---" instead of the number.
                if (e[3].getCount() == 0) {
                    cell3 = new TextItem("---", color);
                }
                f.setCell(cell3, (index * step) + 2);
            }
            // In both list modes the selection goes back to the first cell, so getMember then
            // returns row 0.
            MentorPanel panel = (MentorPanel) UiManager.getInstance().getScreen(34);
            if (this.listMode == 0) {
                ((ListView) getWidget(54007)).setSelectedIndex(0);
                return;
            } else if (this.listMode == 1) {
                ((ListView) getWidget(54007)).setSelectedIndex(0);
                return;
            } else {
                return;
            }
        }
    }


    public void setColumnHeaders() {
        switch (this.listMode) {
            case 0:
                ((TextItem) getWidget(54004)).setText("成员名称");
                ((TextItem) getWidget(54005)).setText("职务");
                return;
            case 1:
                ((TextItem) getWidget(54004)).setText("名称");
                StringBuffer sb = StringUtil.append((StringBuffer) null, "种族");
                StringUtil.append(sb, "/");
                StringUtil.append(sb, "门派");
                ((TextItem) getWidget(54005)).setText(sb.toString());
                getWidget(54007).valueId = -1;
                return;
            default:
                return;
        }
    }

    /**
     * Ranks 1 to 3 get the first, second, fifth, sixth and seventh labels, and rank 1 also gets
     * the handover label; rank 4 and up get only the last three. Rank 0 or below leaves
     * currentMenu empty.
     */
    public void buildMenus() {
        int rank = GameState.player.getRank();
        String[] menu2 = new String[0];
        String[] menu3 = new String[0];
        String[] LK_MENU_MEMBERS = {"任命", "开除", "接收", "拒收", "查看", "加友", "私聊"};
        byte[] s = {7};
        if (this.listMode == 0) {
            if (rank > 0 && rank < 4) {
                if (rank == 1) {
                    menu2 = new String[]{LK_MENU_MEMBERS[0], LK_MENU_MEMBERS[1], LK_MENU_MEMBERS[4], LK_MENU_MEMBERS[5], LK_MENU_MEMBERS[6], GameText.guildLabels[30]};
                } else {
                    menu2 = new String[]{LK_MENU_MEMBERS[0], LK_MENU_MEMBERS[1], LK_MENU_MEMBERS[4], LK_MENU_MEMBERS[5], LK_MENU_MEMBERS[6]};
                }
            } else if (rank > 3 && rank < 7) {
                menu2 = new String[]{LK_MENU_MEMBERS[4], LK_MENU_MEMBERS[5], LK_MENU_MEMBERS[6]};
            } else if (rank > 6) {
                menu2 = new String[]{LK_MENU_MEMBERS[4], LK_MENU_MEMBERS[5], LK_MENU_MEMBERS[6]};
            }
            this.currentMenu = menu2;
            // Copies the last len entries of s into args, in reverse. With s = {7} and len 1:
            // offset 0, i 0, args[0] = guildTitles[7]. onMenuSelect maps that title to action 8.
            byte len = 0;
            if (rank == 1) {
                len = 1;
            }
            if (len > 0) {
                String[] args = new String[len];
                int offset = s.length - len;
                int i = s.length - 1;
                while (i >= offset) {
                    len = (byte) (len - 1);
                    args[len] = GameText.guildTitles[s[i]];
                    i--;
                }
                this.menuItems = args;
            }
        } else if (this.listMode == 1) {
            if (rank > 0 && rank < 7) {
                menu3 = new String[]{LK_MENU_MEMBERS[2], LK_MENU_MEMBERS[3], LK_MENU_MEMBERS[4], LK_MENU_MEMBERS[5], LK_MENU_MEMBERS[6]};
            } else {
                menu3 = new String[]{LK_MENU_MEMBERS[4], LK_MENU_MEMBERS[5], LK_MENU_MEMBERS[6]};
            }
        }
    }

    /**
     * When turnPage accepts the step, the new page is stored on the shared panel, so switching
     * tabs restores it. The page is then requested: 1137 for disciples, 1140 for partners, each
     * with subcode 1, the page and the page size.
     */
    public void adjustCount(int offset) {
        // currentPage is seeded from the active source first; onEvent later sends it in the
        // appointment and removal requests.
        this.currentPage = this.selectedValue;
        if (turnPage(offset, 54011, 54012, this.tabIndex)) {
            MentorPanel panel = (MentorPanel) UiManager.getInstance().getScreen(34);
            switch (this.listMode) {
                case 0:
                    panel.flag += offset;
                    this.selectedValue = panel.flag;
                    MessageSender.getInstance().send(1137, new ByteItem((byte) 1), new ByteItem(panel.flag), new ByteItem(Config.pageIndex));
                    return;
                case 1:
                    panel.counter += offset;
                    this.selectedValue = panel.counter;
                    MessageSender.getInstance().send(1140, new ByteItem((byte) 1), new ByteItem(panel.counter), new ByteItem(Config.pageIndex));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Drops partnerItems records whose field 0 equals memberId and redraws the list after each
     * removal.
     */
    public void removeMember(WidgetScreen screen, int memberId) {
        MentorPanel panel = (MentorPanel) UiManager.getInstance().getScreen(34);
        if (panel.partnerItems != null && panel.partnerItems.size() != 0) {
            int size = panel.partnerItems.size();
            for (int i = 0; i < size; i++) {
                Record2[] e = (Record2[]) panel.partnerItems.elementAt(i);
                if (e[0].getCount() == memberId) {
                    panel.partnerItems.removeElementAt(i);
                    size--;
                    fillMemberRows(panel.partnerItems);
                }
            }
        }
    }

    /**
     * Needs a non-null screen, a non-empty source and focus on the list. The popup is placed at
     * the selected cell's column x and row y.
     */
    public void showMemberMenu(WidgetScreen screen, Vector source) {
        if (!(screen == null || source == null || source.size() == 0)) {
            if (getFocusId() == 54007) {
                String[] menu2 = new String[0];
                ListView f = (ListView) this.focusWidget;
                int index = f.getColumnX(f.getSelectedIndex(), true);
                int row = ((ListView) this.focusWidget).getRowY(((ListView) this.focusWidget).getSelectedIndex(), true);
                MentorPanel panel = (MentorPanel) UiManager.getInstance().getScreen(34);
                switch (this.listMode) {
                    case 0:
                        Record2[] values = getMember((ListView) getWidget(54007), panel.discipleItems);
                        // The player's own record (field 0 equal to getFlags) offers only the
                        // first label. A member with field 2 at or below the player's rank gets
                        // the view, friend and chat labels; all others get currentMenu.
                        String[] menu3 = values[0].getCount() == GameState.player.getFlags() ? new String[]{"查看"} : values[2].getCount() <= GameState.player.getRank() ? new String[]{"查看", "加友", "私聊"} : this.currentMenu;
                        NetworkManager.getInstance().showPopup(index, row, 1, -1, 0, menu3, this);
                        break;
                    case 1:
                        String[] items;
                        // Rank 4 or less adds the accept and reject labels. This popup reports
                        // back to the given screen, not to this one.
                        if (GameState.player.getRank() <= 4) {
                            items = new String[]{"接收", "拒收", "查看", "加友", "私聊"};
                        } else {
                            items = new String[]{"查看", "加友", "私聊"};
                        }
                        NetworkManager.getInstance().showPopup(index, row, 1, -1, 0, items, screen);
                        return;
                    case 2:
                        Record2[] values2 = getMember((ListView) getWidget(54007), panel.discipleItems);
                        if (values2[2].getCount() == 1) {
                            UiManager.getInstance().showMessage("", "您已经是帮主，不能禅让给自己", 96, 0, 120, 0L);
                            return;
                        } else {
                            askKick(screen, ((StringValue) values2[1]).toString());
                            return;
                        }
                    case 3:
                    default:
                        return;
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    @Override
    public void onEvent(int eventId, Widget sender) {
        super.onEvent(eventId, sender);
        MentorPanel panel = (MentorPanel) UiManager.getInstance().getScreen(34);
        UiManager.getInstance();
        if (eventId == UiManager.getIdBase(54) + 3) {
            Record2[] values = getMember((ListView) getWidget(54007), panel.discipleItems);
            MessageSender.getInstance().send(1107, new ByteItem((byte) 16), (IntValue) values[0]);
            UiManager.getInstance().dismiss();
            return;
        }
        UiManager.getInstance();
        if (eventId == UiManager.getIdBase(54) + 2) {
            Record2[] values2 = getMember((ListView) getWidget(54007), panel.discipleItems);
            MessageSender.getInstance().send(1107, new ByteItem((byte) 21), (IntValue) values2[0], new ByteItem(this.actionType), new ByteItem((byte) this.currentPage), new ByteItem(Config.pageIndex));
            return;
        }
        UiManager.getInstance();
        if (eventId == UiManager.getIdBase(54) + 102) {
            return;
        }
        UiManager.getInstance();
        // Ids base+4 and base+5 send subcodes 3 and 13 with no record data and dismiss the dialog.
        if (eventId == UiManager.getIdBase(54) + 4) {
            MessageSender.getInstance().send(1107, new ByteItem((byte) 3));
            UiManager.getInstance().dismiss();
            return;
        }
        UiManager.getInstance();
        if (eventId == UiManager.getIdBase(54) + 5) {
            MessageSender.getInstance().send(1107, new ByteItem((byte) 13));
            UiManager.getInstance().dismiss();
            return;
        }
        UiManager.getInstance();
        // Removal confirm: subcode 4 with the page, the page size and the selected disciple's id.
        if (eventId == UiManager.getIdBase(54) + 1) {
            MessageSender.getInstance().send(1107, new ByteItem((byte) 4), new ByteItem((byte) this.currentPage), new ByteItem(Config.pageIndex), new IntValue(getMemberId((ListView) getWidget(54007), panel.discipleItems)));
            return;
        }
        UiManager.getInstance();
        if (eventId != UiManager.getIdBase(54) + 101 && 1789450000 == eventId) {
            onMenuSelect(this);
        }
    }
}
