/*
 * Holds the game's shared state as static fields: the lists of cards, queued cards, slots, tiles,
 * units and messages, plus the player, UI references and several queues. initialize() must run
 * first, because every lookup dereferences Vectors that it creates. Lookups scan linearly and
 * return the first match or null. Cards match by getId; slots, tiles and units match by getFlags.
 * The register and getOrCreate methods add an element only when none with that id is present.
 * resetGameState closes input and UI, then calls clearState(false), which rebuilds the map-level
 * lists; clearState(true) also wipes the player, cards and turn data.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class GameState {
    // 资源和界面元素
    // 在项目中，GameState 类用于管理游戏的各种状态和数据。这包括玩家信息、游戏界面元素、资源、事件等。
    // 当开始一局新的游戏时，GameState 的状态需要进行初始化和重置，以确保游戏的逻辑和数据都处于干净的初始状态。
    public static MainCanvas2 player; // 主角
    public static Overlay activeUnit;  // 当前选择单位
    public static Format activeTile;  // 瓦片单位
    public static PropertyMap resources;
    public static Display display; // 显示
    public static Hashtable keyTable;
    public static Sprite frame;
    public static Record2 currentMenu; // 菜单项
    public static Record2[] menuStack;
    // 状态标志：移除最后一张类型为 52 的卡片后重新置为 true
    public static boolean hasDefender = true;

    // 列表和事件
    public static Vector cards; // 卡片列表
    /**
     * Every Vector here stays null until initialize() runs. clearState swaps many of them for new
     * Vectors instead of emptying them, so code holding an old reference keeps the old contents.
     */
    public static Vector cardQueue; // 卡片队列
    public static Vector slots; // 槽位列表
    public static Vector tiles; // 瓦片列表
    public static Vector units;

    public static Vector eventsA;
    public static Vector eventsB;

    public static Vector listeners;
    public static Vector listenersB;
    public static Vector listenersC;
    public static Vector strings;
    public static Vector textCache;
    public static Vector menuQueue;
    public static Vector hitList;
    public static Vector messages;
    public static Vector pendingOps;

    public static Vector fxQueueA;
    public static Vector fxQueueB;
    public static Vector fxQueueC;
    public static Vector effects;

    public static Range scaleRange = new Range(1, 1, 100);
    public static Range zoomRange = new Range(1, 1, 100);
    public static Range speedRange = new Range(1, 1, 100);

    public static byte kindZero = 0;
    public static byte kindOne = 1;
    public static byte kindTwo = 2;
    public static byte kindThree = 3;
    public static byte kindFour = 4;
    public static byte kindFive = 5;
    public static byte kindSix = 6;
    public static byte kindSeven = 7;
    public static byte kindEight = 8;
    public static byte kindNine = 9;

    public static byte kindTen = 10;
    public static byte kindEleven = 11;
    public static byte kindTwelve = 12;
    public static byte kindThirteen = 13;
    public static byte kindFourteen = 14;
    public static byte kindFifteen = 15;
    public static byte kindSixteen = 16;
    public static byte kindSeventeen = 17;
    public static byte kindEighteen = 18;
    public static byte kindNineteen = 19;


    /**
     * Accepts two bands, 1 to 99999 and 100001 to 199999. So 5 and 150000 are valid, while 0,
     * 100000 and 200000 are not.
     */
    public static boolean isValidId(int id) {
        if (id >= 100001 && id <= 199999 || id >= 1 && id <= 99999) {
            return true;
        }
        return false;
    }

    public static void addQueuedCard(Item2 card) {
        // Appends without checking for duplicates, unlike registerCard, so the same id can be
        // queued twice.
        cardQueue.addElement(card);
    }

    /**
     * Removes only the first card with this id. Returning right after removeElementAt means the
     * cached size is never used once the later elements have shifted. The outer loop body runs
     * exactly once.
     */
    public static void removeQueuedCard(int id) {
        int size = cardQueue.size();
        do {
            int i = 0;
            while (i < size) {
                Item2 card = (Item2) cardQueue.elementAt(i);
                if (card.getId() == id) {
                    cardQueue.removeElementAt(i);
                    return;
                }
                i++;
            }
            return;
        } while (true);
    }

    /**
     * Returns the first queued card whose getId equals id, or null after scanning all size
     * entries.
     */
    public static Item2 findQueuedCard(int id) {
        int size = cardQueue.size();
        int i = 0;
        Item2 card;
        while (true) {
            if (i < size) {
                card = (Item2) cardQueue.elementAt(i);
                if (card.getId() != id) {
                    i++;
                } else break;
            } else return null;
        }
        return card;
    }

    public static Item2 findCard(int id) {
        int size = cards.size();
        for (int i = 0; i < size; ++i) {
            Item2 card = (Item2) cards.elementAt(i);
            if (card.getId() == id) {
                return card;
            }
        }
        return null;
    }

    /**
     * First registration wins: registering a second Item2 with an id already present leaves the
     * original in place and drops the new one.
     */
    public static void registerCard(Item2 card) {
        Item2 existing = null;
        int i = 0;
        while (i < cards.size()) {
            if (((Item2) cards.elementAt(i)).getId() == card.getId()) {
                existing = (Item2) cards.elementAt(i);
                break;
            }
            ++i;
        }
        if (existing == null) {
            cards.addElement(card);
        }
    }

    public static void unregisterCard(int id) {
        // Records whether the removed card was type 52. hasDefender is rechecked below only when
        // it is false and such a card was just removed.
        boolean removedType52 = false;
        int size = cards.size();
        for (int i = 0; i < size; ++i) {
            Item2 card = (Item2) cards.elementAt(i);
            if (card.getId() == id) {
                if (card.getTypeId() == 52) {
                    removedType52 = true;
                }
                cards.removeElementAt(i);
                break;
            }
        }
        // The scan sets the flag only on reaching the last index without meeting a type-52 card.
        // If the list is now empty the flag is set directly, since no type-52 card is left.
        if (!hasDefender && removedType52) {
            size = cards.size();
            if (size == 0) {
                hasDefender = true;
            }
            // Example: remaining card types [10, 31]. Index 0 is not 52 and not last, so the scan
            // moves on; index 1 is not 52 and equals size - 1, so hasDefender becomes true. With
            // [10, 52] the scan stops at index 1 and the flag stays false.
            int i = 0;
            while (i < size) {
                Item2 card = (Item2) cards.elementAt(i);
                if (card.getTypeId() != 52) {
                    if (i == size - 1) {
                        hasDefender = true;
                    }
                    ++i;
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Slots are keyed by getFlags, not getId; the first match is returned.
     */
    public static ItemDefinition findSlotById(int id) {
        int size = slots.size();
        for (int i = 0; i < size; ++i) {
            ItemDefinition slot = (ItemDefinition) slots.elementAt(i);
            if (slot.getFlags() == id) {
                return slot;
            }
        }
        return null;
    }

    /**
     * The lookup uses id, while a new ItemDefinition is built from slotValue and appended. A later
     * call with the same id returns the slot already found instead of adding another.
     */
    public static ItemDefinition getOrCreateSlot(int id, int slotValue) {
        ItemDefinition slot = GameState.findSlotById(id);
        if (slot == null) {
            slot = new ItemDefinition(slotValue);
            slots.addElement(slot);
        }
        return slot;
    }

    public static void removeSlot(int id) {
        int size = slots.size();
        int i = 0;
        while (i < size) {
            ItemDefinition slot = (ItemDefinition) slots.elementAt(i);
            if (slot.getFlags() == id) {
                // Drops the global selection when it has the same id, so MapObject.selected never
                // keeps the slot being removed.
                if (MapObject.selected != null && MapObject.selected.getFlags() == id) {
                    MapObject.selected = null;
                }
                slots.removeElementAt(i);
                // Sets MainCanvas.startMusic after a removal, as removeTile also does; nothing
                // changes when no slot matches.
                MainCanvas.startMusic = true;
                return;
            }
            ++i;
        }
    }

    public static Format findTileById(int id) {
        int size = tiles.size();
        for (int i = 0; i < size; ++i) {
            Format tile = (Format) tiles.elementAt(i);
            if (tile.getFlags() == id) {
                return tile;
            }
        }
        return null;
    }

    public static Format getOrCreateTile(int id, int type, int x, int y, int width, int height) {
        Format tile = GameState.findTileById(id);
        if (tile == null) {
            // The third constructor argument is fixed at byte 0; the rest pass through in the
            // order type, x, y, width, height.
            tile = new Format(type, x, (byte) 0, y, width, height);
            tiles.addElement(tile);
        }
        return tile;
    }

    public static void removeTile(int id) {
        int size = tiles.size();
        for (int i = 0; i < size; ++i) {
            if (((Format) tiles.elementAt(i)).getFlags() == id) {
                tiles.removeElementAt(i);
                MainCanvas.startMusic = true;
                return;
            }
        }
    }

    /**
     * ownerType is not used. An ownerId of 0 means no owner; the player's own id maps to
     * player.extension, and any other id is looked up among the tiles.
     */
    public static Overlay findUnitOf(int ownerType, int ownerId) {
        if (ownerId == 0) {
            return null;
        }
        if (ownerId == player.getFlags()) {
            return player.extension;
        }
        int size = tiles.size();
        for (int i = 0; i < size; ++i) {
            Format tile = (Format) tiles.elementAt(i);
            if (tile.getFlags() == ownerId) {
                return tile.extension;
            }
        }
        return null;
    }

    /**
     * Resolves the owner the same way findUnitOf does and ignores ownerType. The player gets
     * refresh(), the first tile whose flags match gets release(), and an id of 0 or no match does
     * nothing.
     */
    public static void refreshOwner(int ownerType, int ownerId) {
        if (ownerId == 0) {
            return;
        }
        if (ownerId == player.getFlags()) {
            player.refresh();
            return;
        }
        int size = tiles.size();
        int i = 0;
        while (true) {
            if (i < size) {
                Format tile = (Format) tiles.elementAt(i);
                if (tile.getFlags() != ownerId) {
                    i++;
                    continue;
                }
                tile.release();
            }
            break;
        }
    }

    /**
     * Only the first unit whose int property 10 equals 1 is moved to the player's tile and mode
     * and becomes player.extension. If none matches, player.extension is left unchanged.
     */
    public static void placeActiveUnit() {
        int size = units.size();
        int i = 0;
        while (true) {
            if (i < size) {
                Overlay unit = (Overlay) units.elementAt(i);
                if (unit.getIntProperty((byte) 10) != 1) {
                    ++i;
                    continue;
                }
                unit.setPosition(player.tileX, player.tileY, player.mode);
                player.extension = unit;
            }
            return;
        }
    }

    /**
     * Always creates and appends a new Item2, so repeated ids produce several message cards.
     */
    public static Item2 addMessageCard(int id) {
        Item2 card = new Item2(id);
        messages.addElement(card);
        return card;
    }

    public static Overlay findUnitById(int id) {
        for (int i = 0; i < units.size(); ++i) {
            if (((Overlay) units.elementAt(i)).getFlags() == id) {
                return (Overlay) units.elementAt(i);
            }
        }
        return null;
    }

    /**
     * The Vector capacities are only initial sizes, since Vectors grow as needed. player,
     * activeUnit, activeTile, frame, currentMenu and menuStack are not set here.
     */
    public static void initialize() {
        cardQueue = new Vector(2);
        cards = new Vector(2);
        slots = new Vector(2);
        tiles = new Vector(2);
        effects = new Vector();
        fxQueueA = new Vector(2);
        fxQueueB = new Vector(2);
        fxQueueC = new Vector(2);
        resources = new PropertyMap();
        eventsA = new Vector(8);
        eventsB = new Vector(8);
        strings = new Vector(5);
        keyTable = new Hashtable();
        textCache = new Vector(6);
        menuQueue = new Vector(2);
        units = new Vector(2);
        hitList = new Vector(2);
        messages = new Vector(2);
        pendingOps = new Vector(2);
        listeners = new Vector();
        listenersB = new Vector();
        listenersC = new Vector();
        display = Display.create(1030000, false);
    }

    /**
     * Order matters: any open text input is finished first, then every UI element is removed, then
     * the player view is reset. The player itself survives because clearState receives false.
     */
    public static void resetGameState() {{
            // 1. 结束当前会话
            if (TextInputForm.current != null) {
                TextInputForm.current.finish(false);
            }
            // 2. 重置界面管理器
            UiManager.getInstance().removeExcept(null);
            // 3. 重置主角视图
            if (player != null) {
                player.resetView();
                player.lastX = -1;
                player.lastY = -1;
            }
            // 4. 执行数据清理，不清除主角数据
            GameState.clearState(false);
        }
    }

    /**
     * The deactivation of GameState2 and the clearing of listenersB and listenersC always happen.
     * The block below runs only when clearPlayerData is true, and the map-level reset after it
     * runs in both cases.
     */
    public static void clearState(boolean clearPlayerData)
    {
        // 1. 停用 GameState2
        GameState2.getInstance().setActive(false);


        // 2. 清空缓存队列
        listenersB.removeAllElements();
        listenersC.removeAllElements();

        // 3. 重置玩家相关数据
        if (clearPlayerData) {
            GameState2.getInstance().pendingList.clear();
            GameState2.getInstance().pendingMap.clear();
            GameState2.getInstance().logText.setLength(0);
            GameState2.getInstance().tempText.setLength(0);
            GameState2.getInstance().activeCard = null;
            GameState2.getInstance().lastSelected = null;
            GameState2.getInstance().lastTarget = null;
            GameState2.getInstance().lastSource = null;
            GameState2.getInstance().focusedItem = null;
            GameState2.getInstance().lastTime = 0;
            GameState2.getInstance().turnCount = 0;
            GameState2.getInstance().phase = 0;
            GameState2.getInstance().round = 0;
            // turnState restarts at 1, while lastTime, turnCount, phase and round return to 0.
            GameState2.getInstance().turnState = 1;

            // 还原游戏内状态
            GameScene.showNames = true;
            // These lists are replaced with new Vectors, whereas strings, eventsA, eventsB, units
            // and messages are emptied in place, so holders of those references see them empty.
            listeners = null;
            listeners = new Vector(1);
            listenersB = null;
            listenersB = new Vector(1);
            listenersC = null;
            listenersC = new Vector(1);
            activeUnit = null;
            // After this, player is null. findUnitOf, refreshOwner and placeActiveUnit all call
            // player methods, so a new player must be assigned before any of them runs.
            player = null;
            cardQueue = null;
            cardQueue = new Vector(2);
            fxQueueB = null;
            fxQueueB = new Vector(2);
            fxQueueC = null;
            fxQueueC = new Vector(2);
            textCache = null;
            textCache = new Vector(2);
            strings.removeAllElements();
            cards = null;
            cards = new Vector(2);
            menuStack = null;
            resources = null;
            resources = new PropertyMap();
            MainCanvas2.flagE = false;
            MainCanvas2.flagD = false;
            Config.debugMode = false;
            Config.testMode = false;

            GameState2.getInstance().resetTurn();
            eventsA.removeAllElements();
            eventsB.removeAllElements();
            units.removeAllElements();
            messages.removeAllElements();
            GameState2.getInstance().pendingList.clear();
            GameScene.statusFlags = 0;
            currentMenu = null;
            GameState2.getInstance().pendingTarget = null;

            NetworkManager.getInstance().setFlag(-1, true);
            // Restores hasDefender to its starting value of true, matching the now empty card
            // list.
            hasDefender = true;
            GameState2.getInstance().cache = null;
            GameState2.getInstance().cache = new PropertyMap();
        }

        // The map-level reset runs in both modes: the active tile, slots, effects, tiles, fxQueueA
        // and menuQueue all start empty.
        activeTile = null;
        slots = null;
        slots = new Vector(2);
        effects = null;
        effects = new Vector(2);
        tiles = null;
        tiles = new Vector(2);
        fxQueueA = null;
        fxQueueA = new Vector(2);
        menuQueue = null;
        menuQueue = new Vector(2);

        NetworkManager.getInstance().setFlag(1, false);
        NetworkManager.getInstance().setFlag(128, true);

        pendingOps = null;
        pendingOps = new Vector(2);

        GameMap.getInstance().drawList = null;
        GameMap.getInstance().drawList = new Vector(5);

        // In both modes listeners ends up as this Vector with capacity 5.
        listeners = null;
        listeners = new Vector(5);

        frame = null;
    }

}
