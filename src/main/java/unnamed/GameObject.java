package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything the map draws in its sorted draw list: the movable actors (MapObject) and the
 * map decorations (MapObject2).
 */
public abstract class GameObject {

    /**
     * Tile coordinates on the map grid.
     */
    public byte tileX;
    /**
     * Tile coordinates are bytes, so only -128 to 127 fit.
     */
    public byte tileY;

    /**
     * Pixel rectangle left, top, right, bottom around the tile position; used for the visibility
     * test only while hasBounds is set.
     */
    public int[] bounds;
    /**
     * While this is false, bounds plays no part in the visibility test.
     */
    public boolean hasBounds;

    /**
     * Row-major cell index that orders the draw list.
     */
    public short sortKey;

    /**
     * Drawing layer; layer 32 stays visible when the map hides the rest.
     */
    public byte layer;

    public int tileSize;
    /**
     * Columns and rows are bytes, so each is at most 127.
     */
    public byte columns;
    public byte rows;

    /**
     * Object kind: 1 for a character, other values for battle units and the rest.
     */
    public byte kind;

    public abstract void draw(Graphics g);

    public abstract void update(int time);
}
