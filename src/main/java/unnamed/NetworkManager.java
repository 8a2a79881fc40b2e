/*
 * Keeps one shared networking and session object: init builds two channels whose class depends on
 * channelMode, post and sendSecondary encode outgoing bytes outside mode 1 and hand them to a
 * channel, onData queues incoming packet streams and processPackets dispatches them to
 * PacketHandler. Static fields such as channelMode, connecting and lastServerId are shared by
 * every caller. It also acts on server status codes, logs out, lays out nested popup grid menus on
 * screens 28 to 30 and picks the server address and channel mode from application properties. init
 * must run first, since both send methods return without sending while their channel is null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import work.main.MyMidlet;

public class NetworkManager implements UiListener {

        /**
         * Bit mask read by hasFlag and changed by setFlag; it starts with only bit 4 set and reset
         * does not touch it.
         */
        private int flags = 4;
        /**
         * Selects the channel class in init, whether outgoing data is encoded, how onData splits
         * input, and when flushRequests runs.
         */
        public static byte channelMode;
        public static byte loginStep = 0;
        /**
         * Set once by flushRequests so packet 1074 goes out a single time; reset and logout leave
         * it unchanged.
         */
        public static boolean connecting = false;
        public NetworkThread2 primaryChannel = null;
        public NetworkThread2 secondaryChannel = null;
        public String pendingText = "";
        public boolean waitingReply = false;
        public boolean dirty;
        public boolean soundOn = true;
        public boolean musicOn = true;
        public boolean vibrateOn = true;
        public boolean notifyOn = true;
        public boolean showTips = true;
        public boolean busy;
        public byte statusCode;
        public boolean sending = false;
        public boolean closing = false;
        public static boolean exitRequested;
        public byte retryCount = 0;
        public boolean autoLogin = true;
        public boolean autoScroll = true;
        public int fontSize = 4;
        public boolean wideScreen = true;
        public static short lastServerId = -1;
        public static short lastRoomId = -1;
        public static boolean hasUpdate = false;
        public byte lastType = -1;
        public static StringBuffer logBuffer = new StringBuffer();
        public static long lastSendTime;
        public static long lastRecvTime;
        public PacketHandler dataStore;
        /**
         * Holds one DataInputStream per received packet; onData appends and processPackets
         * removes.
         */
        public Vector pendingPackets = new Vector();
        public static byte gameMode = 0;
        private static NetworkManager instance;

    /**
     * Restores the sound, notification and tip settings and clears the session ids, whatever full
     * is; flags, channels, pendingPackets and retryCount keep their values, and dataStore is
     * dropped until init builds a new one.
     */
    public void reset(boolean full) {
        exitRequested = false;
        this.dirty = false;
        this.soundOn = true;
        this.musicOn = true;
        this.vibrateOn = true;
        this.notifyOn = true;
        this.showTips = true;
        this.busy = false;
        this.closing = false;
        this.statusCode = 0;
        lastServerId = -1;
        lastRoomId = -1;
        hasUpdate = false;
        this.dataStore = null;
        GameMap.reset();
    }

    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }

        return instance;
    }

    private NetworkManager() {
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * True when any bit of mask is set: with flags 4, hasFlag(6) is true and hasFlag(3) is false.
     */
    public boolean hasFlag(int mask) {
        if ((mask & this.flags) != 0) {
            return true;
        }
        return false;
    }

    // true clears the given bits, false sets them
    public void setFlag(int mask, boolean clear) {
        // With flags 4, setFlag(4, true) gives 0 and setFlag(1, false) gives 5.
        if (clear) {
            this.flags &= ~mask;
        } else {
            this.flags |= mask;
        }

    }

    /**
     * Modes 0 and 2 build two SocketClients and mode 1 builds two NetworkThreads; any other mode
     * leaves both channels null. It always returns true and creates a fresh PacketHandler either
     * way.
     */
    public boolean init() {
        switch (channelMode) {
            case 0:
            case 2:
                this.primaryChannel = new SocketClient("");
                this.primaryChannel.setListener(this);
                this.secondaryChannel = new SocketClient("");
                this.secondaryChannel.setListener(this);
                break;
            case 1:
                this.primaryChannel = new NetworkThread("");
                this.primaryChannel.setListener(this);
                this.secondaryChannel = new NetworkThread("");
                this.secondaryChannel.setListener(this);
        }

        this.dataStore = new PacketHandler(this);
        return true;
    }

    /**
     * Returns quietly when there is no channel, and exceptions from the channel are printed, not
     * rethrown, so the caller gets no failure signal.
     */
    public void post(byte[] data) {
        if (this.primaryChannel == null) {
            return;
        }

        if (channelMode != 1) {
            // The array itself goes through StringUtil.encode before the channel sees it, in every
            // mode except 1.
            StringUtil.encode(data);
        }

        try {
            this.primaryChannel.onData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same rules as post, on the second channel.
     */
    public void sendSecondary(byte[] data) {
        if (this.secondaryChannel == null) {
            return;
        }

        if (channelMode != 1) {
            StringUtil.encode(data);
        }

        try {
            this.secondaryChannel.onData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * In mode 1 one read holds several framed packets; in other modes the whole stream is queued
     * as a single packet.
     */
    public void onData(DataInputStream in) throws IOException {
        if (channelMode == 1) {
            // The first byte gives the packet count; read returns -1 at end of stream, so the loop
            // then runs zero times.
            int count = in.read();

            for(int i = 0; i < count; ++i) {
                // the two-byte length prefix counts itself
                int length = in.readUnsignedShort();
                if (length < 2) {
                    throw new IOException("bad packet length " + length);
                }

                // A length of 10 leaves an 8-byte body; lengths 0 and 1 were rejected just above.
                byte[] body = new byte[length - 2];
                NetworkThread.readFully(in, body);
                this.pendingPackets.addElement(NetworkThread.toDataStream(body));
            }
        } else {
            this.pendingPackets.addElement(in);
        }

    }

    /**
     * Returns false when the queue is empty or any exception is caught, and true once a pass has
     * finished.
     */
    public boolean processPackets() {
        try {
            if (this.pendingPackets.size() <= 0) {
                return false;
            }

            // While the scene is ready, the per-opcode counters are zeroed first and each queued
            // packet is offered once.
            if (GameScene.isReady) {
                for(int i = 0; i < PacketHandler.opcodeCounters.length; ++i) {
                    PacketHandler.opcodeCounters[i] = 0;
                }

                // packets the handler does not consume stay queued
                int index = 0;
                int count = this.pendingPackets.size();

                // With a queue of A, B and C where only B is not consumed, index stays on the
                // removed slots and ends with B alone in the queue.
                for(int i = 0; i < count; ++i) {
                    DataInputStream stream = (DataInputStream)this.pendingPackets.elementAt(index);
                    if (PacketHandler.readPacket(stream)) {
                        this.pendingPackets.removeElementAt(index);
                        stream.close();
                    } else {
                        ++index;
                    }
                }
            } else {
                // Before the scene is ready, every packet is taken from the front, read and
                // closed, whatever readPacket returns.
                while(this.pendingPackets.size() != 0) {
                    if (this.pendingPackets.elementAt(0) != null) {
                        DataInputStream stream = (DataInputStream)this.pendingPackets.elementAt(0);
                        this.pendingPackets.removeElementAt(0);
                        PacketHandler.readPacket(stream);
                        stream.close();
                    }
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void onMessage(String message) {
    }

    /**
     * When the primary map object is an ItemDefinition, its name and flags are copied into
     * GameScene. Category 151 sends message 1161 with byte 1 and that id; any other category sends
     * a skill use at the item's tile. Returns whether a request was made.
     */
    public boolean handleMessage() {
        if (MapObject.primary != null && MapObject.primary instanceof ItemDefinition) {
            GameScene.getInstance();
            GameScene.statusText = MapObject.primary.getName();
            GameScene.pendingId = MapObject.primary.getFlags();
            if (((ItemDefinition)MapObject.primary).getCategory() == 151) {
                MessageSender.getInstance().send(1161, new ByteItem((byte)1), new IntValue(GameScene.pendingId));
            } else {
                PacketHandler.sendSkillUse(0, ((ItemDefinition)MapObject.primary).getFlags(), (short)((ItemDefinition)MapObject.primary).tileX, (short)((ItemDefinition)MapObject.primary).tileY, (short)0);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Any entry in fxQueueA sets startMusic. Each non-null actor either continues its walk or
     * advances its path, and an attached extension is moved to the actor's tile while the actor is
     * in state 1.
     */
    public void updateActors() {
        if (GameState.fxQueueA.size() != 0) {
            MainCanvas.startMusic = true;
        }

        for(int i = 0; i < GameState.fxQueueA.size(); ++i) {
            Format actor = (Format)GameState.fxQueueA.elementAt(i);
            if (actor != null) {
                if (actor.moving) {
                    actor.updateWalk(false);
                } else {
                    actor.advancePath();
                }

                if (actor.extension != null && actor.isState(1)) {
                    actor.extension.moveTo(actor.tileX, actor.tileY, actor.mode);
                }
            }
        }

    }

    /**
     * Marks the canvas as waiting for the network before sending action 3 with the item id and
     * target.
     */
    public void useItem(Item2 item, int target) {
        MainCanvas.setNetWaiting(true, false);
        PacketHandler.sendAction((short)3, item.getId(), target, (short)-2, (short)0, (short)0, 0);
    }

    /**
     * Setting sending lets the next flushRequests run even in mode 1.
     */
    public void onClose() {
        this.sending = true;
    }

    /**
     * Runs on every call outside mode 1, but in mode 1 only after onClose, and it clears sending
     * at the end. With a player present, it sends 1074 with the version once when version bit 2 is
     * set. It then sends move 1005 with the player's id, direction, tile and stage when commitMove
     * succeeds and moves are not blocked.
     */
    public void flushRequests() {
        if (channelMode != 1 || this.sending) {
            MainCanvas2 player = GameState.player;
            if (player != null) {
                if (!connecting && (NetworkThread.version & 2) != 0) {
                    connecting = true;
                    Packet packet = new Packet();
                    packet.writeInt(1074);
                    packet.writeByte(NetworkThread.version);
                    this.sendSecondary(packet.build());
                }

                if (player.commitMove(true) && !MainCanvas2.moveBlocked) {
                    MessageSender.getInstance().send(1005, new IntValue(player.getFlags()), new ByteItem(player.direction), new ByteItem((byte)0), new ShortValue((short)player.tileX), new ShortValue((short)player.tileY), new IntValue(GameMap.getInstance().getStageId()));
                }
            }

            this.sending = false;
        }

    }

    /**
     * Clears the net-waiting state first, then routes by code; codes not listed are ignored.
     */
    public static void handleServerCode(short code, int senderId, String message, String sender, String extra, int type, int extraValue) {
        MainCanvas.setNetWaiting(false, false);
        switch(code) {
            case 1010:
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2007:
            case 2021:
            case 2110:
                GameState2.getInstance().showResult(sender, senderId, message, code);
                return;
            case 2011:
                GameState.listeners.addElement(message);
                return;
            case 2023:
                // Type 22 queues the text in pendingItems, creating the list on first use; type 50
                // shows a short message; any other type also clears refreshing and shows a longer
                // message. Every case then calls showResult.
                if (type == 22) {
                    if (GameState2.getInstance().pendingItems == null) {
                        GameState2.getInstance().pendingItems = new Vector();
                    }

                    GameState2.getInstance().pendingItems.addElement(message);
                } else if (type == 50) {
                    UiManager.getInstance().showMessage("", message, 112, 0, 120, 1000L);
                } else {
                    GameState2.getInstance().refreshing = false;
                    UiManager.getInstance().showMessage("", message, 112, 0, 212, 3000L);
                }

                GameState2.getInstance().showResult(sender, senderId, message, code);
                return;
            case 2024:
                GameState.listenersB.addElement(message);
                return;
            case 2025:
                GameState.listenersC.addElement(message);
                // a line of the history that the private chat window asked for (1065 sub 1)
                if (UiManager.getInstance().getScreen(22) != null) {
                    ((FriendScreen2) UiManager.getInstance().getScreen(22)).showHistory();
                }
                return;
            case 2101:
                // A SYSTEM sender with NEW_ROLE opens widget 25; any other 2101 logs out. ACCOK
                // and PASSWDOK then show the registration or password success text, and other
                // messages except NEW_ROLE are shown as they are.
                if (sender.compareTo("SYSTEM") == 0 && message.compareTo("NEW_ROLE") == 0) {
                    UiManager.getInstance().openWidget(25);
                } else {
                    logout("连接失败", false);
                }

                if (message.compareTo("ACCOK") == 0) {
                    UiManager.getInstance().showMessage("", "注册成功", 112, 0, 120, 3000L);
                } else if (message.compareTo("PASSWDOK") == 0) {
                    UiManager.getInstance().showMessage("", "密码修改成功", 112, 0, 120, 3000L);
                } else {
                    if (message.compareTo("NEW_ROLE") != 0) {
                        UiManager.getInstance().showMessage("", message, 96, 0, 120, 0L);
                    }
                }
            default:
        }
    }

    /**
     * Neither argument is read. It closes and restarts the secondary channel, removes every
     * screen, opens widget 2, clears game state and runs reset.
     */
    public static void logout(String reason, boolean notify) {
        MainCanvas.setNetWaiting(false, false);
        getInstance().secondaryChannel.onClose();
        getInstance().secondaryChannel.onStart();
        UiManager.getInstance().removeExcept(null);
        UiManager.getInstance().openWidget(2);
        GameState.clearState(true);
        getInstance().reset(false);
    }

    public void addFriend(int playerId, String playerName) {
        // Refuses a matching id or a matching name, so a player cannot add themselves by either.
        if (playerId == MainCanvas2.getInstance().getFlags() || playerName.equals(MainCanvas2.getInstance().getName())) {
            UiManager.getInstance().showMessage("您不能加自己为好友");
            return;
        }

        MainCanvas.setNetWaiting(true, false);
        MessageSender.getInstance().send(1019, new ByteItem((byte)10), new IntValue(playerId), new StringValue(playerName));
    }

    /**
     * Opens popup screen 28 plus level as a grid of items, with columns required to be positive,
     * since zero makes the division throw ArithmeticException. The cell width grows to the widest
     * item plus 27 pixels. The origin is taken from the previous level's focused grid, then from x
     * and y unless either is -1, then from the parent's focused widget centre, and otherwise stays
     * at 0,0.
     */
    public void showPopup(int x, int y, int columns, int cellWidth, int level, String[] items, WidgetScreen parent) {
        for(int i = 0; i < items.length; ++i) {
            if (cellWidth < parent.font.stringWidth(items[i]) + 27) {
                cellWidth = parent.font.stringWidth(items[i]) + 27;
            }
        }

        int cellHeight = 24;
        int popupX = 0;
        int popupY = 0;
        if (level > 0) {
            WidgetScreen previous = UiManager.getInstance().getScreen(28 + level - 1);
            popupX = ((ItemGrid)previous.focusWidget).getX() + 25;
            popupY = ((ItemGrid)previous.focusWidget).getBottom();
        } else if (x != -1 && y != -1) {
            popupX = x;
            popupY = y;
        } else if (parent.focusWidget != null) {
            popupX = parent.focusWidget.getCenterX();
            popupY = parent.focusWidget.getCenterY();
        }

        WidgetScreen popup = UiManager.getInstance().openWidget(28 + level);
        popup.index += level * 1000;
        popup.setParent(parent);
        // Rounds up: 5 items in 2 columns give 3 rows, so the grid is 72 pixels high.
        int rows = items.length / columns;
        if (items.length % columns > 0) {
            ++rows;
        }

        ItemGrid grid = (ItemGrid)popup.getWidget(28001);
        grid.setFlag(67108874, true);
        grid.width = columns * cellWidth;
        grid.height = rows * cellHeight;
        grid.setCellSize(cellWidth, cellHeight);
        grid.setItems(items);
        grid.populateIcons();
        // A grid running past the 240-pixel width is flipped to the left of the origin; x 200 with
        // width 100 becomes 100, and a result below zero centres it instead.
        if (popupX + grid.width > 240) {
            popupX -= grid.width;
            if (popupX < 0) {
                popupX = (240 >> 1) - (grid.width >> 1);
            }
        }

        // The grid is moved up so its bottom meets the footer line, and centred if that pushes it
        // above zero.
        if (popupY + grid.height > 320 - Config.FOOTER_HEIGHT) {
            popupY -= popupY + grid.height - (320 - Config.FOOTER_HEIGHT);
            if (popupY < 0) {
                popupY = (320 >> 1) - (grid.height >> 1);
            }
        }

        if (popupY == 0) {
            popupY = 1;
        }

        grid.resetPosition();
        grid.setPosition(popupX, popupY);
        popup.setFocus(28001);
    }

    /**
     * Reads the selected item of the deepest open popup, searching from screen 30 down to 28. It
     * returns an empty string when none is open, and a mode of 10 or more closes all three popups
     * after reading.
     */
    public String getPopupText(int mode) {
        WidgetScreen popup = null;

        for(int i = 2; i > -1; --i) {
            popup = UiManager.getInstance().getScreen(28 + i);
            if (popup != null) {
                break;
            }
        }

        String text = "";
        if (popup != null) {
            text = ((ItemGrid)popup.getWidget(28001)).getSelectedItem(-1);
        }

        if (mode >= 10) {
            for(int i = 0; i < 3; ++i) {
                UiManager.getInstance().removeScreen(28 + i);
            }
        }

        return text;
    }

    /**
     * mode % 10 picks the level, so mode 11 reads screen 29 and then closes every popup. It
     * returns -1 when that screen is not open.
     */
    public int getPopupIndex(int mode) {
        WidgetScreen popup = UiManager.getInstance().getScreen(28 + mode % 10);
        int index = -1;
        if (popup != null) {
            index = ((ItemGrid)popup.getWidget(28001)).getSelectedIndex();
        }

        if (mode >= 10) {
            for(int i = 0; i < 3; ++i) {
                UiManager.getInstance().removeScreen(28 + i);
            }
        }

        return index;
    }

    /**
     * The server address setting: the JAD (or manifest) attribute "Server-Address", read through
     * MyMidlet.m_Midlet.getAppProperty, in the form host:port (e.g. 127.0.0.1:5920). When it is
     * set, every channel connects there (socket:// in modes 0 and 2, http:// in mode 1) and the
     * HTTP X-Online-Host header names it; when it is absent the fixed addresses stay in use.
     */
    public static String addressSetting() {
        // Before the MIDlet instance exists there is no property to read.
        if (MyMidlet.m_Midlet == null) {
            return null;
        }
        return MyMidlet.m_Midlet.getAppProperty("Server-Address");
    }

    /**
     * The channel mode setting: the JAD attribute "Channel-Mode" (0 socket, 1 HTTP, 2 socket), else
     * the mode the last line login saved (field 4 of "sou_OL_Login" record 1), else 0.
     */
    public static byte modeSetting() {
        String mode = MyMidlet.m_Midlet == null ? null : MyMidlet.m_Midlet.getAppProperty("Channel-Mode");
        try {
            // Any failure, such as no stored record, fewer than five fields or text that is not a
            // byte, yields mode 0.
            return Byte.parseByte((mode != null ? mode : StringUtil.split(RecordStoreUtil.read("sou_OL_Login", 1), "|")[4]).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public String serverAddress(byte mode) {
        if (addressSetting() != null) {
            return (mode == 1 ? "http://" : "socket://") + addressSetting();
        }
        switch (mode) {
            case 0:
                return "socket://203.0.113.10:5920";
            case 1:
                return "http://10.0.0.172:80";
            case 2:
                return "socket://203.0.113.11:5001";
            default:
                return null;
        }
    }

    /**
     * Reuses the open picker on screen 420, or opens one and sets its index to 420000, then
     * reparents it and pushes the values starting at 0.
     */
    public void showGrid(int[] values, WidgetScreen parent) {
        WidgetScreen picker = UiManager.getInstance().getScreen(420);
        if (picker == null) {
            picker = UiManager.getInstance().openWidget(420);
            picker.index = 420000;
        }

        picker.setParent(parent);
        ((DigitPicker)picker).push(values, 0);
    }

    /**
     * True if either of two classes, whose names are spelled as byte arrays, can be loaded, or if
     * total memory is exactly 8000000 bytes; each later check runs only while nothing has matched
     * yet.
     */
    public final boolean isFlaggedRuntime() {
        boolean flagged = false;

        try {
            if (!flagged && Class.forName(new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116})) != null) {
                flagged = true;
            }
        } catch (ClassNotFoundException e) {
            ;
        }

        try {
            if (!flagged && Class.forName(new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114})) != null) {
                flagged = true;
            }
        } catch (ClassNotFoundException e) {
            ;
        }

        if (!flagged && Runtime.getRuntime().totalMemory() == 8000000L) {
            flagged = true;
        }

        return flagged;
    }

    /**
     * The text, key, select and event callbacks have empty bodies, so this object ignores them.
     */
    public void onText(String text, int id) {
    }

    public void onKey(int keyCode) {
    }

    public void onSelect(BattleUnit unit, int index, boolean selected) {
    }

    public void onEvent(int id, Widget widget) {
    }
}
