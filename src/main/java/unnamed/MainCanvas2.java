package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Player-side actor that keeps one static instance, replaced by whichever constructor ran last.
 */
public class MainCanvas2
        extends Format {
  private static MainCanvas2 instance;
/**
 * Lets the walking option take effect: while this is set and flagC (diagonal walking) is clear, the
 * four direction keys become the compound moves of MapObject.moveInDirection.
 */
public static boolean remapDirections = true;
/**
 * While set, the moves the player commits are not reported to the server (message 1005).
 */
public static volatile boolean moveBlocked = false;
public static boolean flagC = false;
public static volatile boolean flagD = false;
public static volatile boolean flagE = false;
public static boolean flagF = false;
public static volatile boolean flagG = false;
public CountdownTimer  hud = new CountdownTimer();
/**
 * Set when a map tap sends its use request (GameMap.onTap); GameState2.busy reads it.
 */
private boolean busy = false;
  public MainCanvas2(int level, int id, byte job, int experience, int width, int height)
          {
    super(level, id, job, experience, width, height);

    	labelOffsetX = GameText.colorValues[6];
    	this.labelOffsetY = 0;

    	nameColor = GameText.colorValues[3];
    	this.tagColor = 0;

    	refreshBadge();

    // getInstance returns null until the first construction.
    instance = this;
  }
public static MainCanvas2 getInstance() {
    return instance;
  }

  /**
   * Returns false when the current tile equals the last committed one (targetCol, targetRow); only
   * when freeze is set is the current position copied into it.
   */
  public boolean commitMove(boolean freeze){
    boolean isSameTile = this.tileX == this.targetCol && this.tileY == this.targetRow;
    if (isSameTile) {
      return false;
    }
    if (freeze) {
      this.targetCol = this.tileX;
      this.targetRow = this.tileY;
    }

    return true;
  }

  public int getTileIndex() {
    return getIntProperty((byte) 11);
  }

  @Override
  public void moveBy(int dx, int dy, int flags, int stepX, int stepY) {
    // A successful route overrides the raw delta with the pending step; both are narrowed to byte.
    boolean tryRoute = tryRoute(dx, dy, flags, stepX, stepY);
    if(tryRoute){
      lastX = (byte) pendingX;
      lastY = (byte) pendingY;
    }else {
      lastX = (byte) dx;
      lastY = (byte) dy;
    }


    GameMap m = GameMap.getInstance();
    // The step and the map update are skipped while the scene object (an NPC by id) is on screen.
    boolean check = m.isSpriteVisible(GameState.findSlotById(GameState2.getInstance().getSceneId()), m.tileWidth, m.tileHeight);
    if(!check) {
      setTile(lastX, lastY);
      GameMap.getInstance().updateActor(this);
    }
  }

public void setLevel(int i) {
		hud.setDuration(i);
	}

public void setBusy(boolean busy) {
	this.busy = busy;
}

public boolean isBusy() {
	return this.busy;
}

public void resetView() {
	hud.reset();
}

/**
 * Drops the pet that followed the player and attaches the one now marked as following.
 */
public void refresh() {
	release();
	GameState.placeActiveUnit();
}

/**
 * The player's guild rank as its title (Format.getTitleAt); rank 0, no guild, gives "".
 */
public String getRankText() {
	int rank = getRank();
	if (rank < 1) {
		return "";
	}
	return getTitleAt(rank);
}

public void draw(Graphics g){
      super.draw(g);
    }

/**
 * Flag 8 vetoes every move before the superclass is consulted.
 */
public boolean tryMove(byte slot, boolean autoWalk, int x, int y){
  if(isBlocked(8))
    return false;
  else
    return super.tryMove(slot, autoWalk, x, y);
}

}
