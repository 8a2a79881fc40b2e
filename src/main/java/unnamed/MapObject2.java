/*
 * Map decoration built from parts read out of a byte stream, placed on an isometric tile grid, and
 * drawn either as one animated sprite or as a set of tile cells. readFrom fills the flags, the
 * parts and a bounding box. copyFrom clones these into another instance and mirrors the box.
 * drawAt projects the tile position to the screen and hands off to drawWithFlags. When bit 0x01 of
 * flags is set, the parts name other sprite definitions and the shared animFrame, stepped by
 * advanceAnimation, picks one of them; otherwise each part is a tile cell drawn at its own offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MapObject2 extends GameObject {

	// Masks for the single bits of a byte
	public static short[] PIXEL_MASKS = new short[] { 1, 2, 4, 8, 16, 32, 64,
			128 };
	byte flags; // IS_BLOCKING 0x01, IS_PASSABLE 0x04
	short width;
	short height;
	boolean hasFlipped;
	private Attributes[] parts;
	public static byte animFrame;

	public boolean isBlocking() {
		return (flags & 0x01) != 0;
	}

	public boolean isPassable() {
		return (flags & 0x04) != 0;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Attributes[] getParts() {
		return parts;
	}

	public MapObject2() {
		tileSize = 32;
		columns = 1;
		rows = 1;
	}

	public void copyFrom(MapObject2 gameObject, int renderMode) {
		columns = gameObject.columns;
		rows = gameObject.rows;
		// The parts array is shared with the source object, not copied, so both objects draw the
		// same parts.
		parts = gameObject.getParts();
		flags = gameObject.flags;
		layer = gameObject.layer;
		width = gameObject.width;
		height = gameObject.height;

		if (gameObject.hasBounds) {
			hasBounds = true;
			if (bounds == null) {
				bounds = new int[4];
			}

			for (int i = 0; i < 4; i++) {
				bounds[i] = gameObject.bounds[i];
			}

			// Mirror the horizontal bounds
			if (renderMode == FrameRecord.defaultMode) {
				int oldLeft = bounds[0];
				bounds[0] = -bounds[2];
				bounds[2] = -oldLeft;
			}
		}

	}

	public void draw(Graphics g) {
		drawAt(g, 0, 0);
	}

	/**
	 * Decorations have no frame of their own: they all follow the shared animFrame, which the map
	 * advances once per paint, so a single decoration has nothing to step here.
	 */
	public void update(int time) {
	}

	public void drawAt(Graphics g, int offsetX, int offsetY) {
		// Isometric projection: each step in tileX moves half a tile right and down, and each step
		// in tileY moves half a tile left and down. The +2 lowers the anchor by two half-tiles
		// before the map origin and scroll are applied.
		int screenX = (GameMap.tileWidth >> 1) * (tileX - tileY) + GameMap.originX
				- (GameMap.getInstance().scrollX) + offsetX;
		int screenY = (GameMap.tileHeight >> 1) * (tileX + tileY + 2) + GameMap.originY
				- (GameMap.getInstance().scrollY) + offsetY;
		boolean flag = true;
		// The walk mask packs one bit per tile, row by row with mapWidth2 tiles per row: the byte
		// is index / 8 and the bit is index % 8. The tile's bit is passed on as draw flags 1 or 0.
		if ((GameMap.getInstance().walkMask[(tileX + (GameMap.getInstance().mapWidth2)
				* tileY) / 8] & MapObject2.PIXEL_MASKS[(tileX + (GameMap.getInstance())
				.mapWidth2 * tileY) % 8]) != 0)
			flag = true;
		else
			flag = false;
		
		drawWithFlags(g, screenX, screenY, flag ? 1 : 0);
	}

	public static void advanceAnimation() {
		// Wraps after 126, so animFrame runs from 0 to 126 and never overflows the byte.
		if (animFrame >= 126) {
			animFrame = 0;
		} else {
			animFrame++;
		}
	}

	public final int readFrom(byte[] data, int offset) {
		int curr = offset;
		try {
			flags = data[curr++];
			layer = data[curr++];
			columns = data[curr++];
			rows = data[curr++];
			byte partsCount = data[curr++];
			parts = new Attributes[partsCount];
			// The extremes start at the ends of the signed byte range (127 and -127), so the first
			// part's offsets replace them.
			int minX = 127;
			int maxX = 0xffffff81;
			int minY = 127;
			int maxY = 0xffffff81;

			for (int partIndex = 0; partIndex < partsCount; partIndex++) {
				short tileId = StringUtil.readShort(data, curr);
				curr += 2;
				byte shake = 0;
				byte priority = 0;
				byte flags = 0;
				// Bit 0x01 decides the part layout, so flags must be read before the parts.
				// Without the bit, each part has three more bytes, and shake and priority act as
				// the x and y offsets of a tile cell. With the bit set, the part is only the id of
				// another sprite definition.
				if (!isBlocking()) {
					shake = data[curr++];
					priority = data[curr++];
					flags = data[curr++];
					FrameRecord cell = GameMap.getInstance()
							.getTileDef(tileId);
					minX = Math.min(minX, shake);
					maxX = Math.max(maxX, shake + cell.getWidth());
					minY = Math.min(minY, priority);
					maxY = Math.max(maxY, priority + cell.getHeight());
				} else {
					MapObject2 obj = GameMap.getInstance().getSpriteDef(tileId);
					width = (short) Math.max(obj.getWidth(), width);
					height = (short) Math.max(obj.getHeight(), height);
				}
				Attributes part = new Attributes(tileId, shake, priority, flags);
				parts[partIndex] = part;
			}

			if (!isBlocking()) {
				// Example: parts at x offsets 0 and 10 with cell widths 16 and 20 give minX 0,
				// maxX 30 and width 30.
				width = (short) (maxX - minX);
				height = (short) (maxY - minY);
			}

			hasBounds = true;
			bounds = new int[4];
			if (!isBlocking()) {
				bounds[0] = minX;
				bounds[1] = minY;
				bounds[2] = maxX;
				bounds[3] = maxY;
			} else {
				// Sprite objects get a box centred on the anchor that spans twice their largest
				// width and height.
				bounds[0] = -width;
				bounds[1] = -height;
				bounds[2] = -bounds[0];
				bounds[3] = -bounds[1];
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return curr;
	}

	public void drawWithFlags(Graphics g, int x, int y, int flags) {
		if (isBlocking()) {

			// Each paint shows one part, chosen by animFrame modulo the part count, so all such
			// objects on the map animate in step.
			if (parts.length == 0) {
				return;
			}
			int partCount = Math.max(1, parts.length);
			int index = animFrame % partCount;

			short tileId = parts[index].getSize();

			MapObject2 object = GameMap.getInstance().getSpriteDef(tileId);
			if (object != null) {

				object.drawWithFlags(g, x, y, flags);
			}

		} else {

			for (int index = 0; index < parts.length; index++) {
				Attributes part = parts[index];
				int offsetX = part.getColor();
				byte offsetY = part.getKind();
				FrameRecord cell = GameMap.getInstance().getTileDef(
						part.getSize());
				if (null != cell) {

					Sprite tileset = ImageLoader.getImage(cell
							.getId());
					if (null != tileset) {

						if ((flags & FrameRecord.defaultMode) != 0) {
							// Reflects the cell about the anchor: offset 4 with width 20 becomes
							// -24, so the cell spans -24..-4 instead of 4..24.
							offsetX = -offsetX - cell.getWidth();
							hasFlipped = true;
						}

						// XOR combines the object's flags with the part's own flags, so a part
						// stored flipped comes out unflipped when the whole object is mirrored.
						cell.drawFrame(g, tileset, x + offsetX, y + offsetY,
								flags ^ part.getFlags());
					}
				}
			}
		}
	}
}
