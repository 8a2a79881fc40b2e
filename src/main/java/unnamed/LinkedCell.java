/*
 * Holds an x, y position with an offset and a link to a next cell, so cells can form a singly
 * linked chain.
 */
package unnamed;

public class LinkedCell {

    public int x;
    public int y;
    public int offsetX;
    public int offsetY;
    /**
     * Sum of both offsets, recomputed by each setter.
     */
    public int totalOffset;
    public LinkedCell next;

    public LinkedCell(int x, int y) {
        this.x = x;
        this.y = y;
        next = null;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        totalOffset = offsetX + offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        totalOffset = offsetX + offsetY;
    }

    /**
     * Compares identity, not coordinates.
     */
    public boolean isSame(LinkedCell o) {
        return (this == o);
    }
}
