package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game-logic controller shared by every screen (WidgetScreen.gameState, GameScene.gameState2,
 * PetBattleScreen.battleData). It keeps the session state that the screens read and the server
 * fills, and the helpers that open the item window 93 and the dialogs 1 and 50 and fill the bag
 * grids, labels and stat tables of the screens. GameState.clearState resets its fields.
 */
public class GameState2 {
    private static GameState2 instance;

    // ---- settings and switches ----
    // 切磋开关 (option 1 of OptionsScreen, saved with the settings)
    public static boolean sparEnabled = true;
    // one bit per main menu entry that is hidden
    public static int hiddenMenus = 0;
    // one bit per chat channel that is blocked; saved as record 2 of "sou_OL_Login"
    public int flagBits;

    // ---- bags 50/51/52 and the item window 93 ----
    // capacities of bags 50, 51 and 52 as the server sent them
    public int[] capacities = new int[3];
    // the items of bag 52, in order
    public Vector resources = new Vector();
    public Item2 selectedItem;
    public int selectCount;
    // the sale price of each stall cell (ShopScreen, set by PriceInputPage) and the selected cell
    public int[] menuStack;
    public Integer lastSelected;
    public Item2 activeCard;
    public Item2 focusedItem;

    // ---- dialogs 1 and 50 ----
    // the events the open choice dialog 1 sends its parent on confirm and on cancel
    public int currentIndex;
    public int lastIndex;
    public int inputValue;
    // the window 50 that is open, when it closes itself after dialogTime ms
    private WidgetScreen timedDialog;
    private long dialogShownAt;
    private long dialogTime;

    // ---- chat ----
    // lines of the six chat channels (all, world, private, team, guild, system)
    public Vector defaultField = new Vector();
    public Vector prefixField = new Vector();
    public Vector lastNameField = new Vector();
    public Vector numberField = new Vector();
    public Vector textField = new Vector();
    public Vector mixedField = new Vector();
    public int chatTarget;
    // colour of the player's chat text, an index into GameText.colorNames, sent as "*" + prefix
    public int prefix;
    // names the player has chatted with, newest last
    public Vector nameList = new Vector();
    public Vector blockedNames = new Vector();
    public StringBuffer logText = new StringBuffer();
    public StringBuffer tempText = new StringBuffer();
    public Vector pendingItems;
    public boolean refreshing;
    // last system message shown at the top of the screen, and when
    private String noticeText;
    private long noticeTime;

    // ---- friends and private messages (FriendScreen2) ----
    // unread private messages: sender name -> Vector of lines
    public PropertyMap kindZero = new PropertyMap();
    // lines of the open conversation
    public Vector kindNine = new Vector();
    public int kindEleven;
    public int kindTwelve;

    // ---- team ----
    public int leaderIndex;
    // the leader whose invitation the invitation dialog shows
    public int inviterId;
    public Vector memberList;
    public long lastInviteTime;
    public int targetMode;
    public Byte pendingTarget;

    // ---- scene and turn ----
    public byte scene;
    public int displayState;
    public int mode;
    public int blueCount;
    public int redCount;
    public Vector path;
    public Record2[] currentMarker;
    public Object pendingAction;
    public int scrollOffset = -1;
    public long lastTickTime;
    public Hashtable pendingList = new Hashtable();
    public Hashtable pendingMap = new Hashtable();
    public PropertyMap cache = new PropertyMap();
    public long lastTime;
    public int turnCount;
    public int phase;
    public int round;
    public int turnState = 1;
    public int rangeMin;
    public int rangeMax;

    // ---- battle ----
    // shortcut key index -> menu entry (entries 16 and up are items)
    public ShortcutMap shortcutMap = new ShortcutMap();
    // shortcut key index -> skill id (PetData.getAge)
    public Hashtable skillShortcutMap = new Hashtable();
    // preset battle command of the player and of the pet: {arg, arg, command}
    public int[] ownerSlots;
    public int[] enemySlots;
    public int leftFormation = -1;
    public int rightFormation = -1;
    public Item2 pendingCard;
    public Item2 secondaryCard;
    public BattleUnit lastTarget;
    public BattleUnit lastSource;
    public boolean timerActive;
    public int timerSeconds;
    public int[] playerActionFlags = new int[4];
    public int[] petActionFlags = new int[3];
    public PetData playerSkill;
    public PetData petSkill;
    public int shortcutCell;

    // ---- values kept for single screens ----
    public int pendingSilver;
    public StringBuffer messageText = new StringBuffer();
    public StringBuffer detailText = new StringBuffer();
    public String confirmLabel = "确定";
    public boolean joinPending;
    public boolean matchActive;
    public int ownScore;
    public int rivalScore;
    public int remainingTime;
    public ItemPanel leftPanel;
    public ItemPanel rightPanel;
    public boolean inviteReceived;
    public Vector soldItems = new Vector();
    public Vector entries = new Vector();
    public Vector kindFour = new Vector();
    public Vector kindFive = new Vector();
    public Vector strings = new Vector();
    public int selectedStage;

    public static GameState2 getInstance() {
        if (instance == null) {
            instance = new GameState2();
        }
        return instance;
    }

    /**
     * Map of shortcut keys to menu entries. Entries 0 to 15 are the menu's own commands; higher
     * values are items bound to the key, which are used with an amount.
     */
    public static class ShortcutMap extends Hashtable {
        public boolean needsAmount(int key) {
            Object value = this.get(new Byte((byte) key));
            return value != null && ((Integer) value).intValue() >= 16;
        }
    }

    /**
     * Shortcut bindings as the server keeps them (1523: the reply to each binding request, and the
     * list sent on entering the game): B sub, B n, n x {B key, I menu entry}, B m, m x {B key,
     * I skill id}. Both maps are replaced; the slot bar and an open shortcut page show them.
     */
    public void readShortcuts(MessageSender m) {
        int index = 1;
        Hashtable[] maps = {shortcutMap, skillShortcutMap};
        for (int k = 0; k < maps.length; ++k) {
            maps[k].clear();
            int count = m.getByte(index++);
            for (int i = 0; i < count; ++i) {
                maps[k].put(new Byte(m.getByte(index)), new Integer(m.getIntAt(index + 1)));
                index += 2;
            }
        }
        GameScene.getInstance().refreshSlots(false);
        MenuScreen page = (MenuScreen) UiManager.getInstance().getScreen(120);
        if (page != null && !page.awaitingInput) {
            page.setTag(page.menuState);
        }
    }

    // ================= team =================

    // the team is GameState.strings; each member record holds the name at 0 and the id at 1
    public static boolean inTeam() {
        return GameState.strings.size() > 0;
    }

    // the player leads a team
    public static boolean isTeamMode() {
        return inTeam() && getInstance().leaderIndex == GameState.player.getFlags();
    }

    public static boolean hasMembers() {
        return GameState.strings.size() > 1;
    }

    // only a leader, or a player outside any team, may invite
    public static boolean hasInviteRight() {
        return !inTeam() || isTeamMode();
    }

    public static boolean hasTeamRight() {
        return GameState.strings.size() < 5;
    }

    public static boolean isIgnored(Format f) {
        return getInstance().isTeamMember(f);
    }

    public int indexOfMember(Record2[] member) {
        if (member == null) {
            return -1;
        }
        return member[1].getCount();
    }

    public String getMemberName(Record2[] member) {
        if (member == null) {
            return "";
        }
        return ((StringValue) member[0]).getString();
    }

    public Record2[] getMembers(int id) {
        for (int i = 0; i < GameState.strings.size(); i++) {
            Record2[] member = (Record2[]) GameState.strings.elementAt(i);
            if (indexOfMember(member) == id) {
                return member;
            }
        }
        return null;
    }

    public int getLeaderIndex() {
        return leaderIndex;
    }

    public void setLeaderIndex(int id) {
        leaderIndex = id;
    }

    public boolean isTeamMember(Format f) {
        return f != null && getMembers(f.getFlags()) != null;
    }

    public void inviteToTeam(int playerId) {
        if (!hasInviteRight()) {
            UiManager.getInstance().showMessage("只有队长才能邀请");
            return;
        }
        if (!hasTeamRight()) {
            UiManager.getInstance().showMessage("队伍人数已满");
            return;
        }
        lastInviteTime = System.currentTimeMillis();
        MessageSender.getInstance().sendShortInt(1023, (short) 7, playerId);
    }

    // auto invite: the leader asks the selected player nearby to join, at most every 10 seconds
    public void autoInvite() {
        if (System.currentTimeMillis() - lastInviteTime < 10000L) {
            return;
        }
        if (MapObject.selected != null && MapObject.selected.kind == 1
                && !isTeamMember((Format) MapObject.selected)) {
            inviteToTeam(((Format) MapObject.selected).getFlags());
        }
        lastInviteTime = System.currentTimeMillis();
    }

    // auto join: repeats the join request every 10 seconds while outside a team
    public void autoJoin() {
        if (System.currentTimeMillis() - lastInviteTime < 10000L) {
            return;
        }
        lastInviteTime = System.currentTimeMillis();
        MessageSender.getInstance().send(1023, (short) 15);
    }

    // the leader leaves; the server hands the team on or disbands it
    public void confirmLeave() {
        MessageSender.getInstance().sendShortInt(1023, (short) 9, GameState.player.getFlags());
    }

    // a member leaves the team
    public void enter(int playerId) {
        MessageSender.getInstance().sendShortInt(1023, (short) 8, playerId);
    }

    // the friend list is GameState.fxQueueB: id at 0, name at 1
    public int getFriendId(String name) {
        for (int i = 0; i < GameState.fxQueueB.size(); i++) {
            Record2[] friend = (Record2[]) GameState.fxQueueB.elementAt(i);
            if (friend[1].toString().equals(name)) {
                return friend[0].getCount();
            }
        }
        return 0;
    }

    // the private line of window 22 goes to its friend on the private channel (2026), and shows
    // in the conversation
    private void sendPrivate(FriendScreen2 chat) {
        TextInputField input = chat == null ? null : (TextInputField) chat.getWidget(22001);
        if (input == null || input.getText().length() == 0) {
            return;
        }
        String text = formatText(input.getText());
        MessageSender.getInstance().send(2026, new StringValue(text), new StringValue(chat.currentFriend),
                new StringValue(GameState.player.getName()), new ByteItem((byte) 2));
        kindNine.addElement(GameState.player.getName() + ":" + text);
        bindField(22003, kindNine, chat);
        input.setText4("");
    }

    // ================= chat =================

    public static void setFlag(int channel, boolean blocked) {
        if (blocked) {
            getInstance().channelLines(channel).removeAllElements();
        }
    }

    // true while the channel is blocked, so the menu offers "接收"
    public boolean isChannelBlocked(int channel) {
        return (flagBits & (1 << channel)) != 0;
    }

    public boolean isBlocked(String name) {
        return blockedNames.contains(name);
    }

    Vector channelLines(int channel) {
        switch (channel) {
        case 1:
            return prefixField;
        case 2:
            return lastNameField;
        case 3:
            return numberField;
        case 4:
            return textField;
        case 5:
            return mixedField;
        default:
            return defaultField;
        }
    }

    /**
     * Chat and system lines (codes 1010, 2001-2007, 2021, 2023, 2110). Codes 2001 to 2005 go to
     * channels 1 to 5 (2002 is private and also kept as unread in kindZero), the rest is system
     * text on channel 5, also shown at the top of the screen. Every line goes to the all channel.
     */
    public void showResult(String sender, int senderId, String message, short code) {
        if (sender != null && isBlocked(sender)) {
            return;
        }
        int channel = code >= 2001 && code <= 2005 ? code - 2000 : 5;
        StringBuffer line = new StringBuffer();
        if (sender != null && sender.length() > 0) {
            line.append(sender).append(':');
        }
        line.append(message);
        String text = line.toString();
        if ((flagBits & (1 << channel)) == 0) {
            addLine(channelLines(channel), text);
        }
        addLine(defaultField, text);
        if (channel == 2 && sender != null && sender.length() > 0 && senderId != GameState.player.getFlags()) {
            Vector lines = (Vector) kindZero.get(sender);
            if (lines == null) {
                lines = new Vector();
                kindZero.put(sender, lines);
            }
            lines.addElement(text);
            nameList.removeElement(sender);
            nameList.addElement(sender);
            // the open private chat with this sender shows the line at once
            FriendScreen2 chat = (FriendScreen2) UiManager.getInstance().getScreen(22);
            if (chat != null && sender.equals(chat.currentFriend)) {
                chat.selectFriend(sender);
            }
        }
        if (channel == 5) {
            noticeText = text;
            noticeTime = System.currentTimeMillis();
            logText.append(text).append('\n');
        }
        UiManager.getInstance().updateWindow(21);
    }

    private void addLine(Vector lines, String text) {
        lines.addElement(text);
        if (lines.size() > 30) {
            lines.removeElementAt(0);
        }
    }

    // shows the lines in the ItemPanel id of the screen
    public void bindField(int id, Vector lines, WidgetScreen screen) {
        ItemPanel panel = (ItemPanel) screen.getWidget(id);
        if (panel == null) {
            return;
        }
        while (panel.getItemCount() > 0) {
            panel.removeItem(0);
        }
        for (int i = 0; i < lines.size(); i++) {
            panel.addItem((String) lines.elementAt(i));
        }
    }

    /**
     * Runs a choice of the popup over a chat panel on the selected rich-text name: copy it into
     * the input field, chat with it, add it as friend, block or unblock it, or blacklist it.
     */
    public void bindText(WidgetScreen screen, String choice, int inputId, int panelId) {
        String name = RichText.getSelectedText();
        int id = RichText.getSelectedId();
        if (choice.equals("复制")) {
            ((TextInputField) screen.getWidget(inputId)).setText4(name);
            screen.setFocus(inputId);
        } else if (choice.equals("私聊")) {
            ((ChatPanel) UiManager.getInstance().openWidget(21)).openChat(name);
        } else if (choice.equals("加友")) {
            NetworkManager.getInstance().addFriend(id, name);
        } else if (choice.equals("屏蔽")) {
            blockedNames.addElement(name);
        } else if (choice.equals("解除")) {
            blockedNames.removeElement(name);
        } else if (choice.equals("加黑")) {
            MessageSender.getInstance().send(1019, new ByteItem((byte) 29), new IntValue(id), new StringValue(name));
        }
        bindField(panelId, channelLines(chatTarget), screen);
    }

    // copies the selected rich text into the chat input
    public void copySelected() {
        WidgetScreen chat = UiManager.getInstance().getScreen(21);
        if (chat != null) {
            ((TextInputField) chat.getWidget(21001)).setText4(RichText.getSelectedText());
        }
    }

    // chat text goes out on one line without the markup characters of RichText
    public String formatText(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                c = ' ';
            }
            if (c != '_' || i == 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public String joinText(String head, String text) {
        if (head.length() == 0 || text.startsWith(head)) {
            return text;
        }
        return head + text;
    }

    // ================= bags and items =================

    // the items of a bag in GameState.cards; bag 52 is the list resources, which the server fills
    private Vector itemsOf(int bag) {
        if (bag == 52) {
            return resources;
        }
        Vector items = new Vector();
        for (int i = 0; i < GameState.cards.size(); i++) {
            Item2 item = (Item2) GameState.cards.elementAt(i);
            if (item.getTypeId() == bag) {
                items.addElement(item);
            }
        }
        return items;
    }

    // the number of items of the bag
    public int findRegisteredCard(int bag) {
        return itemsOf(bag).size();
    }

    // the bag's cell count: the capacity the server sent, or more when an item lies beyond it
    public int getCapacity(int bag) {
        int capacity = bag >= 50 && bag <= 52 ? capacities[bag - 50] : 0;
        Vector items = itemsOf(bag);
        capacity = Math.max(capacity, items.size());
        if (bag != 52) {
            for (int i = 0; i < items.size(); i++) {
                capacity = Math.max(capacity, ((Item2) items.elementAt(i)).getSlot() + 1);
            }
        }
        return capacity;
    }

    public String getString(int bag) {
        StringBuffer sb = new StringBuffer();
        sb.append(bag == 52 ? "临时背包" : bag == 51 ? "任务" : "背包");
        sb.append(' ').append(findRegisteredCard(bag)).append('/').append(getCapacity(bag));
        return sb.toString();
    }

    private ItemActionWindow itemWindow() {
        return (ItemActionWindow) UiManager.getInstance().getScreen(93);
    }

    private Vector windowItems(ItemActionWindow window) {
        return window.filterEnabled ? window.visibleItems : itemsOf(window.itemType);
    }

    /**
     * With fromWindow, the item selected in the open item window 93; otherwise the item in cell
     * idx of the bag (its slot; for bag 52 its place in resources). Null when there is none.
     */
    public Item2 findItem(byte bag, int idx, boolean fromWindow) {
        Vector items;
        if (fromWindow) {
            ItemActionWindow window = itemWindow();
            if (window == null) {
                return null;
            }
            items = windowItems(window);
            idx = ((ListView) window.getWidget(window.listId)).getSelectedIndex();
        } else if (bag == 52) {
            items = resources;
        } else {
            items = itemsOf(bag);
            for (int i = 0; i < items.size(); i++) {
                Item2 item = (Item2) items.elementAt(i);
                if (item.getSlot() == idx) {
                    return item;
                }
            }
            return null;
        }
        if (idx < 0 || idx >= items.size()) {
            return null;
        }
        return (Item2) items.elementAt(idx);
    }

    /**
     * Fills the grid with the bag, each item in the cell of its slot; bag 52 and the list of the
     * item window 93 (fromWindow) are listed in order.
     */
    public void fillList(ListView list, byte bag, boolean fromWindow) {
        Vector items = itemsOf(bag);
        int cells = getCapacity(bag);
        boolean bySlot = bag != 52;
        if (fromWindow) {
            ItemActionWindow window = itemWindow();
            if (window != null) {
                items = windowItems(window);
            }
            cells = items.size();
            bySlot = false;
        }
        list.expandToFit(cells > 0 ? cells : 1);
        for (int i = 0; i < items.size(); i++) {
            Item2 item = (Item2) items.elementAt(i);
            TextItem cell = new TextItem("", 0);
            cell.setItem(item);
            list.setCell(cell, bySlot ? item.getSlot() : i);
        }
    }

    public int getSellPrice(Item2 item) {
        return item.getPrice() * item.getCount() / 2;
    }

    // ================= dialogs =================

    public void openSelector(int bag, WidgetScreen parent, boolean readOnly, String[] options, boolean filter) {
        openSelector(bag, parent, readOnly, options, filter, (byte) 0);
    }

    // opens the item window 93 over parent, listing bag
    public void openSelector(int bag, WidgetScreen parent, boolean readOnly, String[] options, boolean filter, int action) {
        UiManager.getInstance().removeScreen(93);
        ItemActionWindow window = new ItemActionWindow((byte) bag, readOnly, options, filter, (byte) action);
        window.setParent(parent);
        UiManager.getInstance().addUnit(93, window);
        window.refresh();
    }

    /**
     * Fills choice dialog 1: title 1001, text 1002 and, when it asks for input, the field 1003
     * with the first choice as its text. okEvent and cancelEvent are the events the dialog sends
     * its parent (currentIndex, lastIndex).
     */
    public void showChoice(String title, String description, int okEvent, int cancelEvent, boolean input, WidgetScreen dlg, String[] choices) {
        currentIndex = okEvent;
        lastIndex = cancelEvent;
        if (dlg.getWidget(1001) != null) {
            // a null title (MenuScreen's quantity prompt) leaves the title empty
            dlg.getWidget(1001).setText(title == null ? "" : title);
        }
        if (dlg.getWidget(1002) != null) {
            dlg.getWidget(1002).setText(description);
        }
        // A dialog without input keeps the text typed into it: FeedPanel and HorseScreen read
        // their rename dialog's text through this call (title ",") once it is confirmed.
        if (dlg.getWidget(1003) != null) {
            if (input) {
                dlg.showWidget(1003);
                ((TextInputField) dlg.getWidget(1003)).setText4(choices != null && choices.length > 0 ? choices[0] : "");
            } else {
                dlg.hideWidget(1003);
            }
        }
    }

    // the text typed into dialog 1
    public String readInput(WidgetScreen dlg) {
        if (dlg == null || dlg.getWidget(1003) == null) {
            return "";
        }
        return ((TextInputField) dlg.getWidget(1003)).getText();
    }

    /**
     * Fills message window 50. Its display bits 0x10-0x80 come from flags: with 0x40 the message
     * stands alone in 50001, with 0x80 the label heads it in 50002 over the message in 50003. A
     * time above 0 closes it after that many ms.
     */
    public void showText(String label, String message, int flags, long time, WidgetScreen dlg) {
        dlg.setFlag(0xF0, false);
        dlg.setFlag(flags & 0xF0, true);
        if ((flags & 0x40) != 0) {
            if (dlg.getWidget(50001) != null) {
                dlg.getWidget(50001).setText(message);
            }
        } else {
            if (dlg.getWidget(50002) != null) {
                dlg.getWidget(50002).setText(label);
            }
            if (dlg.getWidget(50003) != null) {
                dlg.getWidget(50003).setText(message);
            }
        }
        dialogTime = time;
        dialogShownAt = System.currentTimeMillis();
        timedDialog = time > 0 ? dlg : null;
    }

    // centres the dialog on (x, y); an x of 0 centres it on the screen width. Its texts move
    // with it, so they stay inside the box it draws.
    public void setPosition(int x, int y, WidgetScreen dlg) {
        int dx = (x == 0 ? (240 - dlg.width) / 2 : x - dlg.width / 2) - dlg.left;
        int dy = y - dlg.height / 2 - dlg.top;
        for (int id = dlg.index + 1; dlg.getWidget(id) != null; id++) {
            Widget w = dlg.getWidget(id);
            w.left += dx;
            w.top += dy;
        }
        dlg.left += dx;
        dlg.top += dy;
    }

    // keys on window 50: any key or tap closes the dialog
    public void handleAction(int keyCode, WidgetScreen dlg) {
        if (keyCode == 0) {
            return;
        }
        if (dlg == timedDialog) {
            timedDialog = null;
        }
        dlg.closeScreen();
    }

    // run on every layout pass: closes the timed dialog when its time is up, and sends the line
    // typed in the private chat window 22 once its send button has set kindEleven to 6
    public void refresh() {
        if (kindEleven == 6) {
            kindEleven = 0;
            sendPrivate((FriendScreen2) UiManager.getInstance().getScreen(22));
        }
        if (timedDialog != null && System.currentTimeMillis() - dialogShownAt > dialogTime) {
            timedDialog.closeScreen();
            timedDialog = null;
        }
    }

    // writes the amount into the label, drawn with the money icon of the resource
    public void attach(WidgetScreen screen, int id, int value, int icon) {
        attach(screen, id, Integer.toString(value), icon);
    }

    public void attach(WidgetScreen screen, int id, String value, int icon) {
        Widget label = screen.getWidget(id);
        if (label == null) {
            return;
        }
        label.setText(value);
        if (label instanceof TextItem) {
            ((TextItem) label).setIcon(new IconRef(icon, 0));
        }
    }

    // a table of names, with values beside them when there are values
    public void showGrid(String[] names, String[] values, int id, WidgetScreen screen, boolean twoColumns) {
        ListView list = (ListView) screen.getWidget(id);
        int step = values != null && twoColumns ? 2 : 1;
        list.expandToFit(names.length * step);
        for (int i = 0; i < names.length; i++) {
            String text = names[i];
            if (values != null && !twoColumns) {
                text = text + values[i];
            }
            list.setCell(new TextItem(text, GameText.colorValues[9]), i * step);
            if (step == 2) {
                list.setCell(new TextItem(values[i], GameText.colorValues[9]), i * step + 1);
            }
        }
    }

    // ================= scene and turn =================

    public void init() {
        scrollOffset = -1;
        path = null;
    }

    // off stops the walk that moveTo started
    public void setActive(boolean on) {
        if (!on) {
            if (path != null) {
                path.removeAllElements();
            }
            path = null;
            pendingAction = null;
        }
    }

    // per frame, before the actors move: stamps the tick and ends a walk that has arrived
    public void update() {
        lastTickTime = System.currentTimeMillis();
        if (path != null && path.isEmpty()) {
            path = null;
            pendingAction = null;
        }
    }

    /**
     * Per frame (MainCanvas, after the requests), with the key the game scene got: a direction key
     * held walks the player a step that way (MapObject.moveInDirection, the camera following) and
     * is the direction the moves report (1005), the key's index as moveTowards sets it, and ends
     * a path walk; with no direction key the path of moveTo (a tapped tile, a place) walks on a
     * step, or else a walk the keys started ends (the follow walk of flagD that GameScene drives
     * walks on).
     */
    public void walk(int key) {
        MainCanvas2 player = GameState.player;
        if (player == null) {
            return;
        }
        if (key == Config.keyCodes[2] || key == Config.keyCodes[3] || key == Config.keyCodes[4] || key == Config.keyCodes[5]) {
            int step = player.getTypeId() / 10000 == 11 ? 7 : 6;
            setActive(false);
            player.direction = (byte) (key == Config.keyCodes[2] ? 2 : key == Config.keyCodes[3] ? 3 : key == Config.keyCodes[4] ? 4 : 5);
            player.moveInDirection(key, true, true, step, step);
        } else if (hasSelection()) {
            // the path of moveTo: a step toward its first cell, which walkPath drops on arrival
            LinkedCell cell = (LinkedCell) path.elementAt(0);
            player.walkPath(path, cell.x, cell.y, true);
        } else if (player.isState(1) && !hasSelection() && !MainCanvas2.flagD) {
            player.stopAnimation();
        }
    }

    // after the frame's movement: the front notice of code 2023 type 22 is dropped after 3 seconds
    public void afterLayout() {
        if (pendingItems != null && pendingItems.size() > 0 && lastTime != 0
                && lastTickTime - lastTime > 3000L) {
            pendingItems.removeElementAt(0);
            lastTime = 0;
        }
    }

    // last of the frame: the system notice at the top is dropped after 3 seconds
    public void finishLayout() {
        if (noticeText != null && lastTickTime - noticeTime > 3000L) {
            noticeText = null;
        }
    }

    /**
     * Walks the player to cell (x, y) when map is the current map, the local form of the go-to
     * request 1145; path is the player's path, and stays null when there is no way there.
     */
    public void moveTo(int map, int x, int y) {
        path = null;
        if (map != GameMap.getInstance().getStageId() || GameState.player == null) {
            return;
        }
        GameState.player.moveTo((byte) x, (byte) y, (byte) 0);
        if (GameState.player.path != null && GameState.player.path.size() > 0) {
            path = GameState.player.path;
        }
    }

    public void setRange(int min, int max) {
        rangeMin = min;
        rangeMax = max;
    }

    /**
     * The menu entries that look for a player nearby (team invite 1, master 4, apprentice 5,
     * guild recruit 6, trade items 9 or pets 10, friends -1): the nearby players' window 15 in
     * that mode, listing the players the client knows on the map.
     */
    public void setScene(int s) {
        scene = (byte) s;
        FriendPanel panel = (FriendPanel) UiManager.getInstance().openWidget(15);
        panel.setMenuMode(s);
        panel.refreshFriends(s, true);
    }

    public int getSceneId() {
        return scene;
    }

    public void setState(int state, byte s) {
        displayState = state;
        scene = s;
    }

    // the invitation dialog (GameScene.showInviteDialog) answered: join the team of the leader
    // who invited the player (PacketHandler.readTeam keeps its id), or decline
    public void openMenu() {
        MessageSender.getInstance().sendShortInt(1023, (short) 7, inviterId);
    }

    public void closeMenu() {
        MessageSender.getInstance().sendShortInt(1023, (short) 8, inviterId);
    }

    public void closePanel(boolean clear) {
        if (clear) {
            memberList = null;
        }
        GameScene.getInstance().hideWidget(3009);
        MapObject.setSelected(null);
    }

    // at login and registration: login (connect) empties the chat and opens the connection, on
    // which the server sends its list; registration queues its request first and starts the
    // channel itself. action is the walk target that MapObject waits for
    public void update(boolean connect, Object action) {
        if (connect) {
            clearAll();
            NetworkManager.getInstance().secondaryChannel.start();
        }
        pendingAction = action;
    }

    public void resetTurn() {
        turnCount = 0;
        phase = 0;
        round = 0;
        turnState = 1;
        timerActive = false;
        timerSeconds = 0;
        ownerSlots = null;
        enemySlots = null;
        leftFormation = -1;
        rightFormation = -1;
    }

    // empties every chat channel and the log
    public void clearAll() {
        for (int channel = 0; channel <= 5; channel++) {
            channelLines(channel).removeAllElements();
        }
        logText.setLength(0);
        tempText.setLength(0);
    }

    public void clearSelection() {
        lastTarget = null;
        lastSource = null;
        focusedItem = null;
    }

    // a blocked smooth step snaps to the tile unless the player follows a path
    public static boolean shouldSnapTile() {
        return !getInstance().hasSelection();
    }

    public static void setMenuVisible(int entry, boolean visible) {
        if (visible) {
            hiddenMenus &= ~(1 << entry);
        } else {
            hiddenMenus |= 1 << entry;
        }
    }

    // ================= battle =================

    public void sendBattleCommand(int arg0, int arg1, int command, boolean player) {
        int[] slots = new int[]{arg0, arg1, command};
        if (player) {
            ownerSlots = slots;
        } else {
            enemySlots = slots;
        }
    }

    // a card won in the battle goes into the bag when the battle ends: side 1 the player's, 2 the pet's
    public void applyCard(Item2 card, byte side) {
        GameState.registerCard(card);
        noticeText = (side == 1 ? "获得" : "宠物获得") + card.getName();
        noticeTime = System.currentTimeMillis();
        if (card == pendingCard) {
            pendingCard = null;
        }
    }

    public int getDigitCount(int value) {
        int count = 1;
        value = Math.abs(value);
        while (value >= 10) {
            value /= 10;
            ++count;
        }
        return count;
    }

    // ================= single screens =================

    // true while the player walks a path of moveTo
    public boolean hasSelection() {
        return path != null && path.size() > 0;
    }

    public boolean busy() {
        return GameState.player.isBusy();
    }

    public void removeTile(int id) {
        GameState.removeTile(id);
    }

    // ================= painting =================

    // the system notice at the top of the screen, for 3 seconds
    public void paintTop(Graphics g) {
        if (noticeText == null || System.currentTimeMillis() - noticeTime > 3000L) {
            return;
        }
        Font font = Font.getDefaultFont();
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, font.getHeight() + 2);
        g.setColor(0xffff00);
        g.drawString(noticeText, 120 - font.stringWidth(noticeText) / 2, 1, Graphics.TOP | Graphics.LEFT);
    }

    // the newest line of the all channel above the soft keys
    public void paintBottom(Graphics g) {
        if (defaultField.size() == 0) {
            return;
        }
        String line = (String) defaultField.lastElement();
        Font font = Font.getDefaultFont();
        int y = 320 - Config.textOffset - font.getHeight() * 2;
        g.setClip(0, 0, 240, 320);
        // the line's colour codes (*N) colour it, as in the chat window
        RichText.create(line, 236, false, false).drawContent(g, 2, y, 236, 0, false);
    }

    // the queued notices of code 2023 type 22 over the screen, one at a time, 3 seconds each
    // (afterLayout drops the shown one)
    public void paintOverlay(Graphics g, WidgetScreen screen) {
        if (pendingItems == null || pendingItems.size() == 0) {
            return;
        }
        if (lastTime == 0) {
            lastTime = System.currentTimeMillis();
        }
        String text = (String) pendingItems.elementAt(0);
        Font font = Font.getDefaultFont();
        int y = screen.top + 40;
        g.setClip(0, 0, 240, 320);
        g.setColor(Config.backgroundColor);
        g.fillRect(0, y, 240, font.getHeight() + 4);
        g.setColor(0xffffff);
        g.drawString(text, 120 - font.stringWidth(text) / 2, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    // behind the scene's widgets lies the map that MainCanvas painted; they paint over it with the
    // whole screen as clip, whatever clip the map's objects left
    public void paintBack(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    // the end of the path the player walks along
    public void paintFront(Graphics g) {
        if (path == null || path.size() == 0) {
            return;
        }
        LinkedCell end = (LinkedCell) path.lastElement();
        GameMap map = GameMap.getInstance();
        LinkedCell iso = map.tileToIso(end.x, end.y);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffff00);
        g.drawArc(map.toCameraX(iso.x) - 6, map.toCameraY(iso.y) - 3, 12, 6, 0, 360);
    }
}
