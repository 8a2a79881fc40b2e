package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Dispatcher of the received messages and the send helpers. A message is a u16 command id and
 * tagged values (MessageSender.readValues); value 0 is the first value after the id. A reply reuses
 * the command id of the request it answers; messages nothing requests have their own ids (table
 * below). Actor records: a property list is B count, then count pairs (B key, value), stored with
 * setSlot (key 1 id, 3 name, 6 appearance, 11 level, 12 and 39 the labels).
 */
public class PacketHandler {
    /**
     * Messages the server sends on its own.
     */
    public static final int SERVER_LIST = 1001;
    public static final int ACTOR_ENTER = 1002;
    public static final int ACTOR_LEAVE = 1003;
    public static final int STAGE = 1004;
    public static final int OBJECT_LOOK = 1006;
    /**
     * Replies: the request's own id.
     */
    public static final int MOVE = 1005;
    public static final int ITEM = 1009;
    public static final int SHOP = 1033;
    public static final int WORK = 1050;
    public static final int CRAFT = 1031;
    public static final int BATTLE = 1040;
    public static final int BATTLE_ACTION = 1041;
    public static final int LOGIN = 1051;
    public static final int ROLE = 1080;
    public static final int PROPERTIES = 1090;
    public static final int MARKET = 1091;
    public static final int RECHARGE = 1100;
    public static final int SKILL = 1103;
    public static final int GUILD = 1107;
    public static final int INFO = 1127;
    public static final int PET = 1130;
    public static final int HORSE = 1131;
    public static final int TITLE = 1133;
    public static final int PET_MARKET = 1138;
    public static final int PK = 1158;
    public static final int TASK = 1403;
    public static final int SHORTCUT = 1523;
    public static final int GUILD_RANK = 1509;
    public static final int TOURNAMENT = 1518;
    public static final int TOWER = 1530;
    public static final int STALL = 1731;
    public static final int TRADE = 1056;
    public static final int NPC_DIALOG = 2032;
    public static final int GUIDE = 1531;
    public static final int MAIL = 1500;
    public static final int TEAM = 1023;
    public static final int MENTOR = 1132;
    public static final int FRIENDS = 1019;
    public static final int VIEW = 1303;
    public static final int GUILD_PAGE = 1137;
    public static final int GUILD_APPLICANTS = 1140;
    public static final int GUILD_RANK_OPEN = 1139;
    public static final int SPAR = 1157;
    /**
     * Messages of one command id handled per pass once the scene is ready; the rest wait.
     */
    public static final int PASS_LIMIT = 8;
    /**
     * Bag number (item attr 24) of the storage's items, as the byte it arrives in.
     */
    public static final byte STORAGE = (byte) 201;

    public static NetworkManager connection;
    /**
     * Messages handled in this pass, by command id (processPackets resets it).
     */
    public static int[] opcodeCounters = new int[3000];
    /**
     * Player who challenged this one to PK (push 1158 sub 5).
     */
    public static int pkTargetId;

    public PacketHandler(NetworkManager manager) {
        connection = manager;
    }

    /**
     * Reads and routes one message. Returns false, and leaves the stream as it was, when this
     * command id has used up its share of the pass.
     */
    public static boolean readPacket(DataInputStream stream) throws IOException {
        // Two bytes of read-ahead are enough: reset only ever follows the read of the two-byte id.
        stream.mark(2);
        int id = stream.readUnsignedShort();
        // Before the scene is ready, and for ids of 3000 or more, messages are never counted or
        // held back.
        if (GameScene.isReady && id < opcodeCounters.length) {
            if (opcodeCounters[id] >= PASS_LIMIT) {
                // The held message stays first in the stream, so another call in the same pass
                // reads it and returns false again until the counters are reset.
                stream.reset();
                return false;
            }
            ++opcodeCounters[id];
        }
        // There is one shared sender, cleared and refilled per message; values kept past this
        // message must be copied (copyValues).
        MessageSender message = MessageSender.getInstance();
        message.clearValues();
        message.readValues(stream);
        route(id, message);
        return true;
    }

    private static void route(int id, MessageSender m) {
        UiManager ui = UiManager.getInstance();
        switch (id) {
            case 1010:
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2007:
            case 2011:
            case 2021:
            case 2023:
            case 2024:
            case 2025:
            case 2101:
            case 2110:
                // Text and system codes: I sender id, S text, S sender name, S extra, I type, I value.
                NetworkManager.handleServerCode((short) id, m.getIntAt(0), m.getString(1), m.getString(2), m.getString(3), m.getIntAt(4), m.getIntAt(5));
                return;
            case SERVER_LIST:
                ui.openWindow(10, m, false);
                return;
            case LOGIN:
                MainCanvas.setNetWaiting(false, false);
                // The role list's count is value 1.
                readRoles(m, 1);
                return;
            case ROLE:
                MainCanvas.setNetWaiting(false, false);
                switch (m.getShort(0)) {
                    case 0:
                        enterGame(m);
                        return;
                    case 1:
                        // H 1, I id of the deleted role.
                        RoleSelectScreen roles = (RoleSelectScreen) ui.getScreen(14);
                        if (roles != null) {
                            roles.removeRole(m.getIntAt(1));
                        }
                        return;
                    default:
                        // H 2 (created): the role list follows, as in the login reply.
                        readRoles(m, 2);
                        return;
                }
            case STAGE:
                // A teleport: I pId, I stageId, I level to load (-1 none), S stage name, H col,
                // H row, the places list.
                MainCanvas.setNetWaiting(false, false);
                // Values 0-5 are the stage fields; the places list starts at value 6.
                enterStage(m, 0, 6);
                return;
            case ACTOR_ENTER:
                readActor(m);
                return;
            case ACTOR_LEAVE:
                // B kind (0 player, 1 npc), I id.
                if (m.getByte(0) == 0) {
                    GameState.removeTile(m.getIntAt(1));
                } else {
                    GameState.removeSlot(m.getIntAt(1));
                }
                return;
            case MOVE: {
                // As the request: I id, B direction, B 0, H col, H row, I stage id.
                Format actor = GameState.findTileById(m.getIntAt(0));
                if (actor != null) {
                    actor.moveBy(m.getShort(3), m.getShort(4), m.getByte(1), m.getByte(1), 0);
                    // it walks there on this map (NetworkManager.updateActors)
                    actor.moveTo((byte) m.getShort(3), (byte) m.getShort(4), (byte) -1);
                }
                return;
            }
            case OBJECT_LOOK:
                // I object id, B kind; kind 1 carries ten appearance values.
                ItemDefinition.onHorseMessage(m);
                return;
            case BATTLE_ACTION:
                startBattle(m);
                return;
            case PET:
                if (m.getByte(0) == 2) {
                    readStoredPets(m);
                    return;
                }
                // B 5, a stored pet's properties (查看 in the pet storage)
                if (m.getByte(0) == 5) {
                    readPet(m);
                    return;
                }
                // Every sub other than 2 and 5 carries the player's pet list.
                readPets(m);
                // Sub 3 and 4 (a pet stored or taken back; the pet keeper's option 寄存宠物 is
                // answered as 3): the pet storage (48) lists the player's pets to store.
                if (m.getByte(0) == 3 || m.getByte(0) == 4) {
                    MainCanvas.setNetWaiting(false, false);
                    PagedPetListScreen storage = (PagedPetListScreen) ui.getScreen(48);
                    // The storage opens only for sub 3; an open one on tag 1 (taking pets back) is
                    // left as it is.
                    if (storage == null && m.getByte(0) == 3) {
                        ui.openWidget(48).setTag(0);
                    } else if (storage != null && storage.getTag() == 0) {
                        storage.setTag(0);
                    }
                }
                return;
            case BATTLE:
                readBattle(m);
                return;
            case INFO:
                // Other subs go on to windowOf, which picks the info page (136, 137 or 138).
                if (m.getByte(0) == 9 || m.getByte(0) == 16) {
                    readPet(m);
                    return;
                }
                break;
            case PROPERTIES:
                // B 0, the player's properties (the reply to 1090, and sent again whenever they
                // change): they replace the stored ones, and an open character window shows them.
                if (GameState.player != null) {
                    readProperties(GameState.player, m, 1);
                    ui.updateWindow(32);
                }
                return;
            case SHORTCUT:
                GameState2.getInstance().readShortcuts(m);
                return;
            case ITEM:
                readBag(m);
                // the shop's bag list and silver show the change
                ui.updateWindow(7);
                // break, not return: no window maps to 1009, so falling through only clears the
                // wait.
                break;
            case SHOP:
                // A page of goods (B 7, I npc, ...): the shop opens with the first one, which an
                // NPC's option brings, and shows the player's bag and silver beside it.
                MainCanvas.setNetWaiting(false, false);
                ui.openWindow(7, m, true);
                ui.updateWindow(7);
                return;
            case STALL:
                readStall(m);
                break;
            case WORK:
                // B 0, H window, B tag: the item work window (103, 402, 39) an NPC's option opens.
                if (m.getByte(0) == 0) {
                    // The window id is value 1 and its tag value 2.
                    ui.openWidget(m.getShort(1)).setTag(m.getByte(2));
                } else if (m.getByte(0) >= 84 && m.getByte(0) <= 86) {
                    readIdentifiable(m);
                }
                // Other subs fall through; windowOf has no window for 1050, so only the wait is
                // cleared.
                break;
            case CRAFT:
                // B 7, S name, I 体力, I 活力, I 熟练度: what the repair window's material and scroll
                // make, which it shows on its button (selectedStats).
                RepairScreen craft = (RepairScreen) ui.getScreen(302);
                if (craft != null && m.getByte(0) == 7) {
                    craft.selectedStats = StringUtil.readRecords(4, 1, m);
                    craft.onRefresh();
                }
                return;
            case SKILL:
                // Sub 1 (sent on entering and when the fighting pet changes): the skills of the player
                // and of its fighting pet, each with its target mode (PetData agility).
                if (m.getByte(0) == 1) {
                    int index = readSkills(GameState.eventsA, m, 1);
                    // The pet's list starts where the player's ends.
                    readSkills(GameState.eventsB, m, index);
                    ui.updateWindow(31);
                    return;
                }
                break;
            case MARKET:
                // The first page of orders (1091 sub 8 for sale, 10 wanted) opens the market in that
                // mode; its pages get the replies through it (TradePanel.dispatchPacket).
                if (ui.getScreen(430) == null) {
                    // Tag 1 is the wanted mode, 0 for sale; the break then hands the message to
                    // the window.
                    ui.openWidget(430).setTag(m.getByte(0) == 10 ? 1 : 0);
                }
                break;
            case TRADE:
                if (m.getByte(0) == 1) {
                    askTrade(m);
                    return;
                }
                break;
            case TEAM:
                // Sub 50 falls through to the team window (82).
                if (m.getShort(0) != 50) {
                    readTeam(m);
                    return;
                }
                break;
            case MENTOR:
                // Subs other than 1 and 4 fall through to the relations window (55).
                if (readMentor(m)) {
                    return;
                }
                break;
            case FRIENDS:
                readFriends(m);
                return;
            case MAIL:
                // B 6, a mail's pet (查看)
                if (m.getByte(0) == 6) {
                    readPet(m);
                    return;
                }
                break;
            case PET_MARKET:
                // B 3 or 22: a page of pets on sale, for the shop (71); the other subs are the
                // sale page's (111).
                if (m.getByte(0) == 3 || m.getByte(0) == 22) {
                    MainCanvas.setNetWaiting(false, false);
                    readPetShop(m);
                    return;
                }
                // B 8, the properties of a pet on sale (查看)
                if (m.getByte(0) == 8) {
                    readPet(m);
                    return;
                }
                break;
            case TASK:
                // B 10, I npc, then the npc's task rows (6007), sent before its dialog (2032).
                if (m.getByte(0) == 10) {
                    MemberListPanel.readRightEntries(m);
                    return;
                }
                // A task (TaskPanel.handleMessage) opens 74; its kind is the panel's tag, which
                // gives its buttons (12 accept, 14 hand in, 15 abandon) and lays it out.
                if (m.getByte(0) != 6) {
                    // The task is handed over before the tag is set, so the layout the tag brings
                    // has the task to show.
                    MainCanvas.setNetWaiting(false, false);
                    WidgetScreen task = ui.openWidget(74);
                    task.handleMessage(m);
                    task.setTag(m.getByte(0));
                    return;
                }
                break;
            case PK:
                // B 5 (challenged), I challenger id.
                if (m.getByte(0) == 5) {
                    // Kept for the answer to the challenge.
                    pkTargetId = m.getIntAt(1);
                    // S the challenger's name: the player is asked; yes (+31) answers 1158 sub 6.
                    GameScene.getInstance().showConfirm(m.getString(2), "向你发起PK，是否接受？", (byte) 31, (byte) 32);
                }
                return;
            case SPAR:
                // B 2 (asked to spar), I challenger id, S name: yes (+29) answers 1157 sub 3 on the
                // challenger, who is the target then; one out of view can't be answered.
                GameState.activeTile = GameState.findTileById(m.getIntAt(1));
                if (m.getByte(0) == 2 && GameState.activeTile != null) {
                    GameScene.getInstance().showConfirm(m.getString(2), "邀请你切磋，是否接受？", (byte) 29, (byte) 30);
                }
                return;
            case VIEW:
                // Another player's record, the answer to 查看 (1303 sub 1).
                ((SectPanel) ui.openWidget(18)).setData(StringUtil.readRecords(m.values.size(), 0, m));
                return;
            case GUILD_PAGE:
            case GUILD_APPLICANTS:
            case GUILD:
                readGuild(id, m);
                return;
            case GUILD_RANK_OPEN:
                // B 1, B the mode the guild ranking (403) opens in: it asks for its page (1509).
                ((GuildRankPage) ui.openWidget(403)).setTag(m.getByte(1));
                return;
            default:
                break;
        }
        // Reached by every break and unknown id: the wait always clears, and a window opens only
        // when windowOf maps the id.
        MainCanvas.setNetWaiting(false, false);
        int window = windowOf(id, m);
        if (window != 0) {
            // 6 (an npc's talk) and 406 (the point cards a recharge answer lists) open with it, and
            // 83 with the title list (1133 sub 1) that an NPC's option brings, 104 with a page of
            // mail (1500), 20 with a trade agreed (1056 sub 2), 111 with the pets on sale (1138).
            ui.openWindow(window, m, window == 6 || window == 406 || id == TITLE && m.getByte(0) == 1 || id == MAIL
                    || id == TRADE && m.getByte(0) == 2 || id == PET_MARKET);
        }
    }

    /**
     * Window whose handleMessage parses the reply to this request id, 0 when none.
     */
    private static int windowOf(int id, MessageSender m) {
        switch (id) {
            case SHOP:
                return 7;
            case TITLE:
                return 83;
            case TOURNAMENT:
                return 113;
            case GUILD_RANK:
                return 403;
            case HORSE:
                return 401;
            case INFO:
                // Sub 18 (growth maxima) is parsed by the page 138, sub 19 (equipment) by 137.
                return m.getByte(0) == 18 ? 138 : m.getByte(0) == 19 ? 137 : 136;
            case SKILL:
                return 204;
            case STALL:
                // Another's pets (2) and a pet bought there (4) to its page 212; a pet put up (5)
                // to the own stall's page 207; the crafts that may be offered (21) to its page 213.
                return m.getByte(0) == 2 || m.getByte(0) == 4 && m.getByte(2) == 1 ? 212
                        : m.getByte(0) == 5 && m.getByte(2) == 1 ? 207 : m.getByte(0) == 21 ? 213 : 205;
            case MARKET:
                return 430;
            case PET_MARKET:
                return 111;
            case RECHARGE:
                return 406;
            case TASK:
                return m.getByte(0) == 6 ? 215 : 74;
            case TOWER:
                return 217;
            case GUILD:
                return 53;
            case NPC_DIALOG:
                return 6;
            case GUIDE:
                return 118;
            case MAIL:
                return 104;
            case TRADE:
                return 20;
            case TEAM:
                return 82;
            case MENTOR:
                return 55;
            default:
                return 0;
        }
    }

    /**
     * Reply to 1019: B sub, B list (0 friends, 1 blacklist, 2 enemies), B n, n x {I id, S name,
     * B online 1, H level (on the enemies list the kills), I affinity (the revenges), B sect}, the
     * rows of FriendScreen. The list replaces the kept one; an open friends window on its tab shows it.
     */
    private static void readFriends(MessageSender m) {
        MainCanvas.setNetWaiting(false, false);
        Vector rows = new Vector();
        // Count is value 2; rows take 6 values from value 3, so with 2 rows they are values 3-8
        // and 9-14.
        int count = m.getByte(2);
        for (int i = 0, index = 3; i < count; ++i, index += 6) {
            Record2[] row = new Record2[6];
            for (int j = 0; j < 6; ++j) {
                row[j] = m.getObject(index + j);
            }
            rows.addElement(row);
        }
        int list = m.getByte(1);
        // The enemies list (2) is kept only in an open friends window; with it closed the list is
        // dropped.
        if (list == 0) {
            GameState.fxQueueB = rows;
        } else if (list == 1) {
            GameState.fxQueueC = rows;
        }
        FriendScreen screen = (FriendScreen) UiManager.getInstance().getScreen(12);
        if (screen != null && list == 2) {
            screen.enemyList = rows;
        }
        // Only the tab showing the list that arrived is refreshed.
        if (screen != null && screen.tag == list) {
            screen.onRefresh();
        }
    }

    /**
     * A page of pets on sale (1138 sub 3 or 22): I npc, H page, H pages, B 0, B n, n x 13 values,
     * which the shop (71) reads from GameState2.entries. The shop opens over its categories (36).
     */
    private static void readPetShop(MessageSender m) {
        UiManager ui = UiManager.getInstance();
        if (ui.getScreen(71) == null) {
            // The categories open first, so the shop lies over them.
            ui.openWidget(36);
        }
        PetShopPanel shop = (PetShopPanel) ui.openWidget(71);
        Vector rows = new Vector();
        for (int i = 0; i < m.getByte(5); ++i) {
            // Row i starts at 6 + 13i; row 2, for example, at value 32.
            rows.addElement(StringUtil.readRecords(13, 6 + 13 * i, m));
        }
        GameState2.getInstance().entries = rows;
        GameScene.pendingId = m.getIntAt(1);
        shop.totalPages = m.getShort(2);
        shop.pageCount = m.getShort(3);
        shop.currentPage = shop.totalPages;
        shop.onRefresh();
    }

    /**
     * Role list from value index: B count, then per role B slot, H appearance, I equipment code and
     * its property list. Opens the role screen (14).
     */
    private static void readRoles(MessageSender m, int index) {
        RoleSelectScreen roles = (RoleSelectScreen) UiManager.getInstance().openWidget(14);
        // index moves past each role's property list, so the next role's slot follows directly.
        int count = m.getByte(index++);
        for (int i = 0; i < count; ++i) {
            int slot = m.getByte(index);
            Format role = new Format(0, 0, (byte) 0, 100000, m.getShort(index + 1), m.getIntAt(index + 2));
            index = readProperties(role, m, index + 3);
            roles.setRole(slot, role);
        }
        roles.onRefresh();
    }

    /**
     * Reply to 1080 sub 0: H 0, I pId, I stage id, I level, S stage name, H col, H row,
     * H appearance, I equipment code, player properties. Loads the stage and opens the scene (3).
     */
    private static void enterGame(MessageSender m) {
        // The player must exist before enterStage, which places GameState.player.
        MainCanvas2 player = new MainCanvas2(m.getShort(5), m.getShort(6), (byte) 1, 100000, m.getShort(7), m.getIntAt(8));
        GameState.player = player;
        // readProperties returns the index after the properties, where the places list starts.
        enterStage(m, 1, readProperties(player, m, 9));
    }

    /**
     * The stage from value index on (I pId, I stage id, I level, S stage name, H col, H row), and
     * its places list at places: loads the stage, places the player and opens the scene (3).
     */
    private static void enterStage(MessageSender m, int index, int places) {
        GameMap.getInstance().setStage(m.getIntAt(index), m.getIntAt(index + 1), m.getIntAt(index + 2), m.getString(index + 3));
        // On the loaded map: pixel position, the position as committed (no move to report) and the
        // camera on the player.
        MainCanvas2 player = GameState.player;
        // The player keeps the facing mode it had.
        Format.relocate(player, m.getShort(index + 4), m.getShort(index + 5), player.mode);
        // B n, then per place I npc id, S name, B type, H col, H row, I stage, B 0, I kind.
        GameState.menuQueue.removeAllElements();
        int count = m.getByte(places++);
        // The count takes one value, then each place 8; with places 6, the first place is values
        // 7-14.
        for (int i = 0; i < count; ++i, places += 8) {
            Record2[] place = new Record2[8];
            for (int j = 0; j < 8; ++j) {
                place[j] = m.getObject(places + j);
            }
            GameState.menuQueue.addElement(place);
        }
        UiManager.getInstance().openWidget(3);
    }

    /**
     * 1056 {B 1, I asker, B kind (0 items, 1 a pet), S name}: another player asks for a trade. It
     * becomes the target, and the scene asks the player: yes is the scene's command 3 (1056 sub
     * 2), no its command 4 (sub 3).
     */
    private static void askTrade(MessageSender m) {
        UiManager ui = UiManager.getInstance();
        GameState.activeTile = GameState.findTileById(m.getIntAt(1));
        // Kept for the answer: 1 a pet, 0 items.
        GameState2.getInstance().pendingTarget = new Byte(m.getByte(2));
        String goods = m.getByte(2) == 1 ? "宠物" : "物品";
        ui.showChoiceDialog(m.getString(3) + "想与你交易" + goods + "，是否同意？", "", ui.getIdBase(3) + 3, ui.getIdBase(3) + 4, false, null, ui.getScreen(3));
    }

    /**
     * B 0, I id, H col, H row, I type, H appearance, I equipment code, properties: another player.
     * B 1, I id, I definition, properties: an npc or object.
     */
    private static void readActor(MessageSender m) {
        int id = m.getIntAt(1);
        if (m.getByte(0) == 0) {
            Format actor = GameState.getOrCreateTile(id, m.getShort(2), m.getShort(3), m.getIntAt(4), m.getShort(5), m.getIntAt(6));
            readProperties(actor, m, 7);
            actor.setTile(m.getShort(2), m.getShort(3));
        } else {
            ItemDefinition actor = GameState.getOrCreateSlot(id, m.getIntAt(2));
            readProperties(actor, m, 3);
            // Its grid position and look come from the properties just read.
            actor.loadFromData();
        }
        MainCanvas.startMusic = true;
    }

    /**
     * The bag (reply to the item actions 1009, and sent after entering): H sub, B capacities of
     * bags 50, 51 and 52, B count, then each item's property list (Item2 keys). Worn items (34
     * state 1, 26 the equipment slot) go to GameState.cardQueue, bag 52 to resources, the rest to
     * GameState.cards; an open bag window (200) shows them.
     */
    private static void readBag(MessageSender m) {
        GameState2 state = GameState2.getInstance();
        Vector stored = new Vector();
        // All three lists are cleared first, so items no longer sent disappear.
        GameState.cards.removeAllElements();
        GameState.cardQueue.removeAllElements();
        state.resources.removeAllElements();
        for (int i = 0; i < 3; ++i) {
            // Capacities are values 1-3; the item count is value 4.
            state.capacities[i] = m.getByte(i + 1);
        }
        int index = 4;
        int count = m.getByte(index++);
        for (int i = 0; i < count; ++i) {
            Item2 item = new Item2(0);
            int keys = m.getByte(index++);
            for (int k = 0; k < keys; ++k, index += 2) {
                item.setSlotItem(m.getByte(index), m.getObject(index + 1));
            }
            // Worn items are taken first, whatever bag they are in.
            if (item.getEquipState() == 1) {
                GameState.addQueuedCard(item);
            } else if (item.getTypeId() == 52) {
                state.resources.addElement(item);
            } else if (item.getTypeId() == STORAGE) {
                stored.addElement(item);
            } else {
                GameState.registerCard(item);
            }
        }
        UiManager.getInstance().updateWindow(200);
        // The storage actions (10/11 silver, 29/30 items; the storage keeper's option is answered
        // as 30) bring the storage rows: the storage window (4) opens on them.
        int sub = m.getShort(0);
        // For other subs the storage items read here are not kept.
        if (sub == 10 || sub == 11 || sub == 29 || sub == 30) {
            StoragePanel storage = (StoragePanel) UiManager.getInstance().openWidget(4);
            storage.items = stored;
            storage.layoutItems();
            storage.onRefresh();
        }
        // the identification window's tag 0 lists the bag's unidentified pieces
        CraftPanel identify = (CraftPanel) UiManager.getInstance().getScreen(11);
        if (identify != null && identify.getTag() == 0) {
            identify.setTag(0);
        }
        // Each call gives a window and its first and last slot widget ids.
        refreshSlots(302, 302001, 302003);
        refreshSlots(103, 103001, 103002);
        refreshSlots(402, 402001, 402001);
        refreshSlots(39, 39001, 39001);
        // the item use window (101) finds its item again and shows what is left of it
        UiManager.getInstance().updateWindow(101);
        // the item window (93) lists the bag again, without what was used up
        ItemActionWindow items = (ItemActionWindow) UiManager.getInstance().getScreen(93);
        if (items != null) {
            items.refresh();
        }
        GiftScreen gift = (GiftScreen) UiManager.getInstance().getScreen(19);
        if (gift != null) {
            // sub 81 answers a gift: the window starts afresh
            if (sub == 81) {
                gift.clearSelection();
            }
            gift.onRefresh();
        }
    }

    /**
     * What the identification window (11) lists (1050): 85 the pieces the craft identifies (B n,
     * n x I id) and 84 those of a book (B the book's level, then the same), found in the bag; 86
     * the books the craft makes, B n, n x {I code, S name, I 体力, I 活力, B bound, S text}.
     */
    private static void readIdentifiable(MessageSender m) {
        CraftPanel panel = (CraftPanel) UiManager.getInstance().getScreen(11);
        if (panel == null) {
            return;
        }
        int sub = m.getByte(0);
        int index = 1;
        // Only sub 84 has the level byte before the count.
        if (sub == 84) {
            panel.maxLevel = (byte) m.getByte(index++);
        }
        // Sub 86 fills the recipes, 84 and 85 the items.
        Vector list = sub == 86 ? panel.recipes : panel.items;
        list.removeAllElements();
        for (int n = m.getByte(index++); n > 0; --n) {
            if (sub == 86) {
                list.addElement(StringUtil.readRecords(6, index, m));
                index += 6;
            } else {
                // Ids not in the bag are skipped, so the list may be shorter than the count.
                Item2 item = GameState.findCard(m.getIntAt(index++));
                if (item != null) {
                    list.addElement(item);
                }
            }
        }
        // Setting the tag it already has is what makes the window list again.
        panel.setTag(panel.getTag());
    }

    /**
     * Team news (1023, H sub): 1 the player's team, I leader id, B n, n x {S name, I id, H col,
     * H row, I sect, H level} (none: out of a team), into GameState.strings and the leader; 2 the
     * leader's applicants, B n, n x {I id, S name, H level, I stage, I sect}, into
     * GameState.textCache; 3 an invitation, I leader id, S name, H level, B members, which the
     * invitation dialog shows. The team window (80) and the applicants (81) show them.
     */
    private static void readTeam(MessageSender m) {
        int sub = m.getShort(0);
        if (sub == 3) {
            GameState2.getInstance().inviterId = m.getIntAt(1);
            // The level and member count are shown with their units appended.
            GameScene.getInstance().showInviteDialog(new String[] {m.getString(2), m.getShort(3) + "级", m.getByte(4) + "人"});
            return;
        }
        // Sub 1 rows start at value 2 and take 6 values; sub 2 rows start at 1 and take 5.
        Vector list = sub == 1 ? GameState.strings : GameState.textCache;
        int index = sub == 1 ? 2 : 1;
        int size = sub == 1 ? 6 : 5;
        list.removeAllElements();
        for (int i = m.getByte(index++); i > 0; --i, index += size) {
            Record2[] entry = new Record2[size];
            for (int j = 0; j < size; ++j) {
                entry[j] = m.getObject(index + j);
            }
            list.addElement(entry);
        }
        if (sub == 1) {
            // The leader is set only after the members list is filled.
            GameState2.getInstance().setLeaderIndex(m.getIntAt(1));
            UiManager.getInstance().updateWindow(80);
        } else if (UiManager.getInstance().getScreen(81) != null) {
            ((SellListWindow) UiManager.getInstance().getScreen(81)).rebuildRows();
        }
    }

    /**
     * Master and disciples (1132, H sub). 1 (a player would take this one as a disciple) and 4
     * (would be its disciple), I asker id, S name: a choice dialog whose answer GameScene sends
     * (2 or 3, 5 or 6, for the asker in GameState.currentMenu); returns true. 9 the relations
     * (B 1 and the master's row or B 0, B n disciples, B m team members, each {B online, I id,
     * B level, B sect, S name}) for the relations window (55): GameScene.statusFlags keeps bit 1
     * (a master) and bit 2 (disciples), with which opening the window asks for them; returns
     * false, for the window to read them.
     */
    private static boolean readMentor(MessageSender m) {
        int sub = m.getShort(0);
        UiManager ui = UiManager.getInstance();
        if (sub == 1 || sub == 4) {
            GameState.currentMenu = m.getObject(1);
            // Sub 1 answers with ids base+21 and +22, sub 4 with +23 and +24.
            int ok = ui.getIdBase(3) + (sub == 1 ? 0x15 : 0x17);
            ui.showChoiceDialog(m.getString(2) + (sub == 1 ? "想收您为徒" : "想拜您为师"), "", ok, ok + 1, false, null, GameScene.getInstance());
            return true;
        }
        int master = m.getByte(1);
        // With a master, its row takes values 2-6, so the disciple count is value 7, else value 2;
        // the mask is master (1) or disciples (2).
        GameScene.statusFlags = PlayerMenuPanel.maskBits(master | (m.getByte(master == 1 ? 7 : 2) > 0 ? 2 : 0), 3);
        return false;
    }

    /**
     * A stall (1731, B sub). The player's own (205): 5 an item put up or 6 a good taken down
     * (I id, B kind: 0 item, 1 pet, 2 a service, whose page 213 hands on the fields it sent), 7
     * closed. Another's (210): 1 its items {I owner, S name, S owner's name, B n, n x {I id,
     * I count, I item, I cells, S price, I count, item's property list}}, shown on its page 211;
     * 8 its services {I owner, B n, n x {I craft, I level, I kind, S name, I price}} on page 214.
     */
    private static void readStall(MessageSender m) {
        UiManager ui = UiManager.getInstance();
        int sub = m.getByte(0);
        if (sub == 5 || sub == 6) {
            Item2 item = GameState.findCard(m.getIntAt(1));
            if (m.getByte(2) == 0 && item != null) {
                item.setListed(sub == 5);
            }
            if (sub == 6 && m.getByte(2) == 1) {
                GameState2.getInstance().soldItems.removeElement(GameState.findUnitById(m.getIntAt(1)));
            }
            Vector services = GameState2.getInstance().kindFour;
            if (sub == 5 && m.getByte(2) == 2) {
                services.addElement(((CraftWindow) ui.getScreen(213)).takeIngredients());
            }
            // Runs only for sub 6 with kind 2, from the back, so removals don't skip rows.
            for (int i = services.size() - 1; sub == 6 && m.getByte(2) == 2 && i >= 0; --i) {
                Record2[] service = (Record2[]) services.elementAt(i);
                // A service's id is value 0 times 1000 plus value 2; 12 and 3 give 12003.
                if (service[0].getCount() * 1000 + service[2].getCount() == m.getIntAt(1)) {
                    services.removeElementAt(i);
                }
            }
            ui.removeScreen(208);
        } else if (sub == 7) {
            for (int i = 0; i < GameState.cards.size(); ++i) {
                ((Item2) GameState.cards.elementAt(i)).setListed(false);
            }
            GameState2.getInstance().soldItems.removeAllElements();
            GameState2.getInstance().kindFour.removeAllElements();
        }
        ui.updateWindow(205);
        TabbedPanelWindow stall = (TabbedPanelWindow) ui.getScreen(210);
        if (sub == 8 && stall != null) {
            Vector services = ((PetInfoScreen) ui.getScreen(214)).entries;
            services.removeAllElements();
            // Service i starts at 3 + 5i.
            for (int i = 0; i < m.getByte(2); ++i) {
                services.addElement(StringUtil.readRecords(5, 3 + 5 * i, m));
            }
            stall.onRefresh();
        }
        if (sub != 1 || stall == null) {
            return;
        }
        stall.nameText = m.getString(2);
        stall.infoText = m.getString(3);
        Vector rows = new Vector();
        int index = 5;
        for (int i = m.getByte(4); i > 0; --i) {
            // Each item's 6 values come before its property list, which index then moves past.
            rows.addElement(StringUtil.readRecords(6, index, m));
            Item2 item = new Item2(0);
            index += 6;
            for (int k = m.getByte(index++); k > 0; --k, index += 2) {
                item.setSlotItem(m.getByte(index), m.getObject(index + 1));
            }
            GameState.registerCard(item);
        }
        InfoTab items = (InfoTab) ui.getScreen(211);
        items.entries = rows;
        // The list keeps at least one row, even for a stall with no items.
        items.list.expandToFit(rows.size() > 0 ? rows.size() : 1);
        stall.onRefresh();
    }

    /**
     * An open item work window (repair 302, equipment work 103, gem destroy 402, decompose 39)
     * shows in its slots the items of the bag just read: the item of the same id, as changed, or
     * none when it has left the bag.
     */
    private static void refreshSlots(int key, int first, int last) {
        WidgetScreen window = UiManager.getInstance().getScreen(key);
        if (window == null) {
            return;
        }
        for (int id = first; id <= last; ++id) {
            TextItem slot = (TextItem) window.getWidget(id);
            // Empty slots stay empty; a slot whose item has left the bag ends up cleared, as
            // findCard then returns null.
            if (slot.getItem() != null) {
                Item2 item = GameState.findCard(slot.getItem().getId());
                slot.clear();
                slot.setItem(item);
            }
        }
        window.onRefresh();
    }

    /**
     * Stores the property list at index into the object; returns the index after it.
     */
    private static int readProperties(MapObject target, MessageSender m, int index) {
        int count = m.getByte(index++);
        for (int i = 0; i < count; ++i) {
            // Values come in pairs: key, then value.
            target.setSlot(m.getByte(index), m.getObject(index + 1));
            index += 2;
        }
        return index;
    }

    /**
     * A skill list from value index (B n, n x {I id, S name, I icon, I mp, I hp, I sp, S text})
     * into the vector that the skill windows read (GameState.eventsA the player's, eventsB the
     * pet's); returns the index after it.
     */
    private static int readSkills(Vector skills, MessageSender m, int index) {
        skills.removeAllElements();
        // Each skill takes 8 values; the eighth is its target mode.
        for (int i = m.getByte(index++); i > 0; --i, index += 8) {
            PetData skill = new PetData();
            skill.setAge(m.getIntAt(index));
            skill.setName(m.getString(index + 1));
            skill.setCoins(m.getIntAt(index + 2));
            skill.setRate(m.getIntAt(index + 3));
            skill.setBonus(m.getIntAt(index + 4));
            skill.setStrength(m.getIntAt(index + 5));
            skill.setOwner(m.getString(index + 6));
            skill.setAgility(m.getIntAt(index + 7));
            skills.addElement(skill);
        }
        return index;
    }

    /**
     * The player's pets (1130, sent on entering and as the reply to every pet request): B sub,
     * B count, then each pet's property list. GameState.units is refilled in that order, keeping
     * the Overlay of a pet it held already; the pet list (47) and the fusion result (139) show it again.
     */
    private static void readPets(MessageSender m) {
        Vector pets = new Vector(2);
        int index = 2;
        for (int i = m.getByte(1); i > 0; --i) {
            Overlay pet = new Overlay();
            index = readProperties(pet, m, index);
            // A pet already held keeps its Overlay and takes the new properties, so other
            // references to it see the change.
            Overlay known = GameState.findUnitById(pet.getFlags());
            if (known != null) {
                known.setProperties(pet.properties);
                pet = known;
            }
            pets.addElement(pet);
        }
        // The list is swapped in only after the whole message is read; pets not sent are dropped.
        GameState.units.removeAllElements();
        for (int i = 0; i < pets.size(); ++i) {
            GameState.units.addElement(pets.elementAt(i));
        }
        FeedPanel list = (FeedPanel) UiManager.getInstance().getScreen(47);
        if (list != null) {
            list.onRefresh();
        }
        // a fusion's result (139) shows the main pet as it is now
        UiManager.getInstance().updateWindow(139);
    }

    /**
     * A page of the pets kept at the pet keeper (1130 sub 2): H page, H pages, B count, then per
     * pet I id, S name, I level. The pet storage (48) opens on it to take pets back (its tag 1,
     * which asks for the pages), or shows it.
     */
    private static void readStoredPets(MessageSender m) {
        MainCanvas.setNetWaiting(false, false);
        PagedPetListScreen storage = (PagedPetListScreen) UiManager.getInstance().getScreen(48);
        if (storage == null) {
            storage = (PagedPetListScreen) UiManager.getInstance().openWidget(48);
            storage.tag = 1;
            storage.viewMode = 1;
        }
        storage.actionMode = 1;
        storage.currentPage = m.getShort(1);
        storage.pageCount = m.getShort(2);
        storage.allItems = new Vector();
        // Values 1 and 2 are the page and pages, 3 the count; each pet takes 3 values from value
        // 4.
        for (int i = 0, index = 4; i < m.getByte(3); ++i, index += 3) {
            storage.allItems.addElement(new Record2[] {m.getObject(index), m.getObject(index + 1), m.getObject(index + 2)});
        }
        storage.rebuildView();
    }

    /**
     * A pet's full properties (B sub, property list) for its info tabs (136): 1127 sub 9 (the
     * player's pet) or 16 (another player's), 1130 sub 5 (a stored pet), 1138 sub 8 (a pet on sale),
     * 1500 sub 6 (a pet mail). A pet the player does not have is shown as it came (the window's tag 1),
     * in the window its 查看 opened (nothing opens it for sub 16).
     */
    private static void readPet(MessageSender m) {
        MainCanvas.setNetWaiting(false, false);
        Overlay pet = new Overlay();
        readProperties(pet, m, 1);
        Overlay known = GameState.findUnitById(pet.getFlags());
        GameContext info = (GameContext) UiManager.getInstance().getScreen(136);
        // A held pet is only updated, and its info window refreshed only when already open.
        if (known != null) {
            known.setProperties(pet.properties);
        } else {
            info = (GameContext) UiManager.getInstance().openWidget(136);
            info.setTag(1);
            info.setCurrentPet(pet);
        }
        // A window without a pet is not refreshed.
        if (info != null && info.getOverlay() != null) {
            info.onRefresh();
        }
    }

    /**
     * A pet battle's course (1040, B sub). Sub 1 starts it: B count, then per unit B kind (1 a
     * player, 2 a pet, 4 a wild pet), I sprite type, H appearance, I equipment code and its property list (14
     * the unit id, 1 its sprite type, 0 the owner, 10 name, 4 life, 16 and 2 its most, 15/17
     * mana, 5 level, 7 side, 12 kind, 13 its slot 1-10); the units fill the registry, and the battle window (24)
     * opens on them. Sub 2 starts the next round, sub 3 ends the battle: B 1 won, 0 lost.
     */
    private static void readBattle(MessageSender m) {
        PetBattleScreen battle = (PetBattleScreen) UiManager.getInstance().getScreen(24);
        int sub = m.getByte(0);
        if (sub == 1) {
            // sent again while the battle is open when a pet is summoned or recalled
            if (battle != null) {
                // The units are rebuilt below, so the old target is dropped.
                battle.enemyTarget = null;
            }
            // Units from the earlier battle or from before the summon are removed first.
            Registry.getInstance().entries.clear();
            int index = 2;
            for (int i = m.getByte(1); i > 0; --i) {
                // Value index is the kind, +1 the sprite type, +2 the appearance, +3 the equipment
                // code; the properties start at +4.
                BattleUnit unit = new BattleUnit(0, 0, (byte) 0, m.getIntAt(index + 1), m.getShort(index + 2), m.getByte(index), m.getIntAt(index + 3));
                index = readProperties(unit, m, index + 4);
                // Units are keyed by their id property.
                Registry.getInstance().entries.putInt(unit.getFlags(), unit);
            }
            battle = (PetBattleScreen) UiManager.getInstance().openWidget(24);
            battle.onEnterBattle();
            battle.refreshBattle();
        } else if (battle != null && sub == 2) {
            battle.refreshBattle();
        } else if (battle != null && sub == 3) {
            // closing is true only while the battle window closes.
            NetworkManager.getInstance().closing = true;
            battle.closeScreen();
            NetworkManager.getInstance().closing = false;
            UiManager.getInstance().showMessage("", m.getByte(1) == 1 ? "战斗胜利" : "战斗失败", 112, 0, 120, 2000L);
        }
    }

    /**
     * Round of a battle: B count, then per action B length and that many values (the Record2[]
     * that PetBattleScreen reads).
     */
    private static void startBattle(MessageSender m) {
        PetBattleScreen battle = (PetBattleScreen) UiManager.getInstance().getScreen(24);
        if (battle == null) {
            return;
        }
        Vector actions = new Vector();
        // This message has no sub: the count is value 0.
        int index = 0;
        int count = m.getByte(index++);
        for (int i = 0; i < count; ++i) {
            // Each action carries its own length, so actions differ in size.
            Record2[] action = new Record2[m.getByte(index++)];
            for (int j = 0; j < action.length; ++j) {
                action[j] = m.getObject(index++);
            }
            actions.addElement(action);
        }
        battle.startBattle(actions);
    }

    /**
     * Item and storage action (1009, H sub).
     */
    public static void sendAction(short sub, int itemId, int target, short kind, int value, short slot, int extra) {
        MessageSender.getInstance().send(ITEM, new ShortValue(sub), new IntValue(itemId), new IntValue(target), new ShortValue(kind), new IntValue(value), new ShortValue(slot), new IntValue(extra));
    }

    /**
     * Bag action or map tap (1009, H sub).
     */
    public static void sendItemUse(short sub, int id, int x, int y, short kind, int extra) {
        MessageSender.getInstance().send(ITEM, new ShortValue(sub), new IntValue(id), new IntValue(x), new IntValue(y), new ShortValue(kind), new IntValue(extra));
    }

    /**
     * Shop buy (1) or sell (2): the shop request 1033 with npc id, mode, item id and quantity.
     */
    public static void sendUseItem(byte mode, int npcId, int itemId, short count) {
        MessageSender.getInstance().send(SHOP, new IntValue(npcId), new ByteItem(mode), new IntValue(itemId), new ShortValue(count));
    }

    /**
     * Use of a map object at its cell (1161, B sub).
     */
    public static void sendSkillUse(int sub, int objectId, short col, short row, short extra) {
        MessageSender.getInstance().send(1161, new ByteItem((byte) sub), new IntValue(objectId), new ShortValue(col), new ShortValue(row), new ShortValue(extra));
    }

    /**
     * Text message under its code: S text, S extra (a private line's receiver), S sender name,
     * B the chat channel the player chose last (GameState2.chatTarget).
     */
    public static void sendLoginRequest(int code, String text, String extra, String sender) {
        MessageSender.getInstance().send(code, new StringValue(text), new StringValue(extra), new StringValue(sender), new ByteItem((byte) GameState2.getInstance().chatTarget));
    }

    /**
     * The guild's answers. 1137 sub 1 (the hall, 34, opens with it): S guild name, B pages, B page,
     * B n, n x member {I id, S name, I rank, I level, I online}, B k, k x S the news for page 52;
     * 1140 sub 1: the applicants' page alike (I race * 100 + sect for the rank) without the name
     * and news; 1137 sub 2: a member's detail, which the notice panel (53) shows in state 4.
     * 1107: B 0 or 1 and S the notice (53 opens in that state, 1 editable), B 3 (53 opens for a
     * donation), B 10 or 20 (a donation or the notice went through: 53 closes), B 40 and S the
     * guild that asks for an alliance (DonatePanel.handleMessage asks the player), B 29, I inviter,
     * S its name, S guild: an invitation into the guild (招收), which the player is asked.
     */
    private static void readGuild(int id, MessageSender m) {
        UiManager ui = UiManager.getInstance();
        int sub = m.getByte(0);
        if (id == GUILD) {
            if (sub == 40) {
                // The alliance request goes to a new panel that is not opened.
                new DonatePanel().handleMessage(m);
            } else if (sub == 29) {
                // the yes (+25) answers 1107 sub 30 on the inviter, the no (+26) sub 25
                GameState.currentMenu = m.getObject(1);
                GameScene.getInstance().showConfirm(m.getString(2), "邀请你加入" + m.getString(3) + "，是否同意？", (byte) 25, (byte) 26);
            } else if (sub == 10 || sub == 20) {
                ui.removeScreen(53);
            } else {
                DonatePanel panel = (DonatePanel) ui.openWidget(53);
                panel.state = (byte) sub;
                // Sub 3 carries no text.
                panel.message = sub == 3 ? "" : m.getString(1);
                panel.refreshAll(panel);
            }
            return;
        }
        if (sub == 2) {
            DonatePanel panel = (DonatePanel) ui.getScreen(53);
            if (panel != null) {
                panel.data = copyValues(m);
                panel.refreshDetails();
            }
            return;
        }
        MentorPanel hall = (MentorPanel) ui.openWidget(34);
        // The page has the guild name at value 1, so its fields start one later: the count is
        // value 4 on the page and 3 for the applicants, and rows start one after it.
        int index = id == GUILD_PAGE ? 2 : 1;
        Vector rows = new Vector();
        for (int i = m.getByte(index + 2); i > 0; --i) {
            rows.addElement(StringUtil.readRecords(5, index + 3 + 5 * rows.size(), m));
        }
        if (id == GUILD_APPLICANTS) {
            hall.subMode = m.getByte(1);
            hall.counter = m.getByte(2);
            hall.partnerItems = rows;
        } else {
            hall.targetName = m.getString(1);
            hall.menuMode = m.getByte(2);
            hall.flag = m.getByte(3);
            hall.discipleItems = rows;
            // index becomes the position of the news count; with index 2 and 2 members, 2 + 3 + 10
            // = 15.
            index += 3 + 5 * rows.size();
            hall.discipleList = copyValues(m);
            // Removes values 0 to index, count included, leaving only the news strings.
            for (int i = 0; i <= index; ++i) {
                hall.discipleList.removeElementAt(0);
            }
            // The news count.
            hall.selectedIndex = hall.discipleList.size();
        }
        hall.onRefresh();
    }

    /**
     * The message's values, kept apart from the sender, which the next message refills.
     */
    private static Vector copyValues(MessageSender m) {
        Vector values = new Vector();
        for (int i = 0; i < m.values.size(); ++i) {
            // The new vector holds the same value objects.
            values.addElement(m.values.elementAt(i));
        }
        return values;
    }
}
