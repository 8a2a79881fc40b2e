/*
 * Lists the players in GameState.tiles and turns a chosen row into a server request or a popup
 * command menu. refreshFriends copies tiles into friendEntries and writes one list row per entry,
 * using name, getCountName and integer property 11. handleAction maps the list selection back to
 * an entry and checks that the row still shows that player. It then stores the entry in
 * selectedFriend and GameState.activeTile, and either acts at once according to menuMode or opens
 * the menuList popup. The popup choice returns through onEvent to onMenuCommand, so setMenuMode
 * must set the menu items before the popup is shown.
 */
package unnamed;

import java.util.Vector;

public class FriendPanel extends WidgetScreen {

    /**
     * The widget ids below follow on from this base, so sortField is 15000 + 9 = 15009 and
     * sortOrder is 15010, continuing after sortButton at 15008.
     */
    public final int rootId = 15000;

    public final int titleLabel = 15001;
    public final int searchBox = 15002;
    public final int searchButton = 15003;
    public final int friendList = 15004;
    public final int menuList = 15005;
    public final int statusLabel = 15006;
    public final int sortButton = 15008;
    public final int sortField = rootId + 9;
    public final int sortOrder = rootId + 10;
    public final int friendCountLabel = 15007;

    /**
     * Set by setMenuMode. handleAction acts on a row directly for 7, 8, 9 and 10, and opens the
     * popup menu for any other value.
     */
    public int menuMode;
    /**
     * Set by handleAction only after the tapped row passes the staleness check. onMenuCommand
     * refuses to act while this is null.
     */
    public Format selectedFriend;
    /**
     * Holds the rows in display order: entry i fills cells i*columns up to i*columns+columns-1 of
     * the list, so this order must match the list.
     */
    Vector friendEntries;

    public void onCreate() {
        super.onCreate();
        this.showTip(6);
        // friendEntries must exist before any handler runs, because handleAction and searchFriend
        // call size() on it without a null check.
        this.friendEntries = new Vector(5);
        this.getWidget(this.sortButton).setFlag((byte) 4, true);
        this.getWidget(this.sortField).setFlag((byte) 4, true);
        this.getWidget(this.sortOrder).setFlag((byte) 4, true);
        this.getWidget(this.friendList).setFlag(580, true);
        this.getWidget(this.friendList).saveBounds();
        this.getWidget(this.menuList).setFlag(67109888, true);

    }

    /**
     * Every widget activation goes through handleAction, which decides by the focused widget id
     * rather than by src.
     */
    protected void onWidgetEvent(Widget src) {
        this.handleAction();
    }

    public void onEvent(int id, Widget src) {
        super.onEvent(id, src);
        // Only this event id leads to onMenuCommand; every other id is left to the base class call
        // above.
        if (1789450000 == id) {
            onMenuCommand();
        }

    }

    /**
     * Reads the text of the chosen popup entry and dispatches on exact string equality, so these
     * strings must match the items given to the menu list. Matched and unmatched commands both end
     * in removeScreen(15). A null command, a missing selection or the teammate PK case leave
     * without reaching that shared call.
     */
    public void onMenuCommand() {
        String cmd = this.settings.getPopupText((byte) 10);

        // With no row chosen, a message is shown and nothing is sent, and the screen stays open.
        if (this.selectedFriend == null) {
            UiManager.getInstance().showMessage("", "距离太远", 112, 0, 120, 1000);
            return;
        }
        // activeTile is set before dispatch because the spar and PK branches read the target from
        // GameState.activeTile, not from selectedFriend.
        GameState.activeTile = this.selectedFriend;
        if (cmd != null) {
            if (cmd.equals("邀请")) {
                // In each request below, the selected entry's getFlags value identifies the
                // target.
                this.gameState.inviteToTeam(this.selectedFriend.getFlags());
            } else if (cmd.equals("查看")) {
                MessageSender.getInstance().send(1303, new ByteItem((byte) 1), new IntValue(this.selectedFriend.getFlags()));
            } else if (cmd.equals("加友")) {
                this.settings.addFriend(this.selectedFriend.getFlags(), this.selectedFriend.getName());
            } else if (cmd.equals("加黑")) {
                MessageSender.getInstance().send(1019, new ByteItem((byte) 29), new IntValue(this.selectedFriend.getFlags()), new StringValue(this.selectedFriend.getName()));
            } else if (cmd.equals("物品")) {
                MessageSender.getInstance().send(1056, new ByteItem((byte) 1), new IntValue(this.selectedFriend.getFlags()), new ByteItem((byte) 0));
                // targetMode records which form of request 1056 was sent: 0 after the byte-0 form
                // and 1 after the byte-1 form, matching the 宠物 branch below.
                GameState2.getInstance().targetMode = 0;
            } else if (cmd.equals("宠物")) {
                MessageSender.getInstance().send(1056, new ByteItem((byte) 1), new IntValue(this.selectedFriend.getFlags()), new ByteItem((byte) 1));
                GameState2.getInstance().targetMode = 1;
            } else if (cmd.equals("私聊")) {
                ((ChatPanel) UiManager.getInstance().openWidget(21)).openChat(this.selectedFriend.getName());
            } else if (cmd.equals("拜师")) {
                MessageSender.getInstance().send(1132, new ShortValue((short) 4), new IntValue(this.selectedFriend.getFlags()));
            } else if (cmd.equals("收徒")) {
                MessageSender.getInstance().send(1132, new ShortValue((short) 1), new IntValue(this.selectedFriend.getFlags()));
            } else if (cmd.equals("招收")) {
                MessageSender.getInstance().send(1107, new ByteItem((byte) 29), new IntValue(this.selectedFriend.getFlags()));
            } else if (cmd.equals("切磋")) {
                // When the spar switch is off, only a message is shown. The screen is still
                // removed by the shared call after the chain.
                if (!GameState2.sparEnabled) {
                    UiManager.getInstance().showMessage("切磋开关已关", "", 176, 0, 120, 1000);
                } else {
                    MessageSender.getInstance().send(1157, new ByteItem((byte) 2), new IntValue(GameState.player.getFlags()), new IntValue(GameState.activeTile.getFlags()));
                }
            } else if (cmd.equals("PK")) {
                // A teammate cannot be the PK target. The screen is removed and a message shown
                // here, and the return skips the shared removeScreen below, so the removal happens
                // only once.
                if (this.gameState.isTeamMember(GameState.activeTile)) {
                    UiManager.getInstance().removeScreen(15);
                    UiManager.getInstance().showMessage("", "不能选择队友PK", 112, 0, 120, 2000);
                    return;
                }
                MessageSender.getInstance().send(1158, new ByteItem((byte) 2), new IntValue(GameState.player.getFlags()), new IntValue(GameState.activeTile.getFlags()));
            }
            UiManager.getInstance().removeScreen(15);
        }
    }

    /**
     * Decides by the focused widget: the search box opens a text input form with this screen as
     * receiver, the search button runs searchFriend, and the friend list resolves the tapped row.
     */
    public void handleAction() {
        int id = getFocusId();
        if (id == this.searchBox) {
            TextInputForm.show("输入要查找的玩家名", 20, (byte) 0, "", this);
        }
        if (id == this.searchButton) {
            searchFriend();
        } else if (id == this.friendList) {
            // An empty entry list shows the no-players message instead of opening any menu.
            if (this.friendEntries.size() <= 0) {
                UiManager.getInstance().showMessage("", "您周围没有玩家！", 112, 0, 120, 1000);
                return;
            }
            ListView l = (ListView) getWidget(this.friendList);
            // The selected index counts cells, so dividing by the column count gives the row; with
            // 3 columns, cell 7 is row 2.
            int sel = l.getSelectedIndex() / l.getColumnCount();
            // A row past the end of friendEntries means the list and the entries disagree. The
            // entries are rebuilt from GameState.tiles and the tap is dropped.
            if (sel >= this.friendEntries.size()) {
                refreshFriends(this.menuMode, true);
                return;
            }
            Format g = (Format) this.friendEntries.elementAt(sel);
            // the list is stale if the row no longer shows this player
            if (!((TextItem) l.getCell(sel * l.getColumnCount())).getText().equals(g.getName())) {
                refreshFriends(this.menuMode, true);
                return;
            }
            this.selectedFriend = g;
            GameState.activeTile = g;
            // Modes 9 and 10 send request 1056 at once, 7 starts PK and 8 starts spar. Any other
            // mode opens the menuList popup, whose choice later reaches onMenuCommand.
            int i = this.menuMode;
            if (i == 9) {
                MessageSender.getInstance().send(1056, new ByteItem((byte) 1), new IntValue(g.getFlags()), new ByteItem((byte) 0));
                GameState2.getInstance().targetMode = 0;
            } else if (i == 10) {
                MessageSender.getInstance().send(1056, new ByteItem((byte) 1), new IntValue(g.getFlags()), new ByteItem((byte) 1));
                GameState2.getInstance().targetMode = 1;
            } else if (i == 7) {
                if (this.gameState.isTeamMember(GameState.activeTile)) {
                    UiManager.getInstance().removeScreen(15);
                    UiManager.getInstance().showMessage("", "不能选择队友PK", 112, 0, 120, 2000);
                } else {
                    MessageSender.getInstance().send(1158, new ByteItem((byte) 2), new IntValue(GameState.player.getFlags()), new IntValue(GameState.activeTile.getFlags()));
                }
            } else if (i == 8) {
                if (!GameState2.sparEnabled) {
                    UiManager.getInstance().showMessage("切磋开关已关", "", 176, 0, 120, 1000);
                } else {
                    MessageSender.getInstance().send(1157, new ByteItem((byte) 2), new IntValue(GameState.player.getFlags()), new IntValue(GameState.activeTile.getFlags()));
                }
            } else {
                this.settings.showPopup(-1, -1, (byte) 1, 72, (byte) 0, ((ItemGrid) getWidget(this.menuList)).getItems(), this);
            }
        }

    }

    /**
     * Finds the first entry whose name equals the search box text exactly and moves it to the
     * front. It then focuses and scrolls the list and redraws without refilling, so the new order
     * survives. No match leaves the list unchanged and shows no message.
     */
    public void searchFriend() {
        String name = ((TextInputField) getWidget(this.searchBox)).getText();
        int k = this.friendEntries.size();
        if (k <= 0) {
            UiManager.getInstance().showMessage("", "您周围没有玩家！", 112, 0, 120, 1000);
            return;
        }
        for (int i = 0; i < k; i++) {
            Format g = (Format) this.friendEntries.elementAt(i);
            if (g.getName().equals(name)) {
                // With a single entry the match is already at index 0, so the move is skipped.
                if (k > 1) {
                    this.friendEntries.removeElementAt(i);
                    this.friendEntries.insertElementAt(g, 0);
                }
                setFocus(this.friendList);
                ((ListView) getWidget(this.friendList)).resetScroll();
                // refill is false here, because a refill would rebuild from GameState.tiles and
                // undo the move to the front.
                refreshFriends(this.menuMode, false);
                return;
            }
        }

    }

    /**
     * When refill is true, rebuilds friendEntries from GameState.tiles in tile order; in mode 1 it
     * leaves out tiles whose isLocked() is true. It then clears the list and writes one row per
     * entry, or a single message cell when there are none.
     */
    public void refreshFriends(int mode, boolean refill) {
        if (refill) {
            this.friendEntries.removeAllElements();
            int k = GameState.tiles.size();
            for (int i = 0; i < k; i++) {
                Format g = (Format) GameState.tiles.elementAt(i);
                if (mode != 1 || !g.isLocked()) {
                    this.friendEntries.addElement(g);
                }
            }
        }
        ListView l = (ListView) getWidget(this.friendList);
        l.resetScroll();
        l.clear();
        int columns = l.getColumnCount();
        int k = this.friendEntries.size();
        TextItem t = null;
        l.setFlag((byte) 4, true);
        // When there are no entries, the list is hidden and sized for one cell holding a message.
        // In mode 1 the message names invitable players instead.
        if (k <= 0) {
            l.setVisible(false);
            l.expandToFit(1);
            String s = "您周围没有玩家！";
            if (mode == 1) {
                s = "周围没有可邀请的玩家！";
            }
            l.setCell(new TextItem(s, GameText.colorValues[9]), 0);
            return;
        }
        l.setVisible(true);
        // n is the total cell count. For example, 4 entries in 3 columns give 12 cells, and a
        // selection at cell 12 or beyond is pulled back to 11.
        int n = columns * k;
        l.expandToFit(columns * k);
        if (l.getSelectedIndex() >= n) {
            l.setSelectedIndex(n - 1);
        }
        // x is the first column's x position minus 2. It is passed as the first setSize argument
        // of every name cell.
        int x = l.getColumnX(0, false) - 2;
        for (int i = 0; i < k; i++) {
            Format g = (Format) this.friendEntries.elementAt(i);
            // The list must have at most three columns, since column j reads ss[j].
            String[] ss = new String[]{g.getName(), g.getCountName(), new StringBuffer().append(g.getIntProperty((byte) 11)).append("").toString()};
            for (int j = 0; j < columns; j++) {
                t = new TextItem(ss[j], GameText.colorValues[9]);
                if (j == 0) {
                    t.setSize(x, 0);
                    t.setFlag(67108864, false);
                }
                l.setCell(t, (i * columns) + j);
            }
        }

    }

    /**
     * Stores mode and, for modes 0, 1, 4, 5 and 6, replaces the popup items; any other mode keeps
     * the previous items. Mode 6 replaces them only when the player's getHp() is 4 or less.
     */
    public void setMenuMode(int mode) {
        String[] s = null;
        this.menuMode = mode;
        switch (mode) {
            case 0:
                s = new String[]{"查看", "物品", "宠物"};
                break;
            case 1:
                s = new String[]{"邀请", "查看", "加友", "私聊"};
                break;
            case 4:
                s = new String[]{"拜师", "查看", "加友", "私聊"};
                break;
            case 5:
                s = new String[]{"收徒", "查看", "加友", "私聊"};
                break;
            case 6:
                if (GameState.player.getHp() <= 4) {
                    s = new String[]{"招收", "查看", "加友", "私聊"};
                    break;
                }
                break;
        }
        if (s != null) {
            ((ItemGrid) getWidget(this.menuList)).setItems(s);
        }
    }
}
