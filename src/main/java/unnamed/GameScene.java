/*
 * Runs the main in-game screen as one lazily created shared scene. Each layout pass refreshes the
 * coordinate label, advances network actors and the shared GameState2, walks the player and any
 * teammates along their paths, runs the auto-join and auto-invite rules, and turns taps into
 * target selection or movement. Painting stacks the GameState2 back layer, the inherited widgets,
 * a minimap, status gauges, a timer bar, blinking notices, GameState2's front and overlay layers,
 * an optional team count and finally the title bar with slot numbers. Soft keys, shortcut keys and
 * popup picks arrive through onEvent, onKey and dispatchCommand. Picks from the DigitPicker screen
 * are resolved by three depth-specific handlers, which either push a deeper id list or close the
 * picker. Command ids are offsets from UiManager's id base 3, so the dialogs opened here carry the
 * same ids that dispatchCommand later matches.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameScene extends WidgetScreen {
    /**
     * Single shared scene. getInstance creates it on first use and returns the same object
     * afterwards, so the static fields below also behave as scene-wide state.
     */
    private static GameScene instance = null;
    /**
     * Sent with the expiry message in paintTimerBar. handleMainMenu sets it to 1000 before opening
     * the shop.
     */
    public static int pendingId;
    /**
     * Read by two commands in dispatchCommand. Element 0 must parse as an int and element 1 is
     * sent as text, so both entries must be filled before those ids fire.
     */
    public static String[] pendingArgs;
    public static String statusText = "";
    // 好友提示图标
    private static IconRef friendIcon = new IconRef(5640000);
    // 信息栏最多显示条数
    public static int pageSize = 4;
    // 显示模式
    public static int displayMode = 3;
    /**
     * Cleared by the display-mode shortcut in runMenuAction when it steps away from mode 3.
     */
    public static boolean showNames = true;
    public static boolean enabled = true;
    public static boolean active = true;
    public static boolean dirty = false;

    /**
     * Bit set checked by handleItemMenu. Any of bits 1, 2, 64 or 128 makes it send message 1132
     * with code 9 before opening widget 55.
     */
    public static int statusFlags = 0;

    /**
     * Created in onCreate and drawn at the origin behind the gauges in paintStatusBars.
     */
    private IconRef backgroundSprite;
    /**
     * Created in onCreate. paintContent clips it to the share of the bar that the current value
     * fills.
     */
    private IconRef progressSprite;
    /**
     * Drawn centered above slot list 3005 in paintContent. Its width also fixes where the progress
     * bar starts.
     */
    private IconRef titleBar = new IconRef(5380000);
    /**
     * Built in paintStatusBars from player property 6, and only while this field is null.
     */
    public static IconRef overlaySprite;

    /**
     * Shows player property 0xB at the top left. paintStatusBars moves it left as the number gains
     * digits.
     */
    private FloatingNumber countBadge = new FloatingNumber(30, 8, 5);
    /**
     * Shows property 8 of GameState.activeUnit and is painted only while that unit exists.
     */
    private FloatingNumber levelBadge = new FloatingNumber(30, 8, 5);
    /**
     * One instance draws every slot number: paintContent sets its value and position before each
     * paint.
     */
    private FloatingNumber slotBadge = new FloatingNumber(30, 8, 5);

    /**
     * Shared game state. The constructor initialises it, and layout, paint and the menu handlers
     * delegate to it.
     */
    private GameState2 gameState2 = GameState2.getInstance();

    // 闪烁计时
    public static long lastBlinkTime = System.currentTimeMillis();

    public static ItemPanel infoPanel;
    public static ItemPanel tipPanel;

    public static int lastPoint;
    // 等待确认状态
    public static boolean waitingConfirm;

    // 最后选中名字
    public static String lastSelectedName = "";

    public static int tickCount = 0;
    // 是否可以绘制
    public static boolean isReady = false;
    // 最后GC时间
    private long lastGcTime = System.currentTimeMillis();

    /**
     * Image id drawn in the top-right corner by paintMinimap after the minimap clip is restored.
     */
    final int mapId = 6060000;

    /**
     * Private, so getInstance is the only way to build the scene. lastTickTime is stamped after
     * init, so it holds the construction time whatever init wrote.
     */
    private GameScene() {
        gameState2.init();
        gameState2.lastTickTime = System.currentTimeMillis();
    }

    /**
     * Creates the scene on the first call and returns that same instance on every later call.
     */
    public static GameScene getInstance() {
        if (instance == null) {
            instance = new GameScene();
        }
        return instance;
    }

    /**
     * The two empty white text cells of list 3006 are installed before super.onCreate.
     * refreshStatus and updatePosition later cast cells 0 and 1 back to TextItem to fill in the
     * stage name and the coordinates.
     */
    protected void onCreate() {
        backgroundSprite = new IconRef(5390000);
        progressSprite = new IconRef(5760000);
        
        // Initial badge positions. paintStatusBars repositions countBadge every frame, while
        // levelBadge stays at (34, 25) until a level of 10 or more moves it.
        countBadge.setPosition(15, 29);
        levelBadge.setPosition(34, 25);

        getWidget(3005).setFlag(0x100, true);
        getWidget(3006).setFlag(0x100, true);
        getWidget(3009).setFlag(0xA, true);
     
        // 设置地图名和坐标项
        TextItem item1 = new TextItem("", 0xffffff);
        item1.setFlag(0, true);
        ((ListView) getWidget(3006)).setCell(item1, 0);
        TextItem item2 = new TextItem("", 0xffffff);
        item2.setFlag(0, true);
        ((ListView) getWidget(3006)).setCell(item2, 1);

        super.onCreate();

        // Centering runs after super.onCreate, so it uses the width the list has at that point.
        // For a width of 200 the left edge becomes (240 - 200) / 2 = 20.
        getWidget(3005).left = (short) ((240 - getWidget(3005).width) / 2);

        // Fills the nine slot cells from the player shortcut map rather than the pet skill map.
        refreshSlots(false);
    }

    public boolean handleEvent(int arg1) {
        return false;
    }

    protected boolean chooseDefaultFocus() {
        return false;
    }

    // 布局方法
    public void layout(int arg3, int arg4, int arg5, int arg6) {
        // The whole pass runs inside one try block. An exception in any step is printed, and every
        // later step of this pass is skipped, including afterLayout and finishLayout.
        try {
            // 刷新坐标信息
            refreshCityInfo();

            // 打开目标菜单
            if ((this.getFocusId() != 3005) && (arg4 == Config.keyCodes[6])) {
                // The target menu opens on key code 6 only when the slot list does not hold focus
                // and the canvas screen mode differs from key code 14.
                if (MainCanvas.screenMode != Config.keyCodes[14]) {
                    this.openTargetMenu();
                }
            }

            // The inherited layout runs after the key check, so the menu is already open when the
            // widgets see the same key.
            super.layout(arg3, arg4, arg5, arg6);

            // Actors are advanced and GameState2 is updated before any tile is read below, so the
            // walking code uses this pass's positions.
            NetworkManager.getInstance().updateActors();
            gameState2.update();
            
            // Team entries come from GameState.strings. Each is a Record2 array that indexOfMember
            // turns into a player id for findTileById.
            int teamSize = GameState.strings.size();
            MainCanvas2 player = GameState.player;
            
            // Outside flagD mode, a player that is not in state 0 reports its own tile to the
            // map's onTap on every pass.
            if (GameState.player != null) {
                if (!MainCanvas2.flagD && !GameState.player.isState(0)) {
                    GameMap.getInstance().onTap((short) GameState.player.tileX,
                            (short) GameState.player.tileY);
                }
            }

            // With flagD set, each team member and then the player is animated from the difference
            // between its current and its last tile.
            if (MainCanvas2.flagD) {
                int i = 0;
                for (; i < teamSize; i++) {
                    // 刷新队友位置
                    Record2[] triple = (Record2[]) GameState.strings.elementAt(i);
                    int teammatePid = this.gameState2.indexOfMember(triple);
                    Format garrison = GameState.findTileById(teammatePid);
                    if (garrison != null) {
                        // A changed tile starts a walk toward lastX/lastY. Last values of -1,-1
                        // mean there is no previous tile, so that member only has its animation
                        // stopped.
                        if (garrison.tileX != garrison.lastX
                                || garrison.tileY != garrison.lastY) {
                            if (garrison.lastX == -1 && garrison.lastY == -1) {
                                if (!garrison.isState(0)) {
                                    garrison.stopAnimation();
                                }
                            } else {
                                garrison.walkPath(null, garrison.lastX,
                                        garrison.lastY, false);
                            }
                        } else if (!garrison.isState(0)) {
                            // An unchanged tile stops any animation still running for that member.
                            garrison.stopAnimation();
                        }
                    }
                }

                // The player stops animating when its tile is unchanged or it has no previous
                // tile. Otherwise it walks and the map selection is cleared.
                if (player.tileX == player.lastX && player.tileY == player.lastY
                        || player.lastX == -1 && player.lastY == -1) {
                    if (!player.isState(0)) {
                        player.stopAnimation();
                        GameState.findTileById(GameState.menuStack[1].getCount());
                    }
                } else {
                    // A player blocked by bit 0x20000 does not start the walk, but the selection
                    // below is still cleared.
                    if (!GameState.player.isBlocked(0x20000)) {
                        player.walkPath(null, player.lastX, player.lastY, true);
                    }

                    if (MapObject.selected != null) {
                        MapObject.setSelected(null);
                    }
                }
            }

            // 处理队伍模式
            if (GameState2.isTeamMode() && teamSize > 1) {
                // 队友依次跟随前一个成员
                Format prev = player;
                // Followers form a chain. The first member after the player aims at the player's
                // current tile, and each later member aims at the previous follower's last tile,
                // so members trail one step behind each other. The player itself is skipped by
                // comparing getFlags with the member id.
                for (int i = 0; i < teamSize; i++) {
                    Record2[] triple = (Record2[]) GameState.strings.elementAt(i);
                    int teammatePid = this.gameState2.indexOfMember(triple);
                    if (teammatePid != player.getFlags()) {
                        Format cur = GameState.findTileById(teammatePid);
                        if (cur != null) {
                            if (prev.getFlags() == player.getFlags()) {
                                cur.moveBy(prev.tileX, prev.tileY,
                                        player.mode, cur.mode, 0);
                            } else {
                                cur.moveBy(prev.lastX, prev.lastY,
                                        player.mode, cur.mode, 0);
                            }
                            // prev advances only for members found on the map, so a missing member
                            // is bridged by the one behind it.
                            prev = cur;

                            // After moveBy, a follower whose tile is unchanged stops animating.
                            // Otherwise it walks toward its last tile, passing false as the last
                            // argument where the player's walk passes true.
                            if (cur.tileX == cur.lastX
                                    && cur.tileY == cur.lastY) {
                                if (!cur.isState(0)) {
                                    cur.stopAnimation();
                                }
                            } else {
                                cur.walkPath(null, cur.lastX, cur.lastY, false);
                            }
                        }
                    }
                }
            }

            // 处理移动扩展
            if (player != null && player.extension != null && player.isState(1)) {
                // While the player is in state 1, its extension is moved to the player's tile
                // using the player's mode.
                player.extension.moveTo(player.tileX, player.tileY,
                        player.mode);
            }

            // 处理自动加入
            if (MainCanvas2.flagE && !GameState2.inTeam()) {
                // Auto-join runs on every pass while flagE is on and the player is in no team.
                // handleSecondaryMenu turns flagE on and off through ids 33 and 74.
                this.gameState2.autoJoin();
            }

            // 处理自动邀请
            if (GameState2.isTeamMode() && Config.autoInvite
                    && GameState.strings.size() < 5) {
                // Auto-invite runs only in team mode, with Config.autoInvite on and fewer than
                // five entries in GameState.strings.
                this.gameState2.autoInvite();
            }

            // 每30秒回收一次内存
            if (System.currentTimeMillis() - lastGcTime > 30000L) {
                // Every 30 seconds the collector is hinted, and setInfoText with reset true
                // removes the info panel's first line. Lines therefore drop out one per 30 seconds
                // even when nothing new arrives.
                lastGcTime = System.currentTimeMillis();
                System.gc();
                this.setInfoText("", true);
            }

            // 处理点击目标
            if (arg3 == 0 && arg4 == 0 && arg5 != -1 && arg6 != -1) {
                // A tap arrives as arg3 and arg4 both 0, with arg5 and arg6 as screen coordinates.
                // Adding the map scroll gives map pixels: a tap at (100, 50) with scroll (300,
                // 200) looks for an actor at (400, 250).
                MapObject actor = GameMap.getInstance().findActorAt(
                        arg5 + GameMap.getInstance().scrollX,
                        arg6 + GameMap.getInstance().scrollY);

                if (actor != null) {
                    MapObject.setSelected(actor);
                    this.openTargetMenu();
                } else if (this.gameState2.memberList == null
                        || this.gameState2.memberList != null
                        && MainCanvas2.flagG) {
                    // When no actor is hit, a move request to the tapped tile is sent only while
                    // UiManager.modal is set and flagD is off. flagG is set before the request.
                    if (UiManager.modal && !MainCanvas2.flagD) {
                        MainCanvas2 current = GameState.player;
                        MainCanvas2.flagG = true;
                        
                        LinkedCell lc = GameMap.getInstance().screenToTile(arg5,
                                arg6);
                        this.gameState2.moveTo(GameMap.getInstance()
                                .getStageId(), lc.x, lc.y);
                    }
                }
            }

            // These two GameState2 steps close every pass that got this far without an exception.
            this.gameState2.afterLayout();
            this.gameState2.finishLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 绘制主界面载体
    public void paintContent(Graphics g) {
        // Painted last from paint, so the title bar, progress bar and slot numbers sit above
        // everything else. The bar is centered on the 240-pixel width, 10 pixels above slot list
        // 3005.
        this.titleBar.drawTinted(g, (240 - this.titleBar.getWidth()) / 2,
                this.getWidget(3005).top - 10, 0);
        MainCanvas2 player = GameState.player;
        int current = player.getIntProperty((byte) 31);
        int max = player.getIntProperty((byte) 32);

        // 画进度条
        int x = this.progressSprite.getWidth() * current / max;
        // The fill width is the sprite width scaled by property 31 over property 32. With a
        // 100-pixel sprite, 30 of 120 gives 25 pixels, and any value above the maximum is clamped
        // to the full width.
        if (current > max) {
            x = this.progressSprite.getWidth();
        }
        // This clip covers only the progress bar and is restored before the slot numbers are drawn below.
        StringUtil.saveClip(g);
        // The clip starts 20 pixels in from the title bar's left edge and is 5 pixels tall, so
        // only the first x pixels of the progress sprite show.
        g.setClip((240 - this.titleBar.getWidth()) / 2 + 20,
                this.getWidget(3005).top - 5, x, 5);

        this.progressSprite.drawTinted(g,
                (240 - this.titleBar.getWidth()) / 2 + 20,
                this.getWidget(3005).top - 5, 0);
        StringUtil.restoreClip(g);

        // 画技能槽数字
        ListView listView = (ListView) this.getWidget(3005);
        // Numbers are drawn at top + 8, which is one pixel below the list top. The slot matching
        // scrollOffset is drawn 4 pixels lower.
        int top = listView.top - 7;
        short leftCol1 = (short) listView.left;

        int jumpY = 0;
        for (int i = 0; i < listView.getCellCount(); ++i) {
            if (this.gameState2.scrollOffset == i) {
                jumpY = 4;
            }

            this.slotBadge.setValue(i + 1, false);
            // Each label sits two pixels right of its column start. With left 12 and a 24-pixel
            // column, slot 3 (i = 2) is drawn at x = 12 + 48 + 2 = 62.
            this.slotBadge.setPosition(leftCol1 + i * listView.getColumnWidth(0)
                    + 2, top + 8 + jumpY);
            this.slotBadge.paint(g);
            jumpY = 0;
        }

        // scrollOffset is consumed by each frame. Resetting it to -1 means the lowered number
        // shows only in frames where it has been set again.
        this.gameState2.scrollOffset = -1;
    }

    // 绘制状态条
    public void paintStatusBars(Graphics g) {
        // Draws the background and the player's two gauges, then the active unit's three smaller
        // gauges when that unit exists. The badges come next, and the overlay sprite is drawn last
        // so it covers the rest.
        MainCanvas2 player = GameState.player;

        if (overlaySprite == null) {
            int level = GameState.player.getIntProperty((byte) 0x6);
            overlaySprite = new IconRef(11000 + level);
        }

        // The upper gauge is filled from property 0x28 against 0x29. Property 0x3D decides where
        // the dark tail drawn over that gauge begins.
        int hp = player.getIntProperty((byte) 0x28);
        int conditionCurrent = player.getIntProperty((byte) 0x3D);
        int conditionMax = player.getIntProperty((byte) 0x29);
        int mpCurrent = player.getIntProperty((byte) 0x2A);
        int mpMax = player.getIntProperty((byte) 0x2B);
        
        this.countBadge.setValue(player.getIntProperty((byte) 0xB), false);

        // The badge moves 3 pixels left for each extra digit: 7 is drawn at x 18, 42 at x 15 and
        // 150 at x 12. A negative value falls under the first branch.
        if (player.getIntProperty((byte) 0xB) < 10) {
            this.countBadge.setPosition(18, 29);
        } else if (player.getIntProperty((byte) 0xB) < 100) {
            this.countBadge.setPosition(15, 29);
        } else if (player.getIntProperty((byte) 0xB) >= 100) {
            this.countBadge.setPosition(12, 29);
        }

        this.backgroundSprite.drawTinted(g, 0, 0, 0);

        StringUtil.drawGauge(g, 31, 3, 37, 3, hp, conditionMax,
                GameText.colorValues[0x2], 0, 0xFE6A00, false);
        g.setColor(GameText.colorValues[0x1]);
        // The tail covers the bar from the property-0x3D share to its end. With 50 of 100 it
        // starts at 31 + 37 * 50 / 100 = 49 and is 19 pixels wide. Integer division rounds the
        // start down.
        g.fillRect(31 + 37 * conditionCurrent / conditionMax, 3,
                37 - 37 * conditionCurrent / conditionMax, 3);
        
        StringUtil.drawGauge(g, 31, 9, 37, 3, mpCurrent, mpMax, 0xB2F4, 0,
                GameText.colorValues[0x4], false);

        if (GameState.activeUnit != null) {
            int petHp = GameState.activeUnit.getIntProperty((byte) 0x26);
            int petConditionMax = GameState.activeUnit.getIntProperty((byte) 0x27);
            int petMp = GameState.activeUnit.getIntProperty((byte) 0x28);
            int petMpMax = GameState.activeUnit.getIntProperty((byte) 0x29);
            int petHpEx = GameState.activeUnit.getIntProperty((byte) 0x1E);
            int petHpExMax = GameState.activeUnit.getIntProperty((byte) 0x1F);

            this.levelBadge.setValue(GameState.activeUnit.getIntProperty((byte) 0x8), false);

            // Only two- and three-digit levels move the badge. Levels 0 to 9 keep whatever
            // position onCreate or an earlier frame left.
            if (GameState.activeUnit.getIntProperty((byte) 0x8) > 9 && GameState.activeUnit.getIntProperty((byte) 0x8) < 100) {
                this.levelBadge.setPosition(32, 25);
            } else if (GameState.activeUnit.getIntProperty((byte) 0x8) >= 100) {
                this.levelBadge.setPosition(30, 25);
            }

            // Pet HP and MP are capped at their maximum before drawing. The third gauge, from
            // properties 0x1E and 0x1F, is drawn without a cap.
            if (petHp > petConditionMax) {
                petHp = petConditionMax;
            }

            if (petMp > petMpMax) {
                petMp = petMpMax;
            }

            // The three pet gauges are 25 pixels wide and 2 pixels tall, stacked at y 15, 18 and
            // 21.
            StringUtil.drawGauge(g, 42, 15, 25, 2, petHp, petConditionMax,
                    GameText.colorValues[0x2], GameText.colorValues[0x1], 0xFE6A00, false);
            StringUtil.drawGauge(g, 42, 18, 25, 2, petMp, petMpMax,
                    0xB2F4, 0, GameText.colorValues[0x4], false);
            StringUtil.drawGauge(g, 42, 21, 25, 2, petHpEx, petHpExMax, 0xBC3E,
                    GameText.colorValues[0x1], 0xBC3E, false);
        }

        this.countBadge.paint(g);

        if (GameState.activeUnit != null) {
            this.levelBadge.paint(g);
        }

        // Drawn last at (-1, -5), so it overlaps the top-left corner above the background and
        // gauges.
        if (null != overlaySprite) {
            overlaySprite.drawTinted(g, -1, -5, 0);
        }

    }

    // 绘制满标志
    public void paintFullIndicator(Graphics g) {
        // Draws the label from GameState2.pendingList: steady for 1 to 8 entries and blinking for
        // 9 or more. An empty or null list draws nothing.
        if (this.gameState2.pendingList != null) {
            int sx = 45;
            int margin = 10;
            int offsetX = 0;
            
            // When kindZero has entries, the label shifts left by the friend icon width plus 5 so
            // it clears the icon that paintNotice draws. With a 12-pixel label and a 16-pixel
            // icon, x = 240 - 12 - 10 - 21 - 20 = 177.
            if (GameState2.getInstance().kindZero.size() > 0) {
                offsetX = friendIcon.getWidth() + 5;
            }

            int fullWidth = Config.font.stringWidth("满");
            if ((this.gameState2.pendingList.size() > 0)
                    && (this.gameState2.pendingList.size() < 9)) {
                StringUtil.drawText(g, "满", 240 - fullWidth - margin - offsetX
                        - 20, sx, Config.font, GameText.colorValues[0],
                        GameText.colorValues[2]);
            } else if (this.gameState2.pendingList.size() >= 9) {
                // The label shows once more than 400 ms have passed since lastBlinkTime, and the
                // timestamp restarts after 800 ms, giving about 400 ms on and 400 ms off.
                // paintNotice reads and resets the same timestamp earlier in the frame.
                if (System.currentTimeMillis() - lastBlinkTime > 400L) {
                    StringUtil.drawText(g, "满", 240 - fullWidth - margin
                            - offsetX - 20, sx, Config.font,
                            GameText.colorValues[0], GameText.colorValues[2]);
                }
                if (System.currentTimeMillis() - lastBlinkTime > 800L) {
                    lastBlinkTime = System.currentTimeMillis();
                }
            }
        }
    }

    // 绘制提示
    public void paintNotice(Graphics g) {
        // Everything here is drawn only in the second half of the shared 800 ms cycle, so these
        // marks blink in step with the blinking label of paintFullIndicator.
        if (System.currentTimeMillis() - lastBlinkTime > 400L) {
            int sx = 45;
            int margin = 10;
            boolean showFriend = GameState2.getInstance().kindZero.size() > 0;
            int offsetX = 0;

            if (showFriend) {
                offsetX = friendIcon.getWidth() + 5;
            }

            int fullWidth = Config.font.stringWidth("满");
            // Bit 0x4000000 of player property 0 shows the 双 label at x = 240 - label width - 10
            // and y = 60, one row below the 满 labels.
            if ((GameState.player.getIntProperty((byte) 0) & 0x4000000) != 0) {
                StringUtil.drawText(g, "双", 240 - fullWidth - margin, sx + 15,
                        Config.font, GameText.colorValues[0],
                        GameText.colorValues[2]);
            }

            // 绘制好友图标
            if (showFriend) {
                // The friend icon is right-aligned 10 pixels from the edge. Both 满 labels use its
                // width to shift left.
                friendIcon.drawTinted(g, 240 - margin - friendIcon.getWidth(), sx + 3, 0);
            }

            // A 满 label is also drawn at the same spot as paintFullIndicator's whenever
            // GameState.hasDefender is false.
            if (!GameState.hasDefender) {
                StringUtil.drawText(g, "满", 240 - fullWidth - margin - offsetX
                        - 20, sx, Config.font, GameText.colorValues[0],
                        GameText.colorValues[2]);
            }

            if (System.currentTimeMillis() - lastBlinkTime > 800L) {
                lastBlinkTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Fills cell 0 of list 3006 with the stage name and cell 1 with the player tile. It does
     * nothing before the list exists.
     */
    public void refreshStatus() {
        ListView c1 = (ListView) this.getWidget(3006);
        if (null == c1) {
            return;
        }

        TextItem item0 = (TextItem) c1.getCell(0);
        item0.setText(GameMap.getInstance().getStageName());

        // 刷新坐标
        this.updatePosition(c1);
    }

    /**
     * Map coordinates are divided by 10 and rounded to the nearest pixel, with a remainder of
     * exactly 5 rounding down: 136 becomes 14 and 135 becomes 13. The map frame is drawn through a
     * 48-pixel square clip at x 192.
     */
    private void paintMinimap(Graphics g) {
        int scale = 10;
        int minimapLeft = 192;
        int viewSize = 48;
        // The origin is the negative scaled scroll, so the scrolled map corner lines up with the
        // clip's left edge. A scroll of (300, 200) gives offsets (162, -20).
        int offsetX = -(GameMap.getInstance().scrollX / scale + (GameMap.getInstance().scrollX % 10 > 5 ? 1: 0)) + minimapLeft;
        int offsetY = -(GameMap.getInstance().scrollY / scale + (GameMap.getInstance().scrollY % 10 > 5 ? 1: 0));

        // Nothing is drawn, not even the corner image, until GameState.frame exists.
        if (GameState.frame != null) {
            StringUtil.saveClip(g);

            g.setClip(minimapLeft, 0, viewSize, viewSize);
            GameState.frame.drawFrame(g, offsetX, offsetY, 0);

            // 画小地图标记
            for (int i = 0; i < GameState.menuQueue.size(); i++) {
                int markX;
                int markY;
                int markPx = 0xED008E;
                // Each marker is a Record2 array read at indices 0, 2, 3 and 4. Index 0 looks up
                // an item definition, 2 is the marker type, and 3 and 4 are a tile that is turned
                // into isometric pixels before scaling.
                Record2[] marker = (Record2[]) GameState.menuQueue.elementAt(i);
                ItemDefinition item = GameState.findSlotById(marker[0].getValue());
                LinkedCell lc2 = GameMap.getInstance().tileToIso(marker[3].getValue(), marker[4].getValue());
                markX = lc2.x / scale + (lc2.x % 10 > 5 ? 1 : 0);
                markY = lc2.y / scale + (lc2.y % 10 > 5 ? 1 : 0);
                
                // Type 1 markers are 2x2 dots in magenta. Type 2 markers are yellow dots, except
                // that an object of bond level 4 gets a ！ raised by the font baseline. Other types are
                // not drawn.
                if (marker[2].getValue() == 1) {
                    g.setColor(markPx);
                    g.fillRect(offsetX + markX, offsetY + markY, 2, 2);
                } else if (marker[2].getValue() == 2) {
                    if (item != null) {
                        if (item.getBondLevel() == 4) {
                            g.setColor(0xFFFC00);
                            g.drawString("！", offsetX + markX, offsetY + markY - Config.font.getBaselinePosition(), 0);
                        } else {
                            g.setColor(0xFFFC00);
                            g.fillRect(offsetX + markX, offsetY + markY, 2, 2);
                        }
                    } else {
                        g.setColor(0xFFFC00);
                        g.fillRect(offsetX + markX, offsetY + markY, 2, 2);
                    }
                }
            }

            // 绘制玩家位置
            StringUtil.fillRect(g, offsetX + GameState.player.pixelX / scale + (GameState.player.pixelX % 10 > 5 ? 1 : 0), offsetY + GameState.player.pixelY / scale + (GameState.player.pixelY % 10 > 5 ? 1 : 0), 2, 2, 0x00FF00);

            // The player appears as a 2x2 green dot from its pixel position with the same
            // rounding. The clip is restored before the corner image is drawn, so that image is
            // not cut to the minimap square.
            StringUtil.restoreClip(g);

            // The image is right-aligned at the top, so its right edge touches x = 240.
            ImageLoader.drawImage(mapId, g, 240 - ImageLoader.getImage(mapId).getWidth(), 0);
        }

    }

    // 绘制计时条
    void paintTimerBar(Graphics g) {
        MainCanvas2 myPet = GameState.player;

        // Only a running HUD timer is handled. On expiry it sends message 1161 with code 2 and
        // pendingId, then resets, so the next frame does not send again.
        if (myPet.hud.isRunning()) {
            if (myPet.hud.isExpired()) {
                MessageSender.getInstance().send(1161, new ByteItem((byte) 2), new IntValue(pendingId));
                myPet.hud.reset();
            } else {
                int w = 100;
                int h = 20;

                // The bar is 100 by 20 pixels. Subtraction binds tighter than the shift, so x =
                // ((240 - 100) >> 1) + 10 = 80 and y = 270 + 10 - 5 = 275; the fill is elapsed
                // over duration.
                StringUtil.drawGauge(g, (240 - w >> 1) + 10, (270 + (h >> 1)) - 5, w, h, myPet.hud.elapsed(), myPet.hud.getDuration(), 0xF4FF67, GameText.colorValues[0xA], 0xF4FF67, true);
            }
        }
    }

    // 绘制界面
    public void paint(Graphics g) {
        // Layers are drawn back to front, each later call covering the earlier ones. Any exception
        // ends the frame without output, and every layer after the failing one is skipped.
        try {
            // Network flag 128, or a scene not yet marked ready, suppresses the whole frame.
            if ((NetworkManager.getInstance().getFlags() & 128) != 0) {
                return;
            }

            if (!isReady) {
                return;
            }
            
            gameState2.paintBack(g);
            
            super.paint(g);
            this.paintMinimap(g);
            this.paintStatusBars(g);
            this.paintTimerBar(g);
            this.paintNotice(g);
            this.paintFullIndicator(g);
            
            gameState2.paintFront(g);
            gameState2.paintOverlay(g, this);
            
            // The remaining-count panel is drawn only in GameState2 modes 1 and 2.
            if ((gameState2.mode == 1)
                    || (gameState2.mode == 2)) {
                this.paintTeamStatus(g);
            }
            
            this.paintContent(g);
        } catch (Exception localException) {
            return;
        }
    }

    /**
     * Skips the band when info panel 3008 reports a maximum item width of 0. Otherwise it draws a
     * full-width region at the panel's top, using the panel's height.
     */
    protected void paintBody(Graphics g) {
        if (((ItemPanel) getWidget(3008)).maxItemWidth() == 0) {
            return;
        }

        int v1 = 0;
        v1 = getWidget(3008).height;
        StringUtil.drawRegion(g, 0, getWidget(3008).top, 240, v1, 240, 0);
    }

    /**
     * Both soft keys reuse onEvent with event 2: opening acts like widget 3002, and the back key
     * acts like widget 3003.
     */
    protected void onOpen() {
        this.onEvent(2, this.getWidget(3002));
    }

    protected void onBackKey() {
        this.onEvent(2, this.getWidget(3003));
    }

    /**
     * The inherited handler runs first, then dispatchCommand. The soft-key handling below runs
     * only when dispatchCommand returns false.
     */
    public void onEvent(int arg1, Widget arg2) {
        super.onEvent(arg1, arg2);
        int ui = arg2.index;
        if (!dispatchCommand(arg1)) {
            {
                if (2 == arg1) {
                    if (ui == 3002) {
                        this.openTargetMenu();
                    } else if (ui == 3003) {
                        // The right soft key acts on the first item that applies. It hides action
                        // menu 3009 if that menu is shown, else closes the open GameState2 panel,
                        // else opens the eight-entry grid and relabels the soft keys. The map
                        // selection is cleared in every case.
                        if (this.getWidget(3009).isEnabled()) {
                            this.hideWidget(3009);
                        } else {
                            if (this.gameState2.memberList != null) {
                                this.gameState2.closePanel(true);
                            } else {
                                NetworkManager.getInstance().showGrid(new int[]{23, 43, 4, 0, 26, 27, 77, 24}, this);
                                this.setTitles("确定", "取消");
                            }
                        }
                        MapObject.setSelected(null);
                    }
                } else {
                    // Id base 54 plus 4 is the confirm id of the dialog that handleSecondaryMenu
                    // case 39 builds. Confirming that dialog sends message 1107 with code 3.
                    if (UiManager.getInstance().getIdBase(54) + 4 == arg1) {
                        MessageSender.getInstance().send(1107, new ByteItem((byte) 3));
                    }
                }
            }
        }
    }

    /**
     * Compares arg1 with a fixed picker code and then with ids offset from id base 3 through
     * offsetCode, running the action of the first match. Most actions send a MessageSender request
     * built from GameState values.
     */
    private boolean dispatchCommand(int arg1) {
        // 打开主菜单
        if (arg1 == 1789450000) {
            DigitPicker t = (DigitPicker) UiManager.getInstance().getScreen(420);
            if (t != null) {
                // Picker depth chooses the handler: 0 is the main list, 1 a list pushed by
                // handleMainMenu, and 2 a list pushed by handleSecondaryMenu. With no picker open,
                // the main handler runs in its no-pick mode.
                switch (t.getDepth()) {
                case 0:
                    handleMainMenu();
                    break;
                case 1:
                    handleSecondaryMenu();
                    break;
                case 2:
                    handleItemMenu();
                    break;
                default:
                    break;
                }
            } else {
                handleMainMenu();
            }
        } else if (arg1 == this.offsetCode((byte) 0x2)) {
            // pendingArgs[0] must be a decimal integer, or Integer.parseInt throws
            // NumberFormatException, which is not caught here. The two ids send the same fields
            // and differ only in code 11 or 20.
            int flags = Integer.parseInt(pendingArgs[0]);
            String content = pendingArgs[1];
            MessageSender.getInstance().send(1019, new ByteItem((byte) 11), new IntValue(flags), new StringValue(content));
        } else if (arg1 == this.offsetCode((byte) 0x1)) {
            int flags = Integer.parseInt(pendingArgs[0]);
            String content = pendingArgs[1];
            MessageSender.getInstance().send(1019, new ByteItem((byte) 20), new IntValue(flags), new StringValue(content));
        } else if (arg1 == this.offsetCode((byte) 0x3)) {
            // Trade requests need the active tile in view; without it a short message is shown
            // instead. Only this first trade id also closes the GameState2 panel.
            if (GameState.activeTile != null) {
                MessageSender.getInstance().send(1056, new ByteItem((byte) 2), new IntValue(GameState.activeTile.getFlags()), new ByteItem(GameState2.getInstance().pendingTarget));
                this.gameState2.closePanel(true);
            } else {
                UiManager.getInstance().showMessage("", "交易玩家距离太远！", 240, 0, 120, 1000L);
            }
        } else if (arg1 == this.offsetCode((byte) 0x4)) {
            if (GameState.activeTile != null) {
                MessageSender.getInstance().send(1056, new ByteItem((byte) 3), new IntValue(GameState.activeTile.getFlags()), new ByteItem(GameState2.getInstance().pendingTarget));
            } else {
                UiManager.getInstance().showMessage("", "交易玩家距离太远！", 240, 0, 120, 1000L);
            }
        } else if (arg1 == this.offsetCode((byte) 0x15)) {
            // These ids forward the pending GameState.currentMenu value and then clear it, so each
            // value is sent once. The casts require an IntValue for these ids and a StringValue
            // for 0x1B and 0x1C; id 0x2F only clears the value.
            MessageSender.getInstance().send(1132, new ShortValue((short) 0x2), (IntValue) GameState.currentMenu);
            GameState.currentMenu = null;
        } else if (arg1 == this.offsetCode((byte) 0x16)) {
            MessageSender.getInstance().send(1132, new ShortValue((short) 0x3), (IntValue) GameState.currentMenu);
            GameState.currentMenu = null;
        } else if (arg1 == this.offsetCode((byte) 0x17)) {
            MessageSender.getInstance().send(1132, new ShortValue((short) 0x5), (IntValue) GameState.currentMenu);
            GameState.currentMenu = null;
        } else if (arg1 == this.offsetCode((byte) 0x18)) {
            MessageSender.getInstance().send(1132, new ShortValue((short) 0x6), (IntValue) GameState.currentMenu);
            GameState.currentMenu = null;
        } else if (arg1 == this.offsetCode((byte) 0x19)) {
            MessageSender.getInstance().send(1107, new ByteItem((byte) 0x1E), (IntValue) GameState.currentMenu);
            GameState.currentMenu = null;
        } else if (arg1 == this.offsetCode((byte) 0x1A)) {
            MessageSender.getInstance().send(1107, new ByteItem((byte) 0x19), (IntValue) GameState.currentMenu);
            GameState.currentMenu = null;
        } else if (arg1 == this.offsetCode((byte) 0x1B)) {
            MessageSender.getInstance().send(1107, new ByteItem((byte) 0x28), (StringValue) GameState.currentMenu);
            GameState.currentMenu = null;
        } else if (arg1 == this.offsetCode((byte) 0x1C)) {
            MessageSender.getInstance().send(1107, new ByteItem((byte) 0x29), (StringValue) GameState.currentMenu);
            GameState.currentMenu = null;
        } else if (arg1 == this.offsetCode((byte) 0x27)) {
            // Sets network flag 0x1000 and updates GameState2 at once, before the next layout
            // pass.
            NetworkManager.getInstance().setFlag(0x1000, true);
            this.gameState2.update();
        } else if (arg1 == this.offsetCode((byte) 0x28)) {
            this.gameState2.closePanel(true);
        } else if (arg1 == this.offsetCode((byte) 0x2e)) {
            MessageSender.getInstance().send((short) 0x57b, new ByteItem((byte) 0x12), (IntValue) GameState.currentMenu);
            GameState.currentMenu = null;
        } else if (arg1 == this.offsetCode((byte) 0x2f)) {
            GameState.currentMenu = null;
        } else if (arg1 == this.offsetCode((byte) 0x5)
                || arg1 == this.offsetCode((byte) 0x6)) {
            ;
        } else if (arg1 == this.offsetCode((byte) 0x7)) {
            // Ids 7 and 8 are the two buttons of the dialog that showInviteDialog opens.
            this.gameState2.openMenu();
        } else if (arg1 == this.offsetCode((byte) 0x8)) {
            this.gameState2.closeMenu();
        } else if (arg1 == this.offsetCode((byte) 0xA)) {
            MessageSender.getInstance().send(1023, new ShortValue((short) 0xb), new IntValue(GameState.player.getFlags()));
        } else if (arg1 == this.offsetCode((byte) 0xB)) {
            ;
        // 询问离开队伍
        } else if (arg1 == this.offsetCode((byte) 0xC)) {
            // Id 0xC is the confirm button of the leave-team dialog that handleSecondaryMenu opens
            // through showConfirm with codes 12 and 13.
            this.gameState2.confirmLeave();
        } else if (arg1 == this.offsetCode((byte) 0xD)) {
            ;
        } else if (arg1 == this.offsetCode((byte) 0xE)) {
            this.gameState2.enter(GameState.player.getFlags());
        } else if (arg1 == this.offsetCode((byte) 0xF)
                || arg1 == this.offsetCode((byte) 0x10)
                || arg1 == this.offsetCode((byte) 0x11)
                || arg1 == this.offsetCode((byte) 0x12)
                || arg1 == this.offsetCode((byte) 0x13)) {
        // 下线选择
        } else if (arg1 == this.offsetCode((byte) 0x9)) {
            // Reads the choice from grid 1006 of screen 1: index 0 logs out, index 1 requests
            // offline idling, and any other index does nothing.
            WidgetScreen wls = UiManager.getInstance().getScreen(1);
            if (wls != null) {
                ItemGrid wa = (ItemGrid) wls.getWidget(1006);
                int selectedIndex = wa.getSelectedIndex();
                GameScene.waitingConfirm = false;
                
                switch (selectedIndex) {
                case 0:
                    UiManager.getInstance().removeScreen(1);
                    // If the temporary bag still holds items, the player is asked first. The
                    // confirm id (base 3 plus 65) opens widget 200, and the other id equals
                    // offsetCode(9), the code that runs this branch.
                    if (this.gameState2.pendingList != null
                            && this.gameState2.pendingList.size() > 0) {
                        UiManager.getInstance().showChoiceDialog(
                            "下线后临时背包中的物品将消失，是否取出包中的物品？",
                            "",
                            UiManager.getInstance().getIdBase(3) + 65,
                            UiManager.getInstance().getIdBase(3) + 9, false, null,
                            this);
                    } else {
                        // With an empty or null bag, the calling thread sleeps three seconds
                        // before logging out.
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException localInterruptedException) {
                        }
                        this.exitGame();
                    }
                    break;
                case 1:
                    // Offline idling needs player property 111 to be nonzero. Otherwise a message
                    // is shown and the method returns without removing screen 1.
                    if (GameState.player.getIntProperty((byte) 111) == 0) {
                        // 不能使用离线挂机
                        UiManager.getInstance().showMessage("您目前没有祝福状态","不能使用离线挂机！", 176, 0, 120, 1000L);
                        return false;
                    }
                    MessageSender.getInstance().send(1063,
                            new ByteItem((byte) 0));
                    UiManager.getInstance().removeScreen(1);
                    break;
                default:
                    break;
                }

            }
        } else if (arg1 == UiManager.getInstance().getIdBase(3)
                + 65) {
            // Confirm button of the temporary-bag dialog. It opens widget 200, the data screen
            // that runMenuAction also opens for the bag.
            UiManager.getInstance().openWidget(200);
        } else if (arg1 == this.offsetCode((byte) 0x1d)) {
            // Requires GameState.activeTile to be set, because its flags are read directly.
            MessageSender.getInstance().send((short) 0x485, new ByteItem((byte) 3), new IntValue(GameState.player.getFlags()), new IntValue(GameState.activeTile.getFlags()));
        } else if (arg1 == UiManager.getInstance().getIdBase(3)
                + 31) {
            // Uses PacketHandler.pkTargetId as the second id instead of the active tile.
            MessageSender.getInstance().send((short) 0x486, new ByteItem((byte) 6), new IntValue(GameState.player.getFlags()), new IntValue(PacketHandler.pkTargetId));
        } else if (arg1 == UiManager.getInstance().getIdBase(3)
                + 32) {
            ;
        } else if (arg1 == UiManager.getInstance().getIdBase(3)
                + 41) {
            MessageSender.getInstance().send(1518, new ByteItem((byte) 1));
        } else if (arg1 == UiManager.getInstance().getIdBase(3)
                + 57) {
            MessageSender.getInstance().send(1139, new ByteItem(this.gameState2.scene), new ByteItem((byte) 0)); 
        } else if (arg1 == this.offsetCode((byte) 0x23)) {
            MessageSender.getInstance().send((short) 0x419,
                    new ByteItem((byte) 1), new ByteItem((byte) 1));
        } else if (arg1 == this.offsetCode((byte) 0x24)) {
            MessageSender.getInstance().send((short) 0x419,
                    new ByteItem((byte) 1), new ByteItem((byte) 0));
        } else if (arg1 == this.offsetCode((byte) 0x25)) {
            UiManager.getInstance().removeScreen(1);
        } else if (arg1 == UiManager.getInstance().getIdBase(3) + 43) {
            MessageSender.getInstance().sendByte((short) 0x406, (byte) 0x3);
        } else if (arg1 == UiManager.getInstance().getIdBase(3) + 44) {
            MessageSender.getInstance().sendByte((short) 0x406, (byte) 0x4);
        } else if (arg1 == UiManager.getInstance().getIdBase(3) + 45) {
            MessageSender.getInstance().sendByte(1030,(byte) 4);
        } else {
            return false;
        }

        return false;
    }

    /**
     * Turns a small command code into a full id by adding id base 3. Code 0xC becomes getIdBase(3)
     * + 12, the same id showConfirm builds from that code.
     */
    private int offsetCode(byte arg1) {
        return UiManager.getInstance().getIdBase(3) + arg1;
    }

    /**
     * Shortcut keys count from 28, so key 28 runs slot 1 and key 36 runs slot 9. The byte cast
     * keeps the result within -128..127.
     */
    public void onKey(int arg1) {
        this.runMenuAction((byte) (arg1 - 27));
    }

    // 执行快捷栏对应的功能
    private void runMenuAction(byte arg4) {
        int v0 = -1;
        
        // The slot number is autoboxed to a Byte key, the same key type refreshSlots uses. An
        // unassigned slot returns here with no action.
        if (!this.gameState2.shortcutMap.containsKey(arg4)) {
            return;
        }

        // The stored value is the action code. Codes outside 0 to 15 match no case and do nothing.
        int selectedId = (Integer) this.gameState2.shortcutMap.get(arg4);
        
        switch (selectedId) {
        case 0:
            UiManager.getInstance().openWidget(301);
            break;
        case 1:
            // Cases 1 to 4 put key codes 4, 2, 3 and 5 into MainCanvas.currentKey. None of them
            // does so while the GameState2 member list holds more than one entry.
            if (this.gameState2.memberList != null
                    && this.gameState2.memberList.size() > 1) {
                return;
            }
            MainCanvas.getInstance().currentKey = Config.keyCodes[4];
            break;
        case 2:
            if (this.gameState2.memberList != null
                    && this.gameState2.memberList.size() > 1) {
                return;
            }
            MainCanvas.getInstance().currentKey = Config.keyCodes[2];
            break;
        case 3:
            if (this.gameState2.memberList != null
                    && this.gameState2.memberList.size() > 1) {
                return;
            }
            MainCanvas.getInstance().currentKey = Config.keyCodes[3];
            break;
        case 4:
            if (this.gameState2.memberList != null
                    && this.gameState2.memberList.size() > 1) {
                return;
            }
            MainCanvas.getInstance().currentKey = Config.keyCodes[5];
            break;
        case 5:
            UiManager.getInstance().openWidget(45);
            break;
        case 6:
            // With entries waiting in kindZero, widget 22 opens with an empty name selected.
            // Otherwise widget 21 opens.
            if (this.gameState2.kindZero.size() > 0) {
                ((FriendScreen2) UiManager.getInstance().openWidget(22)).selectFriend("");
            } else {
                UiManager.getInstance().openWidget(21);
            }
            break;
        case 7:
            // 切换显示模式
            if (displayMode == 0) {
                UiManager.getInstance().showMessage("", "显示： *2不显名字", 112, 0, 160, 500L);
            } else if (displayMode == 1) {
                UiManager.getInstance().showMessage("", "显示： *2不显角色", 112, 0, 160, 500L);
            } else if (displayMode == 2) {
                UiManager.getInstance().showMessage("", "显示： *2全部屏蔽", 112, 0, 160, 500L);
            } else if (displayMode == 3) {
                GameScene.showNames = false;

                UiManager.getInstance().showMessage("", "显示： *2全部显示", 112, 0, 160, 500L);
            }

            // The mode cycles 0, 1, 2, 3 and back to 0. The message is chosen from the value
            // before the step, and stepping away from mode 3 also clears showNames.
            displayMode++;
            if (displayMode > 3) {
                displayMode = 0;
            }

            MainCanvas.startMusic = true;
            break;
        case 8:
            this.gameState2.setScene(-1);
            break;
        case 9:
            // Opens the data screen and refreshes its bag widget 201000 on the default tab. Case
            // 14 does the same on tab 2.
            DataScreen ds = (DataScreen) UiManager.getInstance().openWidget(200);
            ((BagScreen) ds.getWidget(201000)).onRefresh();
            break;
        case 10:
            TaskEventPanel tp = (TaskEventPanel) UiManager.getInstance().openWidget(215);
            tp.mode = 6;
            // Sends message 1403 with code 6, the panel's page, the server id and the selected
            // tab. handleMainMenu case 13 sends the same request.
            MessageSender.getInstance().send(1403, new ByteItem((byte) 6), new ByteItem(tp.currentPage4), new ByteItem(Config.serverId), new ByteItem((byte)tp.tabPanel.getSelectedIndex()));
            break;
        case 11:
            GameMap.getInstance().cycleNearby();
            break;
        case 12:
            ((FriendScreen2) UiManager.getInstance().openWidget(22)).selectFriend("");
            break;
        case 13:
            ((FriendScreen) UiManager.getInstance().openWidget(12)).setTag(0);
            break;
        case 14:
            DataScreen ds2 = (DataScreen) UiManager.getInstance().openWidget(200);
            BagScreen y1 = (BagScreen) ds2.getWidget(201000);
            y1.setTabIndex(2);
            y1.onRefresh();
            break;
        case 15:
            // Sends message 0x407 with player property 0xC placed between two zero ints and a zero
            // byte.
            MessageSender.getInstance().send((short) 0x407, new ByteItem((byte) 2), new IntValue(0), 
            new IntValue(0), new IntValue(GameState.player.getIntProperty((byte) 0xc)), new ByteItem(
                    (byte) 0));
            break;
        }

    }

    // 操作菜单
    private void handleAvatarMenu() {
        // Works in two steps. While action menu 3009 is not the focused, enabled widget, it only
        // shows the system grid. Once the menu is focused, it runs the picked label against
        // GameState.activeTile and closes the menu.
        boolean shutMenu = true;

        int focusFlag = 72;
        if (this.focusWidget == null || !this.focusWidget.isEnabled() || this.focusWidget.index != 3009) {
            // Players blocked by bit 8 get a nine-entry grid that starts with entry 49 and lacks
            // entries 2 and 17. Everyone else gets the ten-entry list.
            if (GameState.player.isBlocked(8)) {
                NetworkManager.getInstance().showGrid(new int[]{49, 15, 16, 18, 19, 21, 13, 7, 30}, this);
            } else {
                NetworkManager.getInstance().showGrid(new int[]{15, 16, 18, 19, 2, 21, 17, 13, 7, 30}, this);
            }
            return;
        }

        // 选中特定菜单
        String selected = ((ItemGrid) this.getWidget(3009)).getSelectedItem(-1);
        // A missing target is reported before any branch uses activeTile.
        if (GameState.activeTile == null) {
            UiManager.getInstance().showMessage("对不起，您所查看的玩家不在视野内！");
        } else if (selected.equals("加黑")) {
            // 加入黑名单
            MessageSender.getInstance().send(1019, new ByteItem((byte) 29), new IntValue(GameState.activeTile.getFlags()), new StringValue(GameState.activeTile.getName()));
        } else if (selected.equals("加友")) {
            // 申请好友
            NetworkManager.getInstance().addFriend(GameState.activeTile.getFlags(), GameState.activeTile.getName());
        } else if (selected.equals("查看")) {
            // 查看玩家
            MessageSender.getInstance().send(1303, new ByteItem((byte) 1), new IntValue(GameState.activeTile.getFlags()));
        } else if (selected.equals("私聊")) {
            // 发起私聊
            ChatPanel tab = (ChatPanel) UiManager.getInstance().openWidget(21);
            ((ItemGrid) tab.getWidget(21015)).setSelectedIndex(2);
            tab.openChat(GameState.activeTile.getName());
        } else if (selected.equals("交易")) {
            // 交易
            shutMenu = false;
            // Trade keeps menu 3009 open and shows an item/pet popup at the menu's position.
            // handleMainMenu handles the pick of either label.
            NetworkManager.getInstance().showPopup(this.getWidget(3009).getX(), this.getWidget(3009).getY(), 1, -1, 0, new String[]{"物品", "宠物"}, this);
        } else if (selected.equals("PK")) {
            // PK
            if (this.gameState2.isTeamMember(GameState.activeTile)) {
                // A teammate cannot be challenged. The menu closes and the method returns before
                // the selection is cleared.
                this.hideWidget(3009);
                UiManager.getInstance().showMessage("", "不能选择队友PK", 112, 0, 120, 2000L);
                return;
            }
            MessageSender.getInstance().send((short) 0x486, new ByteItem((byte) 5), new IntValue(GameState.player.getFlags()), new IntValue(GameState.activeTile.getFlags()));
        } else if (selected.equals("切磋")) {
            // Sparring requests are sent only while GameState2.sparEnabled is on.
            if (!GameState2.sparEnabled) {
                UiManager.getInstance().showMessage("切磋开关已关", "", 176, 0, 120, 1000L);
            } else {
                // 切磋
                MessageSender.getInstance().send((short) 0x485, new ByteItem((byte) 2), new IntValue(GameState.player.getFlags()), new IntValue(GameState.activeTile.getFlags()));
            }
        } else if (selected.equals("加队")) {
            // 加队
            this.gameState2.inviteToTeam(GameState.activeTile.getFlags());
        }

        // The selection is cleared after every label, known or not. The menu is hidden unless
        // trade asked to keep it open.
        MapObject.setSelected(null);
        
        if (shutMenu) {
            this.hideWidget(3009);
        }
    }

    /**
     * Runs for picker depth 0, or when no picker is open. Without a picked value cmdId stays -1,
     * and the text from settings.getPopupText(10) decides the action. A picked id either acts
     * directly or sets subCmds, which is pushed as the next picker level.
     */
    private void handleMainMenu() {
        String cmd = settings.getPopupText(10);
        DigitPicker t = (DigitPicker) UiManager.getInstance().getScreen(420);
        int cmdId = -1;
        int[] subCmds = null;
        int selMode = 0;
        
        if (t != null) {
            cmdId = t.getPickedValue();
        }

        switch (cmdId) {
        case -1:
            // 主菜单
            if ("主菜单".equals(cmd)) {
                // 打开选项菜单
                if (GameState.player.isBlocked(8)) {
                    // Same two system grids as handleAvatarMenu, except that here the blocked list
                    // repeats entry 13.
                    NetworkManager.getInstance().showGrid(new int[]{49, 15, 16, 18, 19, 21, 13, 13, 7, 30}, this);
                } else {
                    NetworkManager.getInstance().showGrid(new int[]{15, 16, 18, 19, 2, 21, 17, 13, 7, 30}, this);
                }
                return;
            }
            // 再点一次选中的目标
            if (lastSelectedName.equals(cmd)) {
                // A second pick of the name stored by openTargetMenu acts on MapObject.primary. An
                // item definition triggers a network message and the waiting state. A Format opens
                // action menu 3009 on the first repeat and runs it on the next.
                if (MapObject.primary instanceof ItemDefinition) {
                    NetworkManager.getInstance().handleMessage();
                    MainCanvas.setNetWaiting(true, false);
                } else if (MapObject.primary instanceof Format) {
                    // 操作菜单已展开则执行，否则展开
                    if (this.getWidget(3009).isEnabled()) {
                        this.handleAvatarMenu();
                    } else {
                        this.setWidgetShown(3009, true);
                    }
                }
                MapObject.setSelected(null);
            } else if (GameState.activeTile == null && ("物品".equals(cmd) || "宠物".equals(cmd) || "摊位".equals(cmd))) {
                // Trade and stall labels need the target in view. When it is not, the action menu
                // is hidden.
                UiManager.getInstance().showMessage("对不起，您所查看的玩家不在视野内！");
                this.hideWidget(3009);
            // 交易菜单
            } else if ("物品".equals(cmd)) {
                // Item and pet trade send the same message and differ only in the last byte, 0 or
                // 1.
                MessageSender.getInstance().sendByteIntByte(1056, (byte) 1, GameState.activeTile.getFlags(), (byte) 0);
                this.hideWidget(3009);
            // 交易菜单
            } else if ("宠物".equals(cmd)) {
                MessageSender.getInstance().sendByteIntByte(1056, (byte) 1, GameState.activeTile.getFlags(), (byte) 1);
                this.hideWidget(3009);
            // 摊位菜单
            } else if ("摊位".equals(cmd)) {
                // Opening a stall view sends three 1731 requests for the same target, with codes
                // 1, 2 and 8.
                UiManager.getInstance().openWidget(210);
                MessageSender.getInstance().send(1731, new ByteItem((byte) 1), new IntValue(GameState.activeTile.getFlags()));
                MessageSender.getInstance().send(1731, new ByteItem((byte) 2), new IntValue(GameState.activeTile.getFlags()));
                MessageSender.getInstance().send(1731, new ByteItem((byte) 8), new IntValue(GameState.activeTile.getFlags()));
            }
            break;
        case 0: 
            // Entry 0 opens widget 118, requests its data and clears waitingConfirm.
            UiManager.getInstance().openWidget(118);
            MessageSender.getInstance().send(1531, new ByteItem((byte) 0));
            GameScene.waitingConfirm = false;
            break;
            
        // 队伍菜单
        case 2:
            // Team operations are refused on stages whose number has bit 0x80000 or 0x200000 set.
            if ((GameMap.getInstance().getStageNumber() & 0x80000) != 0
                    || (GameMap.getInstance().getStageNumber() & 0x200000) != 0) {
                UiManager.getInstance().showMessage("", "本地图不可进行队伍操作", 112, 0, 120, 1000L);
                break;
            }

            // In team mode, 74 replaces 33 while Config.autoInvite is on. A team member outside
            // team mode sees only 45 and 48. Outside a team, flagE picks 74 over 33 and flagF
            // picks 75 over 34, so each toggle offers its off entry while it is on.
            if (GameState2.isTeamMode()) {
                if (Config.autoInvite) {
                    subCmds = new int[]{44, 45, 47, 74, 46, 48};
                } else {
                    subCmds = new int[]{44, 45, 47, 33, 46, 48};
                }
            } else {
                if (GameState2.inTeam()) {
                    subCmds = new int[]{45, 48};
                } else {
                    if (!MainCanvas2.flagE) {
                        if (!MainCanvas2.flagF) {
                            subCmds = new int[]{31, 32, 33, 34};
                        } else {
                            subCmds = new int[]{31, 32, 33, 75};
                        }
                    } else {
                        if (!MainCanvas2.flagF) {
                            subCmds = new int[]{31, 32, 74, 34};
                        } else {
                            subCmds = new int[]{31, 32, 74, 75};
                        }
                    }
                }
            }
            break;
            
        case 16:
            subCmds = new int[]{16, 40};
            break;
        case 4:
            subCmds = new int[]{4, 76};
            break;
        case 21:
            subCmds = new int[]{8, 1, 35};
            break;
        case 17:
            subCmds = new int[]{15, 19};
            break;
        case 18:
            MessageSender.getInstance().send(2401, new ByteItem((byte) 0));
            MessageSender.getInstance().send(1090, new ByteItem((byte) 0));
            MessageSender.getInstance().send(1103, new ByteItem((byte) 3));
            UiManager.getInstance().openWidget(32);
            break;

        case 7:
            // The player's getHp value decides the list. A value of 1 adds entry 37, other nonzero
            // values give three entries, and zero sends an announcement request instead of opening
            // a list.
            if (GameState.player.getHp() != 0) {
                if (GameState.player.getHp() == 1) {
                    subCmds = new int[]{7, 37, 39, 6};
                    break;
                } else {
                    if (GameState.player.getHp() == 0) {
                        GameState2.getInstance().setState(0, (byte) 0);
                        break;
                    } else {
                        subCmds = new int[]{7, 39, 6};
                    }
                    break;
                }
            } else {
                new AnnouncementMenu().sendRequest((byte) 1, (byte) 1);
                break;
            }
        case 15:
            UiManager.getInstance().openWidget(200);
            break;
        case 19:
            if (GameState.units.size() != 0) {
                ((FeedPanel) UiManager.getInstance().openWidget(47)).setActionMode(0);
            } else {
                UiManager.getInstance().showMessage("", "您目前暂无宠物", 112, 0, 120, 3000L);
            }
            break;
            
        case 23:
            // The shop needs player property 0xB of at least 10. pendingId is set to 1000 before
            // the shop tab opens.
            if (GameState.player.getIntProperty((byte) 0xB) >= 10) {
                pendingId = 1000;
                ((ShopPanel) UiManager.getInstance().openWidget(7)).setTag(
                        ShopPanel.TAB_1);
            } else {
                UiManager.getInstance().showMessage("","您必须达到10级以上才能进入游戏商城", 112, 0, 120, 1000L);
            }
            break;
        // 退出游戏
        case 24:
            // Same temporary-bag check as the offline choice in dispatchCommand. A non-empty bag
            // asks first; otherwise the thread sleeps three seconds and logs out.
            if (this.gameState2.pendingList != null
                    && this.gameState2.pendingList.size() > 0) {
                UiManager.getInstance().showChoiceDialog(
                        "下线后临时背包中的物品将消失，是否取出包中的物品？",
                        "",
                        UiManager.getInstance().getIdBase(3) + 65,
                        UiManager.getInstance().getIdBase(3) + 9, false, null,
                        this);
            } else {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException localInterruptedException) {
                }
                this.exitGame();
            }
            break;
        case 43:
            UiManager.getInstance().openWidget(404);
            break;
        case 77:
            // 离线挂机
            if (GameState.player.getIntProperty((byte) 111) == 0) {
                // 不能使用离线挂机
                UiManager.getInstance().showMessage("您目前没有祝福状态","不能使用离线挂机！", 176, 0, 120, 1000L);
                break;
            }
            // Reached only when property 111 is nonzero. Screen 1 is removed after the request is
            // sent.
            MessageSender.getInstance().send(1063, new ByteItem((byte) 0));
            UiManager.getInstance().removeScreen(1);
            break;
        case 26:
            UiManager.getInstance().openWidget(122);
            break;
            
        case 27:
            TextInputForm.show("请输入信息", 100, 0, "", this);
            break;
        case 13:
            TaskEventPanel tp = (TaskEventPanel) UiManager.getInstance().openWidget(215);
            tp.mode = 6;
            MessageSender.getInstance().send(1403, new ByteItem((byte) 6), new ByteItem(tp.currentPage4), new ByteItem(Config.serverId), new ByteItem((byte)tp.tabPanel.getSelectedIndex()));
            break;
            
        case 30:
            UiManager.getInstance().openWidget(401);
            MessageSender.getInstance().send(0x46b, new ByteItem((byte) 1));
            break;
        case 49:
            UiManager.getInstance().openWidget(205);
            break;
        }

        // When no picker exists, cmdId stays -1 and case -1 never sets subCmds, so push is reached
        // only with a picker. After a direct action the open picker is closed.
        if (subCmds != null) {
            t.push(subCmds, selMode);
        } else {
            if (t != null)
                t.closeScreen();
        }
    }

    /**
     * Runs for picker depth 1 with an id picked from a list that handleMainMenu pushed. Ids 44, 1
     * and 8 push a third level; the other ids act and then close the picker. The result of
     * getPopupText is not kept.
     */
    private void handleSecondaryMenu() {
        settings.getPopupText(10);
        DigitPicker t = (DigitPicker) UiManager.getInstance().getScreen(420);
        int cmdId = -1;
        int[] subCmds = null;
        int selMode = 0;
        
        if (t != null) {
            cmdId = t.getPickedValue();
        }

        switch (cmdId) {
        case 44:
            // Builds one code per set bit in the low eight bits of property 74: 65 + i for the bit
            // equal to property 75 and 56 + i for the others. With bits 0 and 2 set and property
            // 75 equal to 2, the list is {56, 67}.
            int[] flagCodes = new int[8];
            for (int i = 0; i < 8; i++) {
                if ((1 << i & GameState.player.getIntProperty((byte) 74)) != 0) {
                    if (i == GameState.player.getIntProperty((byte) 75)) {
                        flagCodes[i] = 65 + i;
                    } else {
                        flagCodes[i] = 56 + i;
                    }
                }
            }
            // Zero marks an unset bit, so the next two loops count and copy only the real codes,
            // keeping them in bit order.
            int sz = 0;
            for (int i = 0; i < flagCodes.length; i++) {
                if (flagCodes[i] != 0) {
                    sz++;
                }
            }
            subCmds = new int[sz];
            int index = 0;
            for (int i = 0; i < flagCodes.length; i++) {
                if (flagCodes[i] != 0) {
                    subCmds[index] = flagCodes[i];
                    index++;
                }
            }
            break;
        case 40:
            ((FriendScreen2) UiManager.getInstance().openWidget(22)).selectFriend("");
            break;
        case 39:
            // 询问脱离帮派
            StringBuffer st = null;
            st = StringUtil.append(st, "您确定要");
            st = StringUtil.append(st, "脱离帮派");
            st = StringUtil.append(st, "?");
            // The confirm id, base 54 plus 4, is handled in onEvent, which sends message 1107 with
            // code 3.
            UiManager.getInstance().showChoiceDialog(st.toString(), "", 
                    UiManager.getInstance().getIdBase(54) + 4, UiManager.getInstance().getIdBase(54) + 101, false,
                    null, this);
            break;
        case 1:
            subCmds = new int[]{1, 51, 37};
            break;
        case 4:
            UiManager.getInstance().openWidget(45);
            break;
        case 6:
            new AnnouncementMenu().sendRequest((byte) 1, (byte) 1);
            break;
        case 7:
            GameState2.getInstance().setState(0, (byte) 0);
            break;
        case 37:
            this.gameState2.setScene(6);
            break;
        case 47:
            this.gameState2.setScene(1);
            break;
        case 45:
            UiManager.getInstance().openWidget(80);
            break;
        case 46:
            UiManager.getInstance().openWidget(81);
            break;
        case 48:
            if (GameState2.isTeamMode()) {
                if (GameState2.hasMembers()) {
                    // A team-mode player with members confirms through showConfirm codes 12 and
                    // 13, and the confirm button reaches confirmLeave via dispatchCommand. Without
                    // members the player leaves at once. Outside team mode, enter is called with
                    // the player id.
                    this.showConfirm("", "是否确定离开队伍？", (byte) 12, (byte) 13);
                } else {
                    this.gameState2.confirmLeave();
                }
            } else {
                this.gameState2.enter(GameState.player.getFlags());
            }
            
            break;
        case 8:
            subCmds = new int[]{38, 50};
            break;
        case 15:
            this.gameState2.setScene(9);
            break;
        case 16:
            UiManager.getInstance().openWidget(21);
            break;
        case 19:
            this.gameState2.setScene(10);
            break;
        case 31:
            MessageSender.getInstance().sendShortInt(1023, (short) 0, GameState.player.getFlags());
            break;
        case 32:
            // Only a player outside a team sends this request, for the current page and the
            // configured level cap. Quest screen 82 then opens at row 0.
            if (!GameState2.inTeam()) {
                MessageSender.getInstance().send(1023, new ShortValue((short) 50), new ByteItem((byte) getCurrentPage()), new ByteItem(Config.playerLevelCap));
                QuestScreen sp = (QuestScreen) UiManager.getInstance().openWidget(82);
                sp.selectedRow = 0;
                sp.refreshView();
            }
            break;
        case 33:
            // 开启自动加入或自动邀请
            if (GameState2.inTeam()) {
                // Id 33 turns on auto-invite for a team-mode player in a team, or auto-join for a
                // player in no team. A team member outside team mode gets no change.
                if (GameState2.isTeamMode()) {
                    Config.autoInvite = true;
                    UiManager.getInstance().showMessage("自动邀请",
                            GameText.teamInviteMessages[0], 144, 0, 120, 1000L);
                }
            } else {
                MainCanvas2.flagE = true;
                UiManager.getInstance().showMessage("", "您开启了队伍自动加入功能", 96, 0,
                        80, 1000L);
                // Stamps lastInviteTime when auto-join turns on, then tells the server with
                // message 1023 code 15.
                this.gameState2.lastInviteTime = System.currentTimeMillis();
                MessageSender.getInstance().send(1023, new ShortValue((short) 15));
            }
            break;
        case 34:
            // Id 34 sets flagF, so handleMainMenu then offers entry 75 to clear it.
            MainCanvas2.flagF = true;
            UiManager.getInstance().showMessage("拒组", GameText.teamRejectMessages[0], 
                    144, 0, 120, 1000L);
            break;
        case 74:
            // 关闭自动加入或自动邀请
            if (GameState2.inTeam()) {
                // Id 74 mirrors id 33. It clears autoInvite for a team-mode player, or clears
                // flagE and sends code 16 for a player in no team.
                if (GameState2.isTeamMode()) {
                    Config.autoInvite = false;
                    UiManager.getInstance().showMessage("自动邀请",
                            GameText.teamInviteMessages[1], 144, 0, 120, 1000L);
                }
            } else {
                MainCanvas2.flagE = false;
                MessageSender.getInstance().send(1023, new ShortValue((short) 16));
                UiManager.getInstance().showMessage("", "您关闭了队伍自动加入功能", 96, 0, 80, 1000L);
            }
            break;
        case 75:
            MainCanvas2.flagF = false;
            UiManager.getInstance().showMessage("拒组", GameText.teamRejectMessages[1], 
                    144, 0, 120, 1000L);
            break;
        case 35:
            // Opens panel 217 and requests its first page using the panel's own page size.
            TowerUpgradePanel tp = (TowerUpgradePanel) UiManager.getInstance().openWidget(217);
            MessageSender.getInstance().send(1530, new ByteItem((byte) 0), new ByteItem(tp.pageIndex[0]), new ByteItem(tp.pageSize));
            break;
            
        case 76:
            UiManager.getInstance().openWidget(301);
            break;
        }

        if (subCmds != null) {
            t.push(subCmds, selMode);
        } else {
            t.closeScreen();
        }
    }

    /**
     * Runs for picker depth 2. The picker is closed at the end whether or not the id matched a
     * case.
     */
    private void handleItemMenu() {
        DigitPicker t = (DigitPicker) UiManager.getInstance().getScreen(420);
        int cmdId = -1;

        if (t != null) {
            cmdId = t.getPickedValue();
        }

        switch (cmdId) {
        case 1:
            // Message 1132 code 9 is sent first when statusFlags has any of bits 1, 2, 64 or 128.
            // With statusFlags 0x40 it is sent; with 0x04 it is not.
            if((this.statusFlags & 1) != 0 || (this.statusFlags & 2) != 0 || (this.statusFlags & 128) != 0 || (this.statusFlags & 64) != 0){
                MessageSender.getInstance().send(1132, new ShortValue((short) 9), new IntValue(0));
            }
            UiManager.getInstance().openWidget(55);
            break;
        case 38:
            ((FriendScreen) UiManager.getInstance().openWidget(12)).setTag(0);
            break;
        case 50:
            this.gameState2.setScene(-1);
            break;
            
        case 37:
            this.gameState2.setScene(5);
            break;
            
        case 51:
            this.gameState2.setScene(4);
            break;
            
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
            // Ids 56 to 64 send their offset from 56, so 56 sends 0 and 59 sends 3. These are the
            // codes handleSecondaryMenu builds from property 74.
            MessageSender.getInstance().send(1023, new ShortValue((short) 22), new IntValue(cmdId-56));
            break;
        }

        t.closeScreen();
    }

    // 打开当前目标的操作菜单
    public void openTargetMenu() {
        // With action menu 3009 already shown, the selection is dropped. The call then falls to
        // handleAvatarMenu and runs the picked action instead of opening a new popup.
        if (this.getWidget(3009).isEnabled()) {
            MapObject.selected = null;
        }

        String[] content = null;
        if (MapObject.selected == null) {
            this.handleAvatarMenu();
        } else {
            // The name is kept so handleMainMenu can recognise a second pick of the same target.
            // primary keeps the object after selected is cleared.
            GameScene.lastSelectedName = MapObject.selected.getName();
            
            MapObject.primary = MapObject.selected;
            
            // In GameState2 mode 2, a kind-1 target gets request 0x486 code 7 and no popup. The
            // soft-key titles are then left unchanged.
            if (this.gameState2.mode == 2
                    && MapObject.selected.kind == 1) {
                GameState.activeTile = (Format) MapObject.selected;
                if (GameState.activeTile != null) {
                    MessageSender.getInstance().send((short) 0x486, new ByteItem((byte) 7), new IntValue(GameState.player.getFlags()), new IntValue(GameState.activeTile.getFlags()));
                    return;
                }
            }
            
            // The default popup holds the target name and the main-menu entry. A Format blocked by
            // bit 8 gets a stall entry first, and an EntityView gets its own two entries.
            content = new String[2];
            content[0] = MapObject.selected.getName();
            content[1] = "主菜单";
            
            if (MapObject.selected instanceof Format) {
                // activeTile is set for every Format target, so later trade, stall and action
                // steps act on it.
                GameState.activeTile = (Format) MapObject.selected;
                if (GameState.activeTile.isBlocked(8)) {
                    content = new String[3];
                    content[0] = "摊位";
                    content[1] = GameState.activeTile.getName();
                    content[2] = "主菜单";
                }
            } else if (MapObject.selected instanceof EntityView) {
                content = new String[2];
                content[0] = "战斗";
                content[1] = "菜单";
            }
            
            NetworkManager.getInstance().showPopup(86, 126, 1, 34, 0, content, this);
        }
        
        this.setTitles("确定", "取消");
    }

    /**
     * Runs at the start of each layout pass. It rewrites the coordinate cell only when
     * commitMove(false) returns true.
     */
    private void refreshCityInfo() {
        if (GameState.player == null || this.getWidget(3006) == null) {
            return;
        }

        // 如果有变化，则刷新坐标
        if (GameState.player.commitMove(false)) {
            this.updatePosition((ListView) this.getWidget(3006));
        }

        return;
    }

    // 刷新坐标显示
    private void updatePosition(ListView l) {
        // Formats the player tile as "(x,y)", for example "(12,34)", into cell 1 of the given
        // list, which onCreate installs as a TextItem.
        StringBuffer v2 = null;

        v2 = StringUtil.append(v2, "(");
        v2 = StringUtil.append(v2, GameState.player.tileX);
        v2 = StringUtil.append(v2, ",");
        v2 = StringUtil.append(v2, GameState.player.tileY);
        v2 = StringUtil.append(v2, ")");

        TextItem item1 = (TextItem) l
                .getCell(1);
        item1.setText(v2.toString());

        v2 = null;
    }

    
    // 刷新技能槽
    public void refreshSlots(boolean isPet) {
        // Rebuilds the nine cells of slot list 3005 from keys 1 to 9, with key i going into cell i
        // - 1. It does nothing before the list exists.
        if (this.getWidget(3005) == null) {
            return;
        }

        ((ListView) this.getWidget(3005)).clear();
        IconRef style = null;
        int idx = 0;
        
        if (!isPet) {
            for (byte i = 1; i < 10; ++i) {
                // A new icon is built for each slot, so a frame set on one slot leaves the others
                // unchanged.
                style = new IconRef(5361616, 16);
                
                if (this.gameState2.shortcutMap.get(i) != null) {
                    int tagIndex = (Integer) this.gameState2.shortcutMap.get(i);
                    // Player shortcut codes pick the icon frame directly. Codes of 16 or more keep
                    // the default frame.
                    if (tagIndex < 16) {
                        style.setFrame(tagIndex);
                    }
                }
                
                TextItem item0 = new TextItem("", 0);
                item0.setIcon(style);
                ((ListView) this.getWidget(3005)).setCell(item0, i - 1);
            }
        } else {
            for (byte i = 1; i < 10; ++i) {
                style = new IconRef(5361616, 16);
                
                // A pet slot holds a value matched against getAge of each entry in
                // GameState.eventsA. The first match supplies the card icon, and a slot without a
                // match keeps the default icon.
                if (this.gameState2.skillShortcutMap.get(i) != null) {
                    int petGuid = (Integer) this.gameState2.skillShortcutMap.get(i);
                    
                    for (idx = 0; idx < GameState.eventsA.size(); ++idx) {
                        PetData saed = (PetData) GameState.eventsA.elementAt(idx);
                        if (saed.getAge() == petGuid) {
                            style = saed.buildCard(false);
                            break;
                        }
                    }
                }

                TextItem item0 = new TextItem("", 0);
                item0.setIcon(style);
                ((ListView) this.getWidget(3005)).setCell(item0, i - 1);
            }
        }
    }

    // 询问窗口
    public void showConfirm(String arg2, String arg3, byte arg4, byte arg5) {
        // Joins the two texts into one message and offsets both button codes by id base 3.
        // dispatchCommand then matches them through offsetCode with the same codes.
        StringBuffer v1 = null;
        
        v1 = StringUtil.append(v1, arg2);
        v1 = StringUtil.append(v1, arg3);
        UiManager.getInstance().showChoiceDialog(v1.toString(), "", UiManager.getInstance().getIdBase(3) + arg4, 
                UiManager.getInstance().getIdBase(3) + arg5, false, null, this);
    }
    
    // 邀请组队
    public void showInviteDialog(String[] names) {
        // Fills screen 1 with three names and a fixed line, then opens a choice dialog whose
        // buttons map to codes 7 and 8. names must hold at least three entries, since indexes 0 to
        // 2 are read.
        WidgetScreen v2 = UiManager.getInstance().openWidget(1);
        v2.setWidgetShown(1007, false);
        v2.setWidgetShown(1008, false);
        TextItem item0 = (TextItem) v2.getWidget(1005);
        item0.setText("拒绝");
        ((ListView) v2.getWidget(0x3ef)).clear();
        ((ListView) v2.getWidget(0x3ef)).setFlag(576, true);
        ((ListView) v2.getWidget(0x3f0)).setFlag(0x100, true);
        TextItem item6 = null;

        int v0 = 0;
        int v3 = 3;
        for (; v0 < v3; ++v0) {
            item6 = new TextItem(names[v0], GameText.colorValues[0]);
            ((ListView) v2.getWidget(0x3ef)).setCell(item6, v0);
        }

        item6 = new TextItem("邀请您加入队伍", GameText.colorValues[3]);
        ((ListView) v2.getWidget(0x3f0)).setCell(item6, 0);
        UiManager.getInstance().showChoiceDialog("", "", UiManager.getInstance().getIdBase(3) + 7, 
                UiManager.getInstance().getIdBase(3) + 8, false, null, this);
    }

    // 设置信息栏文字
    public void setInfoText(String text, boolean reset) {
        // Adds a line, or with reset true removes the first one, then anchors the panel 30 pixels
        // above a 320-pixel bottom edge. With a panel height of 60 it lands at y 230.
        if (this.getWidget(3008) == null) {
            return;
        }

        ItemPanel p = (ItemPanel) this.getWidget(3008);
        // The item limit follows pageSize on each call, so a change to pageSize takes effect with
        // the next line.
        if (p.getMaxItems() != pageSize) {
            p.setMaxItems(pageSize);
        }

        if (!reset) {
            p.addItem(text);
            p.scrollBy(GameScene.pageSize);

            // New lines are also shown as a tip on screen 24 while that screen is open.
            PetBattleScreen log = (PetBattleScreen) UiManager.getInstance().getScreen(24);
            if (log != null) {
                log.showTip(text, (byte) 1);
            }
        } else {
            p.removeItem(0);
        }

        p.setPosition(left, 320 - p.getHeight() - 30);
    }

    /**
     * Called from both log-out paths once the three-second pause is over.
     */
    public void exitGame() {
        NetworkManager.logout("退出游戏", false);
        NetworkManager.getInstance().busy = true;
    }

    // 右上角绘制红蓝双方剩余人数
    public void paintTeamStatus(Graphics g) {
        // Builds the counts line with the font's color markup and draws it in a new ItemPanel,
        // right-aligned at y 8, on each frame that paint calls this.
        StringBuffer info = StringUtil.append((StringBuffer) null, "*4[蓝]*0剩余:");
        info = StringUtil.append(info, gameState2.blueCount);
        info = StringUtil.append(info, "人_*2[红]*0剩余:");
        info = StringUtil.append(info, gameState2.redCount);
        info = StringUtil.append(info, "人");
        ItemPanel n = new ItemPanel(150, 100, 1000);
        n.setText2(info.toString());
        n.setSize(Config.font.stringWidth("[蓝]剩余:人数") + 5, n.getHeight());
        n.setPosition(240 - n.width, 8);
        n.setSize(Config.font.stringWidth("[红]剩余:人数") + 5, n.getHeight());
        n.setPosition(240 - n.width, 8);
        n.paint(g);
    }
    
    // 设置主界面的左右软键文字
    public void setTitles(String left, String right)
    {
        // Sets both soft-key labels and clears their highlight. If focus was on a soft key it is
        // dropped, so neither key stays selected.
        this.getWidget(3002).setText(left);
        this.getWidget(3002).setHighlighted(false);
        this.getWidget(3003).setText(right);
        this.getWidget(3003).setHighlighted(false);
        
        if ((this.getFocusId() == 3002) || (this.getFocusId() == 3003)) {
            this.focusWidget = null;
        }
    }
}
