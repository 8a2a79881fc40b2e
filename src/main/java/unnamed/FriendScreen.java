/*
 * Shows a three-tab list of other players, four cells per row: tab 0 reads GameState.fxQueueB, tab
 * 1 reads GameState.fxQueueC and tab 2 reads the screen's own enemyList. Selecting a tab calls
 * setTag, which relabels the column headers and has onRefresh rebuild the list. onRefresh also
 * reorders the source vector in place so that row numbers match the display. A list click opens a
 * popup of actions, and the popup result comes back through onEvent into handleMenuChoice. The two
 * actions that need confirmation come back once more through onEvent, carrying selectedId and
 * selectedName.
 */
package unnamed;

import java.util.Vector;

public class FriendScreen extends WidgetScreen {

    TextItem nameLabel;
    TextItem levelLabel;
    TextItem affinityLabel;
    ListView list;
    /**
     * Id of the row last acted on, set in handleMenuChoice and sent later by onEvent when a
     * confirmation dialog answers; selectedName is kept the same way.
     */
    int selectedId;
    /**
     * Counts how often tab 2 was opened; only the first opening sends the request in onWidgetOpen,
     * and the count is never reset.
     */
    int killCount;
    String selectedName;

    ItemGrid tabBar;
    /**
     * When true, every list click offers only the teleport action, whatever tab is shown, and the
     * empty-list check is skipped.
     */
    public boolean teleportOnly = false;
    /**
     * Must be assigned before a teleport choice, since handleMenuChoice reads its id without a
     * null check.
     */
    public Item2 playerInfo;  // 玩家信息
    /**
     * Rows for tab 2. Like the two GameState queues, each element is a Record2[] read at indexes 0
     * to 5: 0 id, 1 name, 2 a field compared with 1, 3 and 4 the two numeric columns, 5 a map
     * index.
     */
    public Vector enemyList;

    protected void onCreate() {
        super.onCreate();
        showTip(8);
        // Created empty here, so tab 2 shows no rows until entries are added.
        this.enemyList = new Vector(5);
        // Widgets are found by fixed ids; setTag and onRefresh use these fields, so they must be
        // filled before a tab is first selected.
        this.tabBar = (ItemGrid) getWidget(12011);
        this.tabBar.setFlag(67108880, true);

        this.nameLabel = (TextItem) getWidget(12002);
        this.levelLabel = (TextItem) getWidget(12003);
        this.affinityLabel = (TextItem) getWidget(12004);
        this.list = (ListView) getWidget(12010);
        this.list.saveBounds();
        this.nameLabel.setFlag(67108868, true);
        this.levelLabel.setFlag(67108868, true);
        this.affinityLabel.setFlag(67108868, true);
        getWidget(12005).setFlag(67108868, true);
        this.list.setFlag(580, true);
    }

    public void onWidgetOpen(Widget widget) {
        // Only the tab bar's open event switches tabs, and the selected tab index becomes the tag.
        if (widget.getIndex() == 12011) {
            switch (this.tabBar.getSelectedIndex()) {
                case 0:
                    setTag(0);
                    break;
                case 1:
                    setTag(1);
                    break;
                case 2:
                    setTag(2);
                    // The request for tab 2 goes out only the first time this screen shows that
                    // tab; later visits show enemyList as it stands.
                    this.killCount++;
                    if (this.killCount == 1) {
                        MessageSender.getInstance().send(1019, new ByteItem((byte) 34));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected void onWidgetEvent(Widget widget) {
        switch (widget.getIndex()) {
            case 12010:
                String[] options = null;
                // The action list depends on mode and tag. An empty list for the current tab
                // returns before any popup appears, so handleMenuChoice never has to index a
                // missing row.
                if (this.teleportOnly) {
                    options = new String[]{"传送"};
                } else {
                    switch (this.tag) {
                        case 0:
                            if (GameState.fxQueueB.size() <= 0) {
                                return;
                            }
                            // The invite action is offered only when both rights checks pass.
                            if (GameState2.hasInviteRight() && GameState2.hasTeamRight()) {
                                options = new String[]{"发信", "加黑", "断交", "邀请"};
                                break;
                            }
                            options = new String[]{"发信", "加黑", "断交"};
                            break;
                        case 1:
                            if (GameState.fxQueueC.size() <= 0) {
                                return;
                            }
                            options = new String[]{"删除"};
                            break;
                        case 2:
                            if (this.enemyList.size() <= 0) {
                                return;
                            }
                            options = new String[]{"删除"};
                            break;
                    }
                }
                // This screen is passed as the listener, so the chosen entry returns through
                // onEvent with the popup result code.
                settings.showPopup(-1, -1, 1, 34, 0, options, this);
                break;
        }
    }

    public void onEvent(int i, Widget widget) {
        super.onEvent(i, widget);
        if (i == 1789450000) {
            handleMenuChoice();
            return;
        }
        UiManager.getInstance();
        // These ids match the ones handleMenuChoice gives showChoiceDialog. Base plus 1 follows
        // the blacklist prompt and sends byte 29; base plus 2 follows the unfriend prompt and
        // sends byte 14. Both send the row that was stored when the prompt opened.
        if (UiManager.getIdBase(12) + 1 == i) {
            MessageSender.getInstance().send(1019, new ByteItem((byte) 29), new IntValue(this.selectedId), new StringValue(this.selectedName));
            return;
        }
        UiManager.getInstance();
        if (UiManager.getIdBase(12) + 2 == i) {
            MessageSender.getInstance().send(1019, new ByteItem((byte) 14), new IntValue(this.selectedId), new StringValue(this.selectedName));
        }
    }

    public void onRefresh() {
        this.list.clear();
        this.list.setSelectedIndex(0);
        Vector rows = null;
        int count = 0;
        // The tag picks the source vector; any other tag leaves count at 0 and the list is hidden.
        if (this.tag == 0) {
            count = GameState.fxQueueB.size();
            rows = GameState.fxQueueB;
        } else if (this.tag == 1) {
            count = GameState.fxQueueC.size();
            rows = GameState.fxQueueC;
        } else if (this.tag == 2) {
            count = this.enemyList.size();
            rows = this.enemyList;
        }
        if (count <= 0) {
            hideWidget(12010);
            return;
        }
        setWidgetShown(12010, false);
        // Four cells per row: name, map, then the two numeric columns.
        this.list.expandToFit(4 * count);
        Object placeholder = null;
        Vector sorted = new Vector();
        // Stable two-pass partition: rows whose field 2 equals 1 come first and the rest follow,
        // each group in its original order. Example: A, B, C with field 2 values 0, 1, 1 become B,
        // C, A.
        for (int index = 0; index < count; index++) {
            Record2[] djs = (Record2[]) (Record2[]) rows.elementAt(index);
            if (djs[2].getCount() == 1) {
                sorted.addElement(djs);
            }
        }
        for (int index = 0; index < count; index++) {
            Record2[] djs = (Record2[]) (Record2[]) rows.elementAt(index);
            if (djs[2].getCount() != 1) {
                sorted.addElement(djs);
            }
        }
        // The sorted vector replaces its source, so handleMenuChoice, which indexes the source by
        // selected cell divided by 4, finds the row shown there.
        if (this.tag == 0) {
            GameState.fxQueueB = sorted;
        } else if (this.tag == 1) {
            GameState.fxQueueC = sorted;
        } else if (this.tag == 2) {
            this.enemyList = sorted;
        }
        for (byte row = 0; row < count; row++) {
            Record2[] djs = (Record2[]) (Record2[]) sorted.elementAt(row);
            int ignoredA = 0;
            int ignoredB = 0;
            Object ignoredC = null;
            Object ignoredD = null;
            int color;
            String primaryText;
            String secondaryText;
            // Three styles. Field 2 equal to 1 with field 4 at least 10 uses color 3. Field 2
            // other than 1 uses color 10 and shows dashes instead of numbers. Anything else uses
            // color 0. Example: field 2 = 1 and field 4 = 12 give color 3, with texts taken from
            // fields 3 and 4.
            if (djs[4].getCount() >= 10 && djs[2].getCount() == 1) {
                color = GameText.colorValues[3];
                int value = djs[3].getCount();
                primaryText = new StringBuffer().append("").append(value).toString();
                secondaryText = new StringBuffer().append("").append(djs[4].getCount()).toString();
            } else if (djs[2].getCount() != 1) {
                color = GameText.colorValues[10];
                primaryText = "---";
                secondaryText = "---";
            } else {
                color = GameText.colorValues[0];
                int value = djs[3].getCount();
                primaryText = new StringBuffer().append("").append(value).toString();
                secondaryText = new StringBuffer().append("").append(djs[4].getCount()).toString();
            }
            TextItem nameItem = new TextItem(djs[1].toString(), color);
            ((ListView) getWidget(12010)).setCell(nameItem, 4 * row);
            // Field 5 indexes GameText.mapNamesExtra, and the name is shortened by
            // StringUtil.truncate with limit 8.
            TextItem mapItem = new TextItem(StringUtil.truncate(GameText.mapNamesExtra[djs[5].getCount()], 8), color);
            ((ListView) getWidget(12010)).setCell(mapItem, 4 * row + 1);
            TextItem primaryItem = new TextItem(primaryText, color);
            ((ListView) getWidget(12010)).setCell(primaryItem, 4 * row + 2);
            TextItem secondaryItem = new TextItem(secondaryText, color);
            ((ListView) getWidget(12010)).setCell(secondaryItem, 4 * row + 3);
        }
    }

    public void setTag(int i) {
        // Tags 0 and 1 set the same three headers, while tag 2 renames the second and third.
        // onRefresh runs last and reads this.tag, so the rows follow the new tag.
        super.setTag(i);
        switch (i) {
            case 0:
                this.nameLabel.setText("姓名");
                this.levelLabel.setText("等级");
                this.affinityLabel.setText("好友度");
                break;
            case 1:
                this.nameLabel.setText("姓名");
                this.levelLabel.setText("等级");
                this.affinityLabel.setText("好友度");
                break;
            case 2:
                this.nameLabel.setText("姓名");
                this.levelLabel.setText("被杀");
                this.affinityLabel.setText("复仇");
                break;
        }
        onRefresh();
    }

    private void handleMenuChoice() {
        // The row is the selected cell divided by the 4 cells of a row.
        int row = ((ListView) getWidget(12010)).getSelectedIndex() / 4;
        // The record comes from the same vector that onRefresh left in display order.
        Record2[] djs = null;
        if (this.tag == 0) {
            djs = (Record2[]) (Record2[]) GameState.fxQueueB.elementAt(row);
        } else if (this.tag == 1) {
            djs = (Record2[]) (Record2[]) GameState.fxQueueC.elementAt(row);
        } else if (this.tag == 2) {
            djs = (Record2[]) (Record2[]) this.enemyList.elementAt(row);
        }
        // Stored so that onEvent can send them after a confirmation dialog answers.
        this.selectedId = djs[0].getCount();
        this.selectedName = djs[1].toString();
        // Actions are matched by their display label, so these strings must stay identical to the
        // option arrays built in onWidgetEvent.
        String choice = settings.getPopupText(10);
        if (choice.equals("邀请")) {
            this.gameState.inviteToTeam(djs[0].getCount());
        } else if (choice.equals("传送")) {
            // Teleport sends the player's own id, then the selected row's id.
            MessageSender.getInstance().send(1009, new ShortValue((short) 152), new IntValue(this.playerInfo.getId()), new IntValue(this.selectedId));
        } else if (choice.equals("发信")) {
            ((FriendScreen2) UiManager.getInstance().openWidget(22)).selectFriend(this.selectedName);
        } else if (choice.equals("断交")) {
            UiManager ui = UiManager.getInstance();
            String confirmText = new StringBuffer().append("您确定要删除").append(this.selectedName).append("这位好友？").toString();
            UiManager.getInstance();
            // Confirming reports base plus 2, which onEvent turns into the unfriend message. Base
            // plus 102 is passed as the other answer's id, which this class's onEvent does not
            // match.
            int confirmId = UiManager.getIdBase(12) + 2;
            UiManager.getInstance();
            ui.showChoiceDialog(confirmText, "", confirmId, UiManager.getIdBase(12) + 102, false, null, this);
        } else if (choice.equals("加黑")) {
            UiManager ui = UiManager.getInstance();
            String confirmText = new StringBuffer().append("您确定要将").append(this.selectedName).append("列入黑名单中").toString();
            UiManager.getInstance();
            int confirmId = UiManager.getIdBase(12) + 1;
            UiManager.getInstance();
            ui.showChoiceDialog(confirmText, "", confirmId, UiManager.getIdBase(12) + 102, false, null, this);
        } else if (choice.equals("删除")) {
            // Delete sends byte 18 on tab 2 and byte 30 on the other tabs, with the same id and
            // name.
            if (this.tag == 2) {
                MessageSender.getInstance().send(1019, new ByteItem((byte) 18), new IntValue(this.selectedId), new StringValue(this.selectedName));
            } else {
                MessageSender.getInstance().send(1019, new ByteItem((byte) 30), new IntValue(this.selectedId), new StringValue(this.selectedName));
            }
        }
    }
}
