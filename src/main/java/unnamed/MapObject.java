/*
 * Models something placed on the isometric map: a tile position (tileX, tileY), a pixel position,
 * an optional sprite whose animation and transform follow mode and state, a byte-keyed property
 * map and a layer of extra sprites. Movement starts in moveTo, which asks PathFinder for a route.
 * advancePath then walks toward the route's head cell through walkPath, moveTowards,
 * moveInDirection and tryMove, and each accepted step also shifts the camera. The static selected
 * object gets a marker drawn under it. stopAnimation applies any mode queued in nextMode when a
 * move ends.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 场景中可移动的对象基类：
 */
public class MapObject extends GameObject{

    /**
     * Main sprite; it is null when the constructor gets id 0, and the drawing and animation
     * methods check for null and skip it.
     */
    public Display sprite;
    /**
     * 运行状态
     */
    public byte state;
    /**
     * Extra sprites drawn by drawLayer and fetched through the layer getters at the end of the
     * class.
     */
    EffectList spriteLayer = new EffectList();
    /**
     * Facing that picks animations; tryMove sets 0 to 3, and 3 reuses mode 1's animation with
     * transform 2.
     */
    public byte mode;
    /**
     * Mode to switch to at the next stopAnimation; -1 means none, and other negative values become
     * 0.
     */
    public byte nextMode = -1;
    /**
     * 像素坐标X
     */
    public int pixelX;
    /**
     * 像素坐标Y
     */
    public int pixelY;
    /**
     * Passed as the last two drawText arguments in drawLabel; setLabelOffset replaces both.
     */
    public int labelOffsetX = GameText.colorValues[0];
    public int labelOffsetY = 0;
    /**
     * 目标位置tile坐标
     */
    public byte targetCol;
    /**
     * targetCol and targetRow hold the destination given to moveTo's pathfinding branch.
     */
    public byte targetRow;
    /**
     * Route cells (LinkedCell) still to walk; advancePath removes the head on each call.
     */
    public Vector path;
    /**
     * 是否开启移动
     */
    public boolean moving;
    /**
     * Counts calls within an updateWalk burst and returns to 0 when the burst ends.
     */
    public byte stepIndex;
    /**
     * Index into Config.keyCodes set by moveTowards; -1 when already on the target tile.
     */
    public byte direction;

    /**
     * Pixels from the object's anchor to its top, used to lift the label and layer sprites; it
     * stays 50 until a sprite sets it.
     */
    short heightOffset = 50;

    protected PropertyMap properties = new PropertyMap();

    /**
     * Values of state: startAnimation sets 1, stopAnimation sets 0.
     */
    public static byte stateIdle = 0;
    public static byte stateActive = 1;

    /**
     * 选中的MapObject
     */
    public static MapObject selected;
    public static MapObject primary;

    /**
     * Shared marker sprite drawn under whichever object is selected.
     */
    public static Display selectionMarker = Display.create(5470000,false);

    /**
     * Frame id range that refreshEquipment rewrites; frames outside it are left untouched.
     */
    public static short minItemId = 19000;
    public static short maxItemId = 31000;

    /**
     * Multiplied by 6 in getOffsetPixels to choose this object's animation block.
     */
    byte scale;

    public void setScale(byte b) {
        scale = b;
    }

    void updateHeightOffset() {
        if (null != sprite) {
            // Box height minus half a tile: a box height of 60 with tileHeight 32 gives 44.
            heightOffset = (short) (sprite.getBoxHeight() - GameMap.tileHeight / 2);
        }
    }

    /**
     * 获取高度偏移量
     */
    public int getHeightOffset() {
        return heightOffset;
    }

    public static void setSelected(MapObject mapObject) {
        selected = mapObject;
    }

    public int getFlags() {
        return 0;
    }

    public String getName() {
        return "MapObject::getName";
    }

    /**
     * 类型id
     */
    public int getTypeId() {
        return 0;
    }

    public MapObject(int spriteId, boolean loadFrames) {
        columns = 1;
        rows = 1;
        // Ids from 400000 to 499999 are rounded down to a multiple of 10000, so 412345 loads
        // sprite 410000; id 0 loads no sprite.
        if (spriteId / 100000 == 4) {
            sprite = Display.create(spriteId / 10000 * 10000,loadFrames);
            updateHeightOffset();
        }
        else if (spriteId != 0) {
            sprite = Display.create(spriteId,loadFrames);
            updateHeightOffset();
        }
    }

    /**
     * An object without a sprite of its own; its properties arrive later.
     */
    public MapObject() {
        this(0, false);
    }

    /**
     * Stores the caller's map reference, so later changes through either side affect the same map.
     */
    public void setProperties(PropertyMap properties) {
        this.properties = properties;
    }

    public void clearProperties() {
        properties.clear();
    }

    /**
     * 设置整数属性
     */
    public void setIntProperty(byte idx, int number) {
        // Each setter wraps its value in its own holder type under the given byte key.
        properties.putByte(idx, new IntValue(number));
    }

    public void setSlot(byte idx, Object obj) {
        properties.putByte(idx, obj);
    }

    public void setShortProperty(byte idx, short number) {
        properties.putByte(idx, new ShortValue(number));
    }

    public void setByteProperty(byte idx, byte number) {
        properties.putByte(idx, new ByteItem(number));
    }

    public void setStringProperty(byte idx, String string) {
        properties.putByte(idx, new StringValue(string));
    }

    public int getIntProperty(byte idx) {
        Record2 value = (Record2)properties.getByte(idx);
        // A missing key reads as 0, just like a stored zero; hasProperty tells the two apart.
        if (null == value) {
            return 0;
        }
        return value.getCount();
    }

    public Record2 getProperty(byte idx) {
        return (Record2)properties.getByte(idx);
    }

    public boolean hasProperty(byte idx) {
        return properties.containsKey(new Byte(idx));
    }

    public String getStringProperty(byte idx) {
        Record2 value = (Record2)properties.getByte(idx);
        if (null == value) {
            return null;
        }
        return value.toString();
    }

    public int getOffsetPixels() {
        // Start of the animation block: scale 2 gives 12.
        return scale * 6;
    }

    public void startAnimation() {
        if (null == sprite) {
            return;
        }
        // Moving animations sit three after the idle ones: scale 1 and mode 1 give 6 + 3 + 1 = 10.
        int n = 0;
        int n2 = this.getOffsetPixels() + 3;
        int n3 = n2 + this.mode;
        // Mode 3 has no animation of its own; it plays mode 1's (offset + 4) with transform 2.
        if (3 == this.mode) {
            n = 2;
            n3 = n2 + 1;
        }
        this.sprite.setTransform((byte)n);
        this.setSpriteY(n3);
        this.state = 1;
    }

    public void stopAnimation() {
        if (null == this.sprite) {
            return;
        }
        // A pending nextMode is applied before the idle animation is chosen, so a mode queued
        // during a walk takes effect when the walk stops.
        if (this.nextMode != -1) {
            this.mode = this.nextMode;
            this.nextMode = -1;
            if (this.mode < 0) {
                this.mode = 0;
            }
        }
        int n = 0;
        // Idle animation is offset + mode, so scale 1 and mode 2 give 8; mode 3 again uses mode
        // 1's with transform 2.
        int n2 = this.getOffsetPixels() + (int)this.mode;
        if (3 == this.mode) {
            n = 2;
            n2 = this.getOffsetPixels() + 1;
        }
        this.sprite.setTransform((byte)n);
        this.setSpriteY(n2);
        this.state = 0;
    }

    public void setSpriteY(int n) {
        if (sprite != null) {
            // Receives the animation indices computed in startAnimation and stopAnimation.
            sprite.setAnim(n,0);
        }
    }

    public void setMode(int mode) {
        this.mode = (byte)mode;
    }

    public byte getMode() {
        return this.mode;
    }

    public void setTile(int x, int y) {
        // Coordinates are cast to byte, so values above 127 wrap; the pixel position is then
        // recomputed from the tile.
        this.tileX = (byte)x;
        this.tileY = (byte)y;
        this.updatePixelPosition();
    }

    public void updatePixelPosition() {

        LinkedCell cell = GameMap.getInstance().tileToIso(this.tileX, this.tileY);
        // Iso results are cut to short range before being stored.
        this.pixelX = (short)cell.x;
        this.pixelY = (short)cell.y;
    }

    /**
     * 绘制地图选择标记
     */
    public void drawSelection(int x, int y,Graphics g) {
        // Only the static selected object draws the marker, and each draw advances it by 100.
        if(selected != null && selected.equals(this)){
            //绘制目标选择标记
            selectionMarker.draw(x, y, g);
            selectionMarker.update(100);
        }
    }

    public void draw(Graphics g) {
        // Converts map pixels to camera-relative coordinates before drawing.
        this.drawAt(g, GameMap.getInstance().toCameraX(this.pixelX), GameMap.getInstance().toCameraY(this.pixelY));
    }

    /**
     * MapObject对象绘制接口
     */
    public void drawAt(Graphics g, int x, int y) {

        // The marker is drawn first so the sprite covers it.
        drawSelection(x, y, g);
        if(this.sprite != null){
            this.sprite.draw(x, y, g);
        }

    }

    public void setLabelOffset(int dx, int dy) {
        this.labelOffsetX = dx;
        this.labelOffsetY = dy;
    }

    public void drawLabel(Graphics g, int x, int y) {
        String name = this.getName();
        // Centres the name on x and places it one font height above the object's height offset.
        StringUtil.drawText(
                g,
                name,
                x - Config.font.stringWidth(name) / 2,
                y - this.getHeightOffset() - Config.font.getHeight(),
                Config.font,
                this.labelOffsetX,
                this.labelOffsetY);
    }

    public void update(int n) {
        if (this.sprite != null) {
            this.sprite.update(n);
        }
    }

    public boolean isState(int n) {
        if (this.state == n) {
            return true;
        }
        return false;
    }

    /**
     * 尝试移动至指定方向
     * @param mode 方向
     */
    public boolean tryMove(byte mode, boolean toCenter, int xOffset, int yOffset) {

        boolean bl = false;
        // && binds tighter: the mode changes and the walk animation restarts when a centred move
        // faces a new way, or whenever the object is idle.
        if (this.mode != mode && toCenter || this.isState(0)) {
            this.mode = mode;
            this.startAnimation();
        }
        // A negative pixel position is refused before any tile lookup.
        if(this.pixelX < 0 || this.pixelY < 0)
            return false;
        int x = 0, y = 0;
        // With toCenter true the offsets are ignored and the current pixel point itself is mapped
        // to a tile.
        x = GameMap.getInstance().screenToIso(this.pixelX + (toCenter ? 0 : xOffset), this.pixelY + (toCenter ? 0 : yOffset)).x;
        y = GameMap.getInstance().screenToIso(this.pixelX + (toCenter ? 0 : xOffset), this.pixelY + (toCenter ? 0 : yOffset)).y;

        // The tile is taken only if it is on the map, not blocked and at least 1 on both axes; on
        // success only tileX and tileY change, since the caller has already moved the pixels.
        if(GameMap.getInstance().isInBounds(x,y)){
            if(!GameMap.getInstance().isBlocked(x,y)){//判定不为障碍点
                if(x >= 1 && y >= 1){
                    this.tileX = (byte)x;
                    this.tileY = (byte)y;
                    bl = true;
                }
            }
        }
        return bl;
    }

    /**
     *
     * @param type 目标点的方向
     * @param smooth 是否平滑移动
     */
    public boolean moveInDirection(int type, boolean smooth, boolean allowDetour, int xOffset, int yOffset) {
        boolean bl = false;
        // Here each plain key code becomes a combined code, so one press makes a horizontal and a
        // vertical step.
        if (allowDetour && MainCanvas2.remapDirections && kind == 1 && !MainCanvas2.flagC && GameState2.getInstance().pendingAction == null) {
            if (type == Config.keyCodes[5]) {
                type = 10001;
            } else if (type == Config.keyCodes[4]) {
                type = 10002;
                //方向为 上
            }
            else if (type == Config.keyCodes[2]) {
                type = 10000;
            }
            else if (type == Config.keyCodes[3]) {
                type = 10003;
            }
        }
        // Each branch shifts the pixels first (pixelY -= -(yOffset) adds yOffset), tries the move,
        // and on success shifts the camera the other way and returns its result; on failure it
        // undoes the shift.
        if (type == Config.keyCodes[5]) {//下
            pixelY -= - (yOffset);
            if (this.tryMove((byte) 0, allowDetour, 0, yOffset)) {
                bl = GameMap.getInstance().moveCamera(0, (int)(-yOffset), smooth, this.tileX, this.tileY, 0);
            } else {
                pixelY -= yOffset;
                // With detours on, this tries the keyCodes[2] sidestep, and keyCodes[3] only if
                // that fails, each at half yOffset with detours off so the recursion ends; if one
                // worked, the move is retried at half step. With yOffset 6 the sidesteps and the
                // retry all use 3.
                if (!allowDetour || !this.moveInDirection(Config.keyCodes[2], smooth, false, xOffset, (int) (yOffset >> 1))
                        && !this.moveInDirection(Config.keyCodes[3], smooth, false, xOffset, (int) (yOffset >> 1))) {
                } else {
                    bl = this.moveInDirection(Config.keyCodes[5], smooth, false, 0, (int) (yOffset >> 1));
                }
            }
        } else if (type == Config.keyCodes[4]) {//上
            pixelY -= yOffset;
            if (this.tryMove((byte) 2, allowDetour, 0, (int) (-yOffset))) {
                bl = GameMap.getInstance().moveCamera(0, (int) (yOffset), smooth, this.tileX, this.tileY, 2);
            } else {
                pixelY -= - (yOffset);
                if (!allowDetour || !this.moveInDirection(Config.keyCodes[2], smooth, false, xOffset, (int) (-(yOffset >> 1)))
                        && !this.moveInDirection(Config.keyCodes[3], smooth, false, xOffset, (int) (-(yOffset >> 1)))) {
                } else {
                    bl = this.moveInDirection(Config.keyCodes[4], smooth, false, 0, (int) (yOffset >> 1));
                }
            }
        } else if (type == Config.keyCodes[2]) {
            pixelX -= xOffset;
            if (this.tryMove((byte) 3, allowDetour, (int) (-xOffset), 0)) {
                bl = GameMap.getInstance().moveCamera((int) (xOffset), 0, smooth, this.tileX, this.tileY, 3);
            } else {
                pixelX -= - (xOffset);
                // Horizontal moves sidestep through keyCodes[4] and keyCodes[5], then retry with
                // the full xOffset.
                if (!allowDetour || !this.moveInDirection(Config.keyCodes[4], smooth, false, (int) (-xOffset), (int) (yOffset >> 1))
                        && !this.moveInDirection(Config.keyCodes[5], smooth, false, (int) (-xOffset), (int) (yOffset >> 1))) {
                } else {
                    bl = this.moveInDirection(Config.keyCodes[2], smooth, false, xOffset, 0);
                }
            }
        } else if (type == Config.keyCodes[3]) {
            pixelX -= - (xOffset);
            if (this.tryMove((byte) 1, allowDetour, (int) (xOffset), 0)) {
                bl = GameMap.getInstance().moveCamera((int) (-xOffset), 0, smooth, this.tileX, this.tileY, 1);
            } else {
                pixelX -= xOffset;
                if (!allowDetour || !this.moveInDirection(Config.keyCodes[4], smooth, false, (int) (xOffset), (int) (yOffset >> 1))
                        && !this.moveInDirection(Config.keyCodes[5], smooth, false, (int) (xOffset), (int) (yOffset >> 1))) {
                } else {
                    bl = this.moveInDirection(Config.keyCodes[3], smooth, false, xOffset, 0);
                }
            }
        } else if (type == 10000) {
            pixelX -= xOffset;
            if (this.tryMove((byte)3, allowDetour, (int) (-xOffset), 0)) {
                bl = true;
                GameMap.getInstance().moveCamera((int) (xOffset), 0, smooth, this.tileX, this.tileY, 3);
                this.moveInDirection(Config.keyCodes[4], smooth, false, (int) (-xOffset), (int) (yOffset >> 1));
            } else {
                pixelX -= - (xOffset);
                if (!allowDetour || !this.moveInDirection(Config.keyCodes[4], smooth, false, (int) (-xOffset), (int) (yOffset >> 1))
                        && !this.moveInDirection(Config.keyCodes[5], smooth, false, (int) (-xOffset), (int) (yOffset >> 1))) {
                } else {
                    bl = this.moveInDirection(Config.keyCodes[2], smooth, false, xOffset, 0);
                }
            }
        } else if (type == 10001) {
            pixelX -= xOffset;
            if (this.tryMove((byte) 3, allowDetour, (int) (-xOffset), 0)) {
                bl = true;
                GameMap.getInstance().moveCamera((int) (xOffset), 0, smooth, this.tileX, this.tileY, 3);
                this.moveInDirection(Config.keyCodes[5], smooth, false, (int) (-xOffset), (int) (yOffset >> 1));
            } else {
                pixelX -= - (xOffset);
                if (!allowDetour || !this.moveInDirection(Config.keyCodes[4], smooth, false, (int) (-xOffset), (int) (yOffset >> 1))
                        && !this.moveInDirection(Config.keyCodes[5], smooth, false, (int) (-xOffset), (int) (yOffset >> 1))) {
                } else {
                    bl = this.moveInDirection(Config.keyCodes[2], smooth, false, xOffset, 0);
                }
            }
        } else if (type == 10002) {
            pixelX -= - (xOffset);
            if (this.tryMove((byte) 1, allowDetour, (int) (xOffset), 0)) {
                bl = true;
                GameMap.getInstance().moveCamera((int) (-xOffset), 0, smooth, this.tileX, this.tileY, 1);
                this.moveInDirection(Config.keyCodes[4], smooth, false, (int) (xOffset), (int) (yOffset >> 1));
            } else {
                pixelX -= xOffset;
                if (!allowDetour || !this.moveInDirection(Config.keyCodes[4], smooth, false, (int) (xOffset), (int) (yOffset >> 1))
                        && !this.moveInDirection(Config.keyCodes[5], smooth, false, (int) (xOffset), (int) (yOffset >> 1))) {
                } else {
                    bl = this.moveInDirection(Config.keyCodes[3], smooth, false, xOffset, 0);
                }
            }
        } else if (type == 10003) {
            pixelX -= - (xOffset);
            if (this.tryMove((byte) 1, allowDetour, (int) (xOffset), 0)) {
                bl = true;
                GameMap.getInstance().moveCamera((int) (-xOffset), 0, smooth, this.tileX, this.tileY, 1);
                this.moveInDirection(Config.keyCodes[5], smooth, false, (int) (xOffset), (int) (yOffset >> 1));
            } else {
                pixelX -= xOffset;
                if (!allowDetour || !this.moveInDirection(Config.keyCodes[4], smooth, false, (int) (xOffset), (int) (yOffset >> 1))
                        && !this.moveInDirection(Config.keyCodes[5], smooth, false, (int) (xOffset), (int) (yOffset >> 1))) {
                } else {
                    bl = this.moveInDirection(Config.keyCodes[3], smooth, false, xOffset, 0);
                }
            }
        }
        return bl;
    }

    /**
     * 移动至目标坐标
     */
    public boolean moveTowards(int xOffset, int yOffset, int targetX, int targetY, boolean smooth) {
        // -1 means already on the target; every case below sets a value from 2 to 5.
        direction = -1;
        short n = -1;
        // A difference on both axes maps to a single key code and a difference on one axis to a
        // combined code; the same tileX with tileY below the target gives 10001.
        if (this.tileX < targetX && this.tileY < targetY) {
            direction = 5;
            n = Config.keyCodes[direction];
        } else if (this.tileX > targetX && this.tileY > targetY) {
            direction = 4;
            n = Config.keyCodes[direction];
        } else if (this.tileX > targetX && this.tileY < targetY) {
            direction = 2;
            n = Config.keyCodes[direction];
        } else if (this.tileX < targetX && this.tileY > targetY) {
            direction = 3;
            n = Config.keyCodes[direction];
        } else if (this.tileX == targetX && this.tileY < targetY) {
            direction = 2;
            n = 10001;
        } else if (this.tileX > targetX && this.tileY == targetY) {
            direction = 2;
            n = 10000;
        } else if (this.tileX == targetX && this.tileY > targetY) {
            direction = 3;
            n = 10002;
        } else if (this.tileX < targetX && this.tileY == targetY) {
            direction = 3;
            n = 10003;
        }
        if (direction > 0) {
            // allowDetour is true here, so a blocked step tries sidesteps before failing.
            if (!this.moveInDirection(n, smooth, true, xOffset, yOffset)) {
                // A failed move still settles the object: a smooth move snaps to the target only
                // when shouldSnapTile allows and then updates the map's actor, while a non-smooth
                // move jumps there.
                if (smooth) {
                    if (GameState2.shouldSnapTile()) {
                        this.setTile(targetX, targetY);
                    }
                    GameMap.getInstance().updateActor(this);
                } else {
                    this.setTile(targetX, targetY);
                }
                return false;
            }
        } else if (smooth) {
            if (GameState2.shouldSnapTile()) {
                this.setTile(targetX, targetY);
            }
            GameMap.getInstance().updateActor(this);
        } else {
            this.setTile(targetX, targetY);
        }
        return true;
    }

    public void walkPath(Vector path, int targetX, int targetY, boolean bl) {
        if (path != null) {
            int xOffset = 0;
            int yOffset = 4;
            // Pixel budget for one call, spent in steps of at most 4: 6 gives steps of 4 and 2,
            // and type ids 110000 to 119999 get 7, giving 4 and 3.
            int n4 = 6;
            if (this.getTypeId() / 10000 == 11) {
                n4 = 7;
            }
            while (n4 > 0) {
                xOffset = Math.min(yOffset, n4);
                if (!this.moveTowards(xOffset, xOffset, targetX, targetY, bl)) break;
                n4 -= xOffset;
                // On reaching the target the head cell is dropped and the next becomes the target;
                // walking stops when the path empties or a move fails.
                if (targetX == this.tileX && targetY == this.tileY) {
                    path.removeElementAt(0);
                    if (path.isEmpty()) break;
                    LinkedCell cell = (LinkedCell) path.elementAt(0);
                    targetX = cell.x;
                    targetY = cell.y;
                }
            }
        } else {
            int xOffset = 0;
            int yOffset = 4;
            int n4 = 6;
            if (this.getTypeId() / 10000 == 11) {
                n4 = 7;
            }
            while (n4 > 0) {
                xOffset = Math.min(yOffset, n4);
                if (!this.moveTowards(xOffset, xOffset, targetX, targetY, bl)) break;
                n4 -= xOffset;
            }
        }
    }

    public void updateWalk(boolean bl) {
        if (this.moving) {
            int n = 0;
            // Steps per burst depend on direction: 2 for 4 and 5, 4 for 2 and 3, and 0 otherwise.
            // Since stepIndex is incremented before the test, a burst of 4 moves on three calls
            // and ends on the fourth, and other directions end at once.
            switch (this.direction) {
                case 4:
                case 5: {
                    n = 2;
                    break;
                }
                case 2:
                case 3: {
                    n = 4;
                }
            }
            int n3 = 6;
            if (this.getTypeId() / 10000 == 11) {
                n3 = 7;
            }
            if (++this.stepIndex < n) {
                this.moveInDirection(Config.keyCodes[this.direction], bl, true, n3, n3);
            } else {
                this.stepIndex = 0;
                this.moving = false;
            }
        }
    }

    /**
     * 移动至指定位置
     */
    public void moveTo(byte x, byte y, byte nextMode) {
        if(this.tileX == x && this.tileY == y)
            return;
        // Pathfinding is used only when the scene is ready and either kind is 8 or displayMode has
        // its 2 bit clear and is not 4 unless showNames is set; otherwise the object jumps.
        if (GameScene.isReady && (this.kind == 8 || (GameScene.displayMode & 2) == 0 && (GameScene.displayMode != 4 || GameScene.showNames))) {
        //获取移动的路径
            this.targetCol = x;
            this.targetRow = y;
            this.path = PathFinder.findPath(this.tileX, this.tileY, this.targetCol, this.targetRow);
            if (this.path != null && this.path.size() > 0) {
                // Drops the route's first cell before walking.
                this.path.removeElementAt(0);
                // Kind 1 objects other than the MainCanvas2 instance are queued in fxQueueA while
                // they walk; advancePath removes them at the end.
                if (this.kind == 1 && this != MainCanvas2.getInstance()) {
                    GameState.fxQueueA.addElement(this);
                }
                // nextMode is stored only when a route was found; stopAnimation applies it when
                // the walk ends.
                this.nextMode = nextMode;
            }
        } else {
        //直接移动
        this.setTile((int)x, (int)y);
        this.nextMode = nextMode;
        // Runs after nextMode is set so the jump applies the new mode at once.
        this.stopAnimation();
            MainCanvas.startMusic = true;
            this.path = null;
        }
    }

    public void advancePath() {
        if (this.path != null && this.path.size() > 0) {
            LinkedCell cell = (LinkedCell) this.path.elementAt(0);
            // Walks toward the head cell only if not already on it; the head is removed either
            // way, so each call uses up one cell whether or not it was reached.
            if (this.tileX != cell.x || this.tileY != cell.y) {
                this.moving = true;
                this.walkPath(null, (int) cell.x, (int) cell.y, false);
            }
            this.path.removeElementAt(0);
        } else if (this.path != null) {
            if (this.kind == 1 && this != MainCanvas2.getInstance()) {
                this.stopAnimation();
                GameState.fxQueueA.removeElement(this);
            } else {
                this.state = 0;
            }
            MainCanvas.startMusic = true;
        }
    }

    public Display createSprite() {
        // Builds a fresh sprite from getTypeId without storing it; resetSprite stores one and
        // refreshes the height offset.
        return Display.create(this.getTypeId(),true);
    }

    public void clearSprite() {
        sprite = null;
    }

    public void resetSprite() {
        sprite = Display.create(this.getTypeId(),true);
        updateHeightOffset();
    }

    public Display getSprite() {
        return this.sprite;
    }

    public void refreshEquipment(int typeId) {
        if (null == sprite) {
            return;
        }
        // In-range frames in the same thousand as typeId get typeId as their parameter and the
        // rest get 0: with typeId 21003, frame 21500 gets 21003 and frame 22010 gets 0.
        int count = sprite.getFrameCount();
        for (int i = 0; i < count; i++) {
            int itemId = sprite.getFrameId(i);
            if (itemId < minItemId) {
                continue;
            }
            if (itemId > maxItemId) {
                continue;
            }
            if (itemId / 1000 == typeId / 1000) {
                sprite.setParam(i, typeId);
            }
            else {
                sprite.setParam(i, 0);
            }
        }
    }

    public boolean isBlocked(int mask) {
        // Returns false in this class, so hasEnabledFlag is a plain mask test and hasDisabledFlag
        // returns false unless a subclass overrides this method.
        return false;
    }

    public boolean hasEnabledFlag(int flags, int mask) {
        if (isBlocked(mask)) {
            return false;
        }
        return (flags & mask) != 0;
    }

    public boolean hasDisabledFlag(int flags, int mask) {
        if (!isBlocked(mask)) {
            return false;
        }
        return (flags & mask) == 0;
    }

    public Display findSprite(int n, int n2, boolean bl2) {
        Display display = this.getSpriteInLayer(n,n2, bl2);
        if (null != display) {
            // Lifts the found sprite by the height offset so it sits at the object's top.
            display.setOffsetY(-getHeightOffset());
        }
        return display;
    }

    public Display getSpriteInLayer(int n, int n2, boolean bl) {
        return this.spriteLayer.addEffect(n,n2,bl);
    }

    public Display getLayerSprite(int id, int revisionId) {
        return this.spriteLayer.addEffect(id,revisionId, false);
    }

    public Display getLayerSpriteAt(int index) {
        // Passes index as the id, with 0 as the second argument.
        return this.spriteLayer.addEffect(index,0, false);
    }

    public void removeFromLayer(int index) {
        this.spriteLayer.removeEffect(index);
    }

    public void drawLayer(Graphics graphics, int cameraX, int cameraY) {
        this.spriteLayer.drawEffects(graphics, cameraX, cameraY);
    }

}
