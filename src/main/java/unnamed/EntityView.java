/*
 * Exposes a map object's properties under fixed byte keys. It draws the object at its camera
 * position in three passes: the body, then the label, then the layer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class EntityView extends MapObject {
    /**
     * True only if every bit of index is set in property 6. With 6 (binary 110), index 2 passes
     * and index 3 fails.
     */
    public boolean isBlocked(int index) {
        return (getIntProperty((byte) 6) & index) == index;
    }


    public int getTypeId() {
        return getIntProperty((byte) 3);
    }

    public int getFlags() {
        return getIntProperty((byte) 0);
    }

    public String getName() {
        return getStringProperty((byte) 4);
    }

    public void draw(Graphics graphics) {
        final int cameraX = GameMap.getInstance().toCameraX(this.pixelX);
        final int cameraY = GameMap.getInstance().toCameraY(this.pixelY);

        drawAt(graphics, cameraX, cameraY);

        drawLabel(graphics, cameraX, cameraY);

        drawLayer(graphics, cameraX, cameraY);

    }
}
