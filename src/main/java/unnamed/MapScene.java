/*
 * Shows a scrollable world map of connected places, lets the player move a selection cursor over
 * it with keys or touch, and sends a request naming the selected place. onCreate fills a table of
 * node records keyed by id, and enterNode then lays them out on screen. It does this by walking
 * outward from the player's current stage through each node's up, down, left and right neighbour
 * ids. moveSelection and the touch handling in layout change which record currentNode points to
 * and scroll every node and link together through shiftMap. openShopPrompt sends the request
 * through a partner or a matching card, or else offers to open the shop, whose answer comes back
 * through onEvent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapScene extends WidgetScreen {
    final byte ROUTE_NONE = 0;
    final byte ROUTE_UP = 1;
    final byte ROUTE_LEFT = 2;
    final byte ROUTE_RIGHT = 3;
    final byte ROUTE_DOWN_A = 4;
    final byte ROUTE_DOWN_B = 5;
    final byte ROUTE_DOWN_C = 6;
    final byte ROUTE_DOWN_D = 7;
    final byte ROUTE_DOWN_E = 8;
    final byte STEP_NONE = 0;
    final byte STEP_ONE = 1;
    final byte STEP_TWO = 2;
    final byte MODE_ONE = 1;
    final byte MODE_TWO = 2;
    /**
     * Partner set by setTargetPartner; when present it is used for the next request in
     * openShopPrompt instead of searching the cards, and then cleared.
     */
    private Item2 targetPartner;
    /**
     * Points at one of the arrays stored in nodes, not a copy, so coordinate changes made by
     * shiftMap are seen through it too.
     */
    private int[] currentNode;
    private final int lineColor = 6082620;
    /**
     * Marker drawn at each connector midpoint; its width and height are added to the node spacing
     * in layoutLinks.
     */
    private IconRef nodeSprite = new IconRef(6090606);
    /**
     * Drawn by paint as the corners of a 30 by 24 frame around the selected node.
     */
    private IconRef cursorSprite = new IconRef(6100909);
    /**
     * Gap between the hit boxes of horizontal neighbours; layoutLinks and the hit tests also use
     * the same value written as the literal 26, and half of it as 13.
     */
    final int DEFAULT_WIDTH = 26;
    /**
     * Gap between vertical neighbours; also appears as the literal 20 in layoutLinks and as its
     * half, 10, in the hit box.
     */
    final int DEFAULT_HEIGHT = 20;
    /**
     * Indexed by node[2]; runs parallel to placeLevels, so both arrays must keep the same order
     * and length.
     */
    public final String[] placeNames = new String[]{
        "长安中心",
        "长安西区",
        "将军府",
        "长安南区",
        "皇家猎场",
        "官道驿站",
        "金山寺",
        "五指山",
        "万竹林",
        "落伽山",
        "蟠桃园",
        "瑶池",
        "长安东区",
        "长安城东",
        "东海外滩",
        "龙宫",
        "皇宫",
        "金光洞",
        "方诸山",
        "莲花池",
        "流沙河",
        "三星洞",
        "高老庄",
        "锁云峰",
        "寒玉深渊",
        "盘丝洞",
        "万人坑",
        "白骨洞",
        "地府",
        "江州",
        "花果山",
        "魔王寨",
        "练兵场",
        "洛阳城",
        "血枫林",
        "古战场",
        "女儿湖",
        "女儿国",
        "麒麟洞",
        "冤魂岭",
        "黑水沼泽",
        "蚩尤谷",
        "载天山",
        "冰原",
        "雪森林",
        "东海渔村"
    };
    /**
     * Level range shown after the name; an empty entry means the label shows only the name.
     */
    public final String[] placeLevels = new String[]{
        "",
        "",
        "",
        "",
        "10-20",
        "20-30",
        "40-50",
        "50-60",
        "60-70",
        "70-80",
        "90-100",
        "",
        "",
        "5-10",
        "1-5",
        "30-40",
        "",
        "",
        "80-90",
        "70-80",
        "40-50",
        "",
        "30-40",
        "40-50",
        "50-60",
        "70-80",
        "80-90",
        "",
        "",
        "20-30",
        "30-40",
        "60-70",
        "10-20",
        "",
        "70-80",
        "20-30",
        "60-70",
        "",
        "80-90",
        "40-50",
        "50-60",
        "",
        "",
        "80-90",
        "60-70",
        ""
    };
    /**
     * Maps node id to int[9]: id, icon frame, place index, x, y, then the ids of the up, down,
     * left and right neighbours, with 0 meaning none.
     */
    private PropertyMap nodes = new PropertyMap();
    /**
     * Screen points, one per connector laid out by layoutLinks, at which the link marker is drawn.
     */
    private Vector links = new Vector(8);
    /**
     * Set once a request has been sent; after that openShopPrompt does nothing more on this
     * screen.
     */
    private boolean dialogShown;

    /**
     * Every record starts at x = y = 0, and layoutLinks treats that as unplaced, so the coordinate
     * slots must stay zero here.
     */
    protected void onCreate() {
        super.onCreate();
        showTip(76);
        // For example 20004 lists 42008 as its down neighbour and 42008 lists 20004 as up; links
        // are written from both ends, and the first one reached places the other.
        int[] node = { 20004, 2, 17, 0, 0, 0, 42008, 0, 0 };
        this.nodes.put(20004, node);
        int[] node2 = { 42008, 1, 18, 0, 0, 20004, 42002, 0, 0 };
        this.nodes.put(42008, node2);
        int[] node3 = { 42002, 1, 19, 0, 0, 42008, 42025, 0, 0 };
        this.nodes.put(42002, node3);
        int[] node4 = { 42025, 1, 20, 0, 0, 42002, 0, 0, 42009 };
        this.nodes.put(42025, node4);
        int[] node5 = { 42009, 1, 22, 0, 0, 0, 0, 42025, 42011 };
        this.nodes.put(42009, node5);
        int[] node6 = { 42011, 1, 29, 0, 0, 20005, 0, 42009, 42006 };
        this.nodes.put(42011, node6);
        int[] node7 = { 20005, 2, 28, 0, 0, 0, 42011, 0, 0 };
        this.nodes.put(20005, node7);
        int[] node8 = { 20000, 2, 2, 0, 0, 0, 0, 0, 10001 };
        this.nodes.put(20000, node8);
        int[] node9 = { 10001, 2, 1, 0, 0, 0, 0, 20000, 10000 };
        this.nodes.put(10001, node9);
        int[] node10 = { 10000, 0, 0, 0, 0, 90000, 10003, 10001, 10002 };
        this.nodes.put(10000, node10);
        int[] node11 = { 90000, 2, 16, 0, 0, 0, 10000, 0, 0 };
        this.nodes.put(90000, node11);
        int[] node12 = { 10003, 2, 3, 0, 0, 10000, 42006, 0, 0 };
        this.nodes.put(10003, node12);
        int[] node13 = { 42006, 1, 4, 0, 0, 10003, 42005, 42011, 42029 };
        this.nodes.put(42006, node13);
        int[] node14 = { 42029, 1, 32, 0, 0, 0, 90001, 42006, 42030 };
        this.nodes.put(42029, node14);
        int[] node15 = { 90001, 0, 33, 0, 0, 42029, 0, 0, 42028 };
        this.nodes.put(90001, node15);
        int[] node16 = { 20003, 2, 37, 0, 0, 42028, 0, 0, 0 };
        this.nodes.put(20003, node16);
        int[] node17 = { 42028, 1, 36, 0, 0, 0, 20003, 90001, 0 };
        this.nodes.put(42028, node17);
        int[] node18 = { 42030, 1, 35, 0, 0, 0, 0, 42029, 42021 };
        this.nodes.put(42030, node18);
        int[] node19 = { 42021, 1, 39, 0, 0, 0, 42023, 42030, 0 };
        this.nodes.put(42021, node19);
        int[] node20 = { 42023, 1, 40, 0, 0, 42021, 0, 0, 0 };
        this.nodes.put(42023, node20);
        int[] node21 = { 42005, 1, 5, 0, 0, 42006, 42012, 42001, 0 };
        this.nodes.put(42005, node21);
        int[] node22 = { 42001, 1, 30, 0, 0, 0, 0, 42026, 42005 };
        this.nodes.put(42001, node22);
        int[] node23 = { 42026, 1, 23, 0, 0, 0, 42010, 20007, 42001 };
        this.nodes.put(42026, node23);
        int[] node24 = { 20007, 2, 21, 0, 0, 0, 0, 0, 42026 };
        this.nodes.put(20007, node24);
        int[] node25 = { 42010, 1, 24, 0, 0, 42026, 42000, 0, 0 };
        this.nodes.put(42010, node25);
        int[] node26 = { 42000, 1, 25, 0, 0, 42010, 42004, 0, 0 };
        this.nodes.put(42000, node26);
        int[] node27 = { 42004, 1, 26, 0, 0, 42000, 20001, 0, 0 };
        this.nodes.put(42004, node27);
        int[] node28 = { 20001, 2, 27, 0, 0, 42004, 0, 0, 0 };
        this.nodes.put(20001, node28);
        int[] node29 = { 42012, 1, 6, 0, 0, 42005, 42003, 0, 0 };
        this.nodes.put(42012, node29);
        int[] node30 = { 42003, 1, 7, 0, 0, 42012, 42027, 42015, 0 };
        this.nodes.put(42003, node30);
        int[] node31 = { 42015, 1, 31, 0, 0, 0, 0, 0, 42003 };
        this.nodes.put(42015, node31);
        int[] node32 = { 42027, 1, 8, 0, 0, 42003, 42014, 0, 42020 };
        this.nodes.put(42027, node32);
        int[] node33 = { 42014, 1, 9, 0, 0, 42027, 42031, 0, 0 };
        this.nodes.put(42014, node33);
        int[] node34 = { 42031, 1, 10, 0, 0, 42014, 20002, 0, 0 };
        this.nodes.put(42031, node34);
        int[] node35 = { 20002, 2, 11, 0, 0, 42031, 0, 0, 0 };
        this.nodes.put(20002, node35);
        int[] node36 = { 42020, 1, 34, 0, 0, 0, 0, 42027, 42016 };
        this.nodes.put(42020, node36);
        int[] node37 = { 42016, 1, 38, 0, 0, 0, 0, 42020, 20008 };
        this.nodes.put(42016, node37);
        int[] node38 = { 20008, 2, 41, 0, 0, 0, 0, 42016, 0 };
        this.nodes.put(20008, node38);
        int[] node39 = { 10002, 2, 12, 0, 0, 0, 0, 10000, 42019 };
        this.nodes.put(10002, node39);
        int[] node40 = { 42019, 1, 13, 0, 0, 0, 0, 10002, 42017 };
        this.nodes.put(42019, node40);
        int[] node41 = { 42017, 1, 14, 0, 0, 42018, 0, 42019, 42013 };
        this.nodes.put(42017, node41);
        int[] node42 = { 42018, 2, 45, 0, 0, 0, 42017, 0, 0 };
        this.nodes.put(42018, node42);
        int[] node43 = { 42013, 1, 15, 0, 0, 42024, 0, 42017, 0 };
        this.nodes.put(42013, node43);
        int[] node44 = { 42024, 1, 44, 0, 0, 42007, 42013, 0, 0 };
        this.nodes.put(42024, node44);
        int[] node45 = { 42007, 1, 43, 0, 0, 20006, 42024, 0, 0 };
        this.nodes.put(42007, node45);
        int[] node46 = { 20006, 2, 42, 0, 0, 0, 42007, 0, 0 };
        this.nodes.put(20006, node46);
        // Layout is centred on the player's current stage, so only nodes reachable from it through
        // neighbour ids get positions.
        enterNode(GameMap.getInstance().getStageId());
    }

    /**
     * Keys for the four directions move the selection; the confirm command or the other key sends
     * the request for the selected place.
     */
    public void layout(int key, int command, int touchX, int touchY) {
        super.layout(key, command, touchX, touchY);
        if (key == Config.keyCodes[4] || key == Config.keyCodes[5] || key == Config.keyCodes[2]
                || key == Config.keyCodes[3]) {
            moveSelection(key);
        } else if (command == Config.keyCodes[6] || key == Config.keyCodes[1]) {
            openShopPrompt();
        }
        // Coordinates of -1 on both axes mean there was no touch in this event.
        if ((touchX != -1) || (touchY != -1)) {
            int count = this.nodes.size();

            for (int i = 0; i < count; i++) {
                int[] node = (int[])this.nodes.nextValue();

                // The hit box is 26 by 20, centred on the node point, matching the area the cursor
                // frame surrounds.
                if (StringUtil.isInRect(touchX, touchY, node[3] - 13, node[3] + 13, node[4] - 10, node[4] + 10)) {
                    // Tapping the node that is already selected acts like confirm; tapping another
                    // only moves the selection and label.
                    if (node[0] == this.currentNode[0]) {
                        openShopPrompt();

                        return;
                    }

                    this.currentNode = node;
                    showPlaceLabel();

                    return;
                }
            }
        }
    }

    /**
     * Reacts only to the confirm choice of the dialog from openShopPrompt, whose id is idBase(301)
     * + 1; any other event, including the cancel id, is ignored.
     */
    public void onEvent(int eventId, Widget widget) {
        if (eventId == UiManager.getInstance().getIdBase(301) + 1) {
            GameScene.pendingId = 1000;
            ((ShopPanel)UiManager.getInstance().getScreen(7)).setTag(ShopPanel.TAB_1);
        }
    }

    /**
     * Picks the nearest node lying exactly in the same column (up or down) or the same row (left
     * or right) as the current one. Nodes off that exact line are never reached by keys.
     */
    public void moveSelection(int key) {
        // 999 is larger than any gap on a 240 by 320 screen, so the first node in the right
        // direction always beats it.
        int bestDx = 999;
        int bestDy = 999;
        int nextId = 0;
        int count = this.nodes.size();

        for (int i = 0; i < count; i++) {
            int[] node = (int[])this.nodes.nextValue();

            // keyCodes[4] looks for smaller y (up), [5] for larger y (down), [2] for smaller x
            // (left) and [3] for larger x (right).
            if (key == Config.keyCodes[4]) {
                if ((this.currentNode[3] == node[3]) && (this.currentNode[4] - node[4] > 0) &&
                        (bestDy > this.currentNode[4] - node[4])) {
                    bestDy = this.currentNode[4] - node[4];
                    nextId = node[0];
                }
            } else if (key == Config.keyCodes[5]) {
                if ((this.currentNode[3] == node[3]) && (node[4] - this.currentNode[4] > 0) &&
                        (bestDy > node[4] - this.currentNode[4])) {
                    bestDy = node[4] - this.currentNode[4];
                    nextId = node[0];
                }
            } else if (key == Config.keyCodes[2]) {
                if ((this.currentNode[4] == node[4]) && (this.currentNode[3] - node[3] > 0) &&
                        (bestDx > this.currentNode[3] - node[3])) {
                    bestDx = this.currentNode[3] - node[3];
                    nextId = node[0];
                }
            } else if ((key == Config.keyCodes[3]) && (this.currentNode[4] == node[4]) && (node[3] - this.currentNode[3] > 0) &&
                        (bestDx > node[3] - this.currentNode[3])) {
                bestDx = node[3] - this.currentNode[3];
                nextId = node[0];
            }
        }

        // Node ids are never 0, so 0 means no node lies that way and the selection stays where it
        // is.
        if (nextId != 0) {
            this.currentNode = (int[])this.nodes.get(nextId);

            // Scrolls just enough to bring the 26 by 20 box into the 240 by 320 screen: a node at
            // x = 5 gives mX = -8, so everything moves 8 pixels right; mMaxX = 250 moves
            // everything 10 left.
            int mX = this.currentNode[3] - 13;
            int mY = this.currentNode[4] - 10;
            int mMaxX = this.currentNode[3] + 13;
            int mMaxY = this.currentNode[4] + 10;
            int right = 0;
            int down = 0;

            if (mX < 0) {
                right = -mX;
            }

            if (mMaxX > 240) {
                right = 240 - mMaxX;
            }

            if (mY < 0) {
                down = -mY;
            }

            if (mMaxY > 320) {
                down = 320 - mMaxY;
            }

            shiftMap(right, down);
            showPlaceLabel();
        }
    }

    /**
     * Builds the label text, shows it in the popup, then places the popup above the cursor frame
     * and keeps it inside the screen.
     */
    private void showPlaceLabel() {
        StringBuffer desc = StringUtil.append((StringBuffer)null, this.placeNames[this.currentNode[2]]);

        // With place index 4 the text becomes the name, then "_10-20", then the level suffix;
        // index 0 has an empty level, so only the name is shown.
        if (!this.placeLevels[this.currentNode[2]].equals("")) {
            StringUtil.append(desc, "_");
            StringUtil.append(desc, this.placeLevels[this.currentNode[2]]);
            StringUtil.append(desc, "级");
        }

        showItemTip(null, desc);

        // dx and dy are the top-left corner of the cursor frame drawn in paint.
        int dx = this.currentNode[3] - 13 - 2;
        int dy = this.currentNode[4] - 10 - 2;
        // Centres the popup over a 26-pixel span from dx: for x = 120 and a popup width of 100, dx
        // = 105 and left = 105 - 37 = 68; top leaves a 2-pixel gap above the frame.
        int left = dx - ((this.popup.getWidth() - 26) / 2);
        int top = dy - this.popup.getHeight() - 2;

        this.popup.setPosition(left, top);

        // Clamping runs after setPosition so that only an edge that spills off screen is pulled
        // back.
        if (left < 0) {
            this.popup.setLeft(0);
        } else if (left + this.popup.getWidth() > 240) {
            this.popup.setLeft(240 - this.popup.getWidth());
        }

        if (top < 0) {
            this.popup.setTop(0);
        } else if (top + this.popup.getHeight() > 320) {
            this.popup.setTop(320 - this.popup.getHeight());
        }
    }

    /**
     * Sends message 1009 with sub-code 153, an item or partner id and the selected node id. A
     * pending partner takes priority over a card, and only one request is sent per screen.
     */
    private void openShopPrompt() {
        if (this.targetPartner != null) {
            MessageSender.getInstance().send(1009, new ShortValue((short)153),
                    new IntValue(this.targetPartner.getId()), new IntValue(this.currentNode[0]));
            this.targetPartner = null;
            this.dialogShown = true;
        }

        // Also stops a second call from sending again once a request has been sent.
        if (this.dialogShown) {
            return;
        }

        Item2 itemDdj = null;

        // Takes the first card in GameState.cards whose bank value is 331630000; later matches are
        // ignored.
        for (int i = 0; i < GameState.cards.size(); i++) {
            Item2 card = (Item2)GameState.cards.elementAt(i);

            if (card.getBank() == 331630000) {
                itemDdj = card;

                break;
            }
        }

        if (itemDdj != null) {
            MessageSender.getInstance().send(1009, new ShortValue((short)153), new IntValue(itemDdj.getId()),
                    new IntValue(this.currentNode[0]));
            this.dialogShown = true;
        } else if (GameState.player.getTileIndex() >= 10) {
            UiManager dialogs = UiManager.getInstance();
            int confirmId = UiManager.getInstance().getIdBase(301) + 1;
            // Asks whether to open the shop because the item is not in the bag; confirm id
            // idBase(301) + 1 is handled by onEvent, cancel uses idBase(301) + 101.
            dialogs.showChoiceDialog("您的背包中没有此道具，是否打开商店？", "",
                    confirmId,
                    UiManager.getInstance().getIdBase(301) + 101, false, null, this);
        }
    }

    /**
     * Moves nodes and link points by the same offset so the connector markers stay between the
     * nodes they join.
     */
    private void shiftMap(int dx, int dy) {
        int count = this.nodes.size();

        for (int i = 0; i < count; i++) {
            int[] node = (int[])this.nodes.nextValue();
            node[3] += dx;
            node[4] += dy;
        }

        for (int i = 0; i < this.links.size(); i++) {
            int[] point = (int[])this.links.elementAt(i);
            point[0] += dx;
            point[1] += dy;
        }
    }

    /**
     * Draws the background, then the nodes, then the links, then the cursor and lastly the popup,
     * so later layers cover earlier ones.
     */
    public void paint(Graphics g) {
        StringUtil.fillRect(g, 0, 0, 240, 320, 1186343);

        int count = this.nodes.size();

        for (int i = 0; i < count; i++) {
            int[] node = (int[])this.nodes.nextValue();
            // node[1] picks the frame of the node icon, so a node's icon comes from its record.
            IconRef nodeIcon = new IconRef(6082620, node[1]);
            nodeIcon.drawScaled(g, node[3], node[4], 0, 3);
        }

        for (int i = 0; i < this.links.size(); i++) {
            int[] point = (int[])this.links.elementAt(i);
            this.nodeSprite.drawScaled(g, point[0], point[1], 0, 3);
        }

        // The 30 by 24 frame starts 2 pixels outside the 26 by 20 hit box on every side.
        if (this.currentNode != null) {
            int x = this.currentNode[3] - 13 - 2;
            int y = this.currentNode[4] - 10 - 2;

            this.cursorSprite.drawCorners(g, 0, x, y, 30, 24);
        }

        paintPopup(g, false);
    }

    /**
     * Unknown stage ids fall back to node 10000, so a record is always found.
     */
    public void enterNode(int enterId) {
        int[] enterCell = (int[])this.nodes.get(enterId);

        if (enterCell == null) {
            enterCell = (int[])this.nodes.get(10000);
        }

        // Puts the entry node at the screen centre; this also keeps layoutLinks from placing it
        // again, since it is no longer at (0,0).
        enterCell[3] = 120;
        enterCell[4] = 160;
        this.currentNode = enterCell;
        layoutLinks(enterCell);
        showPlaceLabel();
    }

    /**
     * Places the unplaced neighbours in order up, down, left, right, then recurses into each one
     * depth-first. A node reached twice keeps its first position, because only records still at
     * (0,0) are moved.
     */
    private void layoutLinks(int[] node) {
        int[] other = (int[])this.nodes.get(node[5]);

        if ((other != null) && (other[3] == 0) && (other[4] == 0)) {
            other[3] = node[3];
            other[4] = node[4] - (this.DEFAULT_HEIGHT + this.nodeSprite.getHeight());
            // The link point sits halfway between the two node centres: with a sprite 10 pixels
            // high the step is 30 and the marker is 15 above the node.
            this.links.addElement(new int[] { node[3], node[4] - ((20 + this.nodeSprite.getHeight()) / 2) });
            layoutLinks(other);
        }

        other = (int[])this.nodes.get(node[6]);

        if ((other != null) && (other[3] == 0) && (other[4] == 0)) {
            other[3] = node[3];
            other[4] = node[4] + (this.DEFAULT_HEIGHT + this.nodeSprite.getHeight());
            this.links.addElement(new int[] { node[3], node[4] + ((20 + this.nodeSprite.getHeight()) / 2) });
            layoutLinks(other);
        }

        other = (int[])this.nodes.get(node[7]);

        if ((other != null) && (other[3] == 0) && (other[4] == 0)) {
            // Horizontal steps add the sprite width to the 26-pixel gap, and vertical steps add
            // the sprite height to the 20-pixel gap.
            other[3] = node[3] - (26 + this.nodeSprite.getWidth());
            other[4] = node[4];
            this.links.addElement(new int[] { node[3] - ((26 + this.nodeSprite.getWidth()) / 2), node[4] });
            layoutLinks(other);
        }

        other = (int[])this.nodes.get(node[8]);

        if ((other != null) && (other[3] == 0) && (other[4] == 0)) {
            other[3] = node[3] + (26 + this.nodeSprite.getWidth());
            other[4] = node[4];
            this.links.addElement(new int[] { node[3] + ((26 + this.nodeSprite.getWidth()) / 2), node[4] });
            layoutLinks(other);
        }
    }

    /**
     * Takes effect only on the next openShopPrompt, which sends using this partner's id before it
     * checks dialogShown.
     */
    public void setTargetPartner(Item2 partner) {
        this.targetPartner = partner;
    }
}
