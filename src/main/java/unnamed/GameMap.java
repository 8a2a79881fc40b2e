/*
 * Loads one level's map grid, definition records and image from resources, then builds and draws a
 * single isometric tile map. loadLevel runs the three loaders into static buffers, discards the
 * old instance and feeds the buffers through setup, appendRawData, setTileTypes and the tile and
 * mask appenders, raising load progress from 1 to 100. drawTile paints a whole region or a newly
 * exposed strip through drawTiles, which draws passable tiles at once and gathers the rest as
 * pooled sprite copies. refreshVisible merges those copies with game objects into a drawList
 * ordered by tile key, and paint draws that list over the tiles. The class also handles marker
 * taps, picks a selected object near the player and cycles a selection through on-screen objects.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameMap extends TiledScrollBuffer {
	// bit flags queried through hasFlag; bit 1 is set once the camera was centered
	public static byte stateFlags;
	/**
	 * Value of the marker hit by the last findHitAt, or 0 when no marker was within one tile.
	 */
	public byte tap;
	// index of a marker close to the last tap, -1 if none
	public byte nearMarker = -1;
	/**
	 * Map size in tiles; each row of tileIndices, blockMask and walkMask holds mapWidth2 cells.
	 */
	public byte mapWidth2;
	public byte mapHeight2;
	public static byte tileWidth = 20;
	public static byte tileHeight = 10;
	/**
	 * World pixel position of tile (0,0); setup sets originX from the map height so the left
	 * corner of the diamond stays on the positive side.
	 */
	public static int originX;
	public static int originY;
	/**
	 * Tile the camera is centered on; distanceSq measures from here.
	 */
	public byte tileX;
	public byte tileY;
	/**
	 * One byte per cell in row-major order (index y * mapWidth2 + x); -1 marks an empty cell,
	 * other values index tileTypes.
	 */
	public byte[] tileIndices;
	/**
	 * Maps a tile index from tileIndices to an index into spriteDefs.
	 */
	short[] tileTypes;
	/**
	 * One bit per cell, 8 cells per byte, read with MapObject2.PIXEL_MASKS; isBlocked tests it.
	 */
	public byte[] blockMask;
	/**
	 * One bit per cell laid out like blockMask; a set bit makes drawTiles draw that tile with
	 * FrameRecord.defaultMode.
	 */
	public byte[] walkMask;
	/**
	 * Copies of non-passable tile sprites now on screen, kept in addSorted order; off-screen
	 * copies move to spritePool for reuse.
	 */
	public Vector visibleSprites;
	public Vector drawList;
	public Vector spritePool;
	public int scrollX;
	public int scrollY;
	static private int stageId;
	static private int stageNumber;
	static private String stageName;
	public Vector markers;
	FrameRecord[] tileDefs;
	MapObject2[] spriteDefs;
	/**
	 * Per-level loader buffers; loadLevel's finally block clears every one except tableData once
	 * the level is built.
	 */
	static private byte[] tableData;
	static private byte[] indexData;
	static private byte[] mapData;
	static private byte[] blockData;
	static private byte[] flagData;
	static private byte[] textData;
	static private byte[] imageData;
	public byte[] decodedData;
	public byte[] rawData;
	static private GameMap instance;
	/**
	 * Next write position shared by appendFirstChunk and appendSecondChunk, so a run of one kind
	 * of chunk has to finish before the other starts.
	 */
	int writeOffset;
	byte[] firstChunk;
	byte[] secondChunk;
	byte[] thirdChunk;
	/**
	 * Objects inside the camera window, sorted by distance; rebuilt by cycleNearby when
	 * nearbyDirty is set by refreshVisible.
	 */
	Vector nearbyObjects;
	boolean nearbyDirty;

	/**
	 * Reads the whole named resource into memory and wraps it in a DataReader; returns null if the
	 * resource is missing or reading throws.
	 */
	public static DataReader getData(String fn) {
		try {
			InputStream in = StringUtil.openResource(fn);
			if (in == null)
				return null;

			byte[] content = StringUtil.readAll(in);
			in.close();
			return new DataReader(content);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The .map.o layout is a type count, two bytes per tile type, a 5-byte header (mode, width,
	 * height or variant, tile width, tile height), one byte per cell, then the block and flag
	 * bitmaps.
	 */
	public static boolean loadMapData(int level) {
		DataReader dis = null;
		int mapWidth = 0, mapHeight = 0;
		try {
			dis = getData(GameText.separators[4] + level + ".map.o");
			if (dis == null)
				return false;

			byte tileTypeCount = dis.readByte();
			if (tileTypeCount <= 0)
				return false;

			indexData = new byte[2 * tileTypeCount];
			dis.read(indexData);

			tableData = new byte[5];
			dis.read(tableData);
			// Mode 1 is a width by height grid and mode 2 is square; any other mode leaves both
			// sizes at 0, so the cell array is empty.
			if (tableData[0] == 1 || tableData[0] == 2) {
				mapWidth = tableData[1];
				mapHeight = (tableData[0] == 2) ? tableData[1] : tableData[2];
			}

			mapData = new byte[mapWidth * mapHeight];
			dis.read(mapData);

			// Bytes needed for one bit per cell, rounded up: a 10 by 10 map has 100 cells, (100 +
			// 7) / 8 = 13 bytes.
			int heightSq = ((mapWidth * mapHeight + 8) - 1) / 8;
			blockData = new byte[heightSq];
			dis.read(blockData);
			flagData = new byte[heightSq];
			dis.read(flagData);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ex) {
				}
			}
		}
		return true;
	}

	/**
	 * Reads the rest of the reference resource into textData; it later becomes rawData for
	 * parseDefinitions.
	 */
	public static boolean loadRefData(int level) {
		DataReader dis = null;
		try {
			dis = getData(GameText.separators[4] + level + ".map.ref");
			if (dis == null)
				return false;

			textData = new byte[dis.available()];
			dis.read(textData);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ex) {
				}
			}
		}
		return true;
	}

	public static boolean loadImageData(int level) {
		DataReader dis = null;
		try {
			dis = getData(GameText.separators[5] + level + ".png");
			if (dis == null)
				return false;

			imageData = new byte[dis.available()];
			dis.read(imageData);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ex) {
				}
			}
		}
		return true;
	}

	/**
	 * The loaders' return values are not checked here; a buffer left null makes a later step
	 * throw, and the catch then returns false.
	 */
	public static boolean loadLevel(int level) {
		try {
			loadMapData(level);
			loadRefData(level);
			loadImageData(level);

			byte mapType = tableData[0];
			byte mapWidth = tableData[1];
			byte mapHeight;
			byte variant;

			MainCanvas.getInstance().setProgress(1);
			// Square maps (mode 2) reuse the width as height and keep the third header byte as the
			// variant; rectangular maps have variant 0.
			if (2 == mapType) {
				mapHeight = mapWidth;
				variant = tableData[2];
			} else {
				mapHeight = tableData[2];
				variant = 0;
			}

			MainCanvas.getInstance().setProgress(4);
			byte tileW = tableData[3];
			byte tileH = tableData[4];

			MainCanvas.getInstance().setProgress(6);

			UiManager.enabled = false;
			GameState.resetGameState();
			MainCanvas.getInstance().setProgress(7);
			// Clears the singleton so every getInstance call below works on a freshly constructed
			// map.
			reset();
			MainCanvas.getInstance().setProgress(8);
			getInstance().setup(mapWidth, mapHeight, tileW, tileH, variant);
			MainCanvas.getInstance().setProgress(10);
			// rawData has to be in place before setTileTypes, because setTileTypes ends by calling
			// parseDefinitions, which reads it.
			getInstance().appendRawData((short) textData.length, (short) 0, textData);
			getInstance().setTileTypes(indexData);
			getInstance().appendTileIndices((short) mapData.length, (short) 0, mapData);
			getInstance().appendBlockBits((short) blockData.length, (short) 0, blockData);
			getInstance().appendFlagBits((short) flagData.length, (short) 0, flagData);
			GameState.frame = ImageLoader.readImage(new DataInputStream(new ByteArrayInputStream(imageData)));
			// Resets PathFinder.cachedVersion to -1 now that a new grid is loaded.
			PathFinder.cachedVersion = -1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			indexData = null;
			mapData = null;
			blockData = null;
			flagData = null;
			textData = null;
			imageData = null;
		}
		return true;
	}

	public FrameRecord getTileDef(short index) {
		if (null == tileDefs)
			return null;

		if (index >= 0 && index < tileDefs.length)
			return tileDefs[index];
		return null;
	}

	public MapObject2 getSpriteDef(int index) {
		if (null == spriteDefs)
			return null;

		if (index >= 0 && index < spriteDefs.length)
			return spriteDefs[index];
		return null;
	}

	/**
	 * rawData starts with two shorts, the sprite count and then the tile count, followed by all
	 * tile records and then all sprite records; each readFrom returns the offset after its record.
	 */
	public void parseDefinitions() {
		try {
			int pos = 0;
			short sprite2Length = StringUtil.readShort(rawData, pos);
			pos += 2;
			short tileObjectLength = StringUtil.readShort(rawData, pos);
			pos += 2;

			if (null == spriteDefs) {
				spriteDefs = new MapObject2[sprite2Length];
			}

			// Keeps the divisor at least 1 for the progress formula, which maps the read position
			// onto 10..60: halfway through the data gives 10 + 50/2 = 35.
			int totalLength = Math.max(rawData.length, 1);
			if (null == tileDefs) {
				tileDefs = new FrameRecord[tileObjectLength];

				for (int i = 0; i < tileObjectLength; ++i) {
					FrameRecord tile = new FrameRecord();
					pos = tile.readFrom(rawData, pos);
					tileDefs[i] = tile;
					MainCanvas.getInstance().setProgress(10 + (pos * 50) / totalLength);
				}
			}

			for (int i = 0; i < sprite2Length; ++i) {
				MapObject2 sprite2 = new MapObject2();
				pos = sprite2.readFrom(rawData, pos);
				spriteDefs[i] = sprite2;
				MainCanvas.getInstance().setProgress(10 + (pos * 50) / totalLength);
			}
			// Drops the raw bytes once parsed; a later call needs appendRawData to supply them
			// again.
			rawData = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Allocates the buffer only on the first call, using totalLength; later calls copy further
	 * pieces into it at their offset.
	 */
	public void appendRawData(short totalLength, short offset, byte[] src) {
		if (rawData == null) {
			rawData = new byte[totalLength];
		}
		System.arraycopy(src, 0, rawData, offset, src.length);
	}

	public static GameMap getInstance() {
		if (instance == null) {
			instance = new GameMap();
		}
		return instance;
	}

	public GameMap() {
		super(240, 320, 0, 0);
		this.nearbyObjects = new Vector();
		this.drawList = new Vector(5);
		this.visibleSprites = new Vector(5);
		this.spritePool = new Vector(5);
		if (this.markers == null) {
			this.markers = new Vector(5);
		}
	}

	/**
	 * Example with 20 by 10 tiles on a 30 by 30 map: originX = 30 * 20 / 2 + 240 = 540, scroll
	 * width = 480 + 60 * 10 = 1080, scroll height = 640 + 60 * 5 = 940.
	 */
	public void setup(byte mapWidth2, byte mapHeight2, byte tileWidth, byte tileHeight, byte variant) {
		this.mapWidth2 = mapWidth2;
		this.mapHeight2 = mapHeight2;
		GameMap.tileWidth = tileWidth;
		GameMap.tileHeight = tileHeight;
		originX = this.mapHeight2 * GameMap.tileWidth / 2 + 240;
		originY = 320;
		super.mapWidth = 480 + (this.mapWidth2 + this.mapHeight2) * (GameMap.tileWidth >> 1);
		super.mapHeight = 640 + (this.mapWidth2 + this.mapHeight2) * (GameMap.tileHeight >> 1);
	}

	/**
	 * Tile under the middle of the 240 by 320 view.
	 */
	public LinkedCell getCenterTile() {
		return screenToIso(scrollX + 120, scrollY + 160);
	}

	public void drawTiles(Graphics graphics, int viewportXOffset, int viewportYOffset, int viewportAbsX, int viewportAbsY,
			int viewportWidth, int viewportHeight) {
		int tileHalfWidth = tileWidth >> 1;
		int screenOriginX = originX - scrollX + viewportXOffset;
		int tileHalfHeight = tileHeight >> 1;
		int screenOriginY = originY - scrollY + tileHeight + viewportYOffset;
		LinkedCell centerTile = getCenterTile();
		// Limits the loops to 24 columns and 26 rows either side of the center tile, clamped to
		// the map, so large maps are not fully scanned each draw.
		int rangeStartX = (centerTile.x - 24 < 0) ? 0 : (centerTile.x - 24);
		int rangeEndX = (centerTile.x + 24 > (int) mapWidth2) ? (int) mapWidth2 : (centerTile.x + 24);
		int rangeStartY = (centerTile.y - 26 < 0) ? 0 : (centerTile.y - 26);
		int rangeEndY = (centerTile.y + 26 > (int) mapHeight2) ? (int) mapHeight2 : (centerTile.y + 26);
		int viewportTop = viewportAbsY;
		int viewportBottom = viewportAbsY + viewportHeight;
		int viewportLeft = viewportAbsX;
		int viewportRight = viewportAbsX + viewportWidth;
		for (int tileX = rangeStartX; tileX < rangeEndX; ++tileX) {
			for (int tileY = rangeStartY; tileY < rangeEndY; ++tileY) {
				byte tileIndex = this.tileIndices[tileY * mapWidth2 + tileX];

				if (-1 == tileIndex)
					continue;

				// tileTypes turns the cell's tile index into the sprite definition to draw.
				MapObject2 spriteDef = this.spriteDefs[this.tileTypes[tileIndex]];
				int spriteHeight = spriteDef.getHeight();
				int spriteWidth = spriteDef.getWidth();
				int spriteScreenX = tileHalfWidth * (tileX - tileY) + screenOriginX;
				int spriteScreenY = tileHalfHeight * (tileX + tileY) + screenOriginY;
				// Tests the sprite position against the viewport grown by the sprite's size on
				// every side, so partly visible sprites still draw.
				if (spriteScreenX > viewportLeft - spriteWidth && spriteScreenX < viewportRight + spriteWidth && spriteScreenY > viewportTop - spriteHeight
						&& spriteScreenY < viewportBottom + spriteHeight) {
					try {
						byte spriteFlags = 0;
						// Bit number is x + mapWidth2 * y; with mapWidth2 = 30, tile (5,2) is bit
						// 65, byte 8, mask PIXEL_MASKS[1].
						if ((this.walkMask[(tileX + mapWidth2 * tileY) / 8] & MapObject2.PIXEL_MASKS[(tileX + mapWidth2 * tileY) % 8]) != 0) {
							spriteFlags = FrameRecord.defaultMode;
						}
						// Passable tiles are painted straight into the buffer; the rest become
						// sprite copies drawn with the objects so depth order holds.
						if (spriteDef.isPassable()) {
							spriteDef.drawWithFlags(graphics, spriteScreenX, spriteScreenY, spriteFlags);
						} else {
							boolean addToDrawList = true;
							// Skips tiles that already have a copy in visibleSprites, so repeated
							// strip draws add no duplicates.
							for (int i = this.visibleSprites.size() - 1; i >= 0; --i) {
								MapObject2 existingSprite = (MapObject2) this.visibleSprites.elementAt(i);
								if (existingSprite.tileX == tileX && existingSprite.tileY == tileY) {
									addToDrawList = false;
									break;
								}
							}
							if (addToDrawList) {
								MapObject2 clonedSprite = null;
								// Takes a copy from spritePool when one is there and only
								// allocates when the pool is empty.
								if (this.spritePool.size() > 0) {
									clonedSprite = (MapObject2) this.spritePool.elementAt(0);
									this.spritePool.removeElementAt(0);
								} else {
									clonedSprite = new MapObject2();
								}
								clonedSprite.copyFrom(spriteDef, spriteFlags);
								clonedSprite.tileX = (byte) tileX;
								clonedSprite.tileY = (byte) tileY;
								addSorted(this.visibleSprites, clonedSprite);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Cells on row 0, column 0 or outside the map count as blocked, as does every cell before the
	 * block mask is loaded.
	 */
	public boolean isBlocked(int x, int y) {
		if (x <= 0 || x >= this.mapWidth2 || y <= 0 || y >= this.mapHeight2)
			return true;
		if (this.blockMask == null)
			return true;
		return 0 != (this.blockMask[(x + this.mapWidth2 * y) / 8] & MapObject2.PIXEL_MASKS[(x + this.mapWidth2 * y) % 8]);
	}

	public void setStage(int pId, int stageId, int stageNumber, String stageName) {
		if (-1 != stageNumber) {
			loadLevel(stageNumber);
		}
		GameMap.stageNumber = pId;
		GameMap.stageId = stageId;
		GameMap.stageName = stageName;
	}

	/**
	 * Moves the local scroll and the base buffer by the same negated delta; the return value is
	 * always true.
	 */
	public boolean moveCamera(int deltaX, int deltaY, boolean allowMove, int targetX, int targetY, int cameraMode) {
		if (allowMove) {
			this.tileX = (byte) targetX;
			this.tileY = (byte) targetY;
			MainCanvas.startMusic = true;
			this.scrollX -= deltaX;
			this.scrollY -= deltaY;
			super.scrollBy(-deltaX, -deltaY, false, cameraMode, false);
		}
		return true;
	}

	/**
	 * The array is sized on the first call only; each entry is two bytes decoded with
	 * StringUtil.readShort, so 6 bytes give 3 types.
	 */
	public void setTileTypes(byte[] array) {
		if (this.tileTypes == null) {
			this.tileTypes = new short[array.length / 2];
		}
		for (int i = 0; i < this.tileTypes.length; ++i) {
			this.tileTypes[i] = StringUtil.readShort(array, 2 * i);
		}
		this.parseDefinitions();
	}

	public void appendTileIndices(short totalLength, short offset, byte[] src) {
		if (this.tileIndices == null) {
			this.tileIndices = new byte[totalLength];
		}
		System.arraycopy(src, 0, this.tileIndices, offset, src.length);
		// Reports 60..80 percent; the full map in one piece gives 60 + len * 20 / len = 80.
		MainCanvas.getInstance().setProgress(60 + (offset + src.length) * 20 / this.tileIndices.length);
	}

	/**
	 * Skips a two-byte prefix and unpacks the remaining bytes into decodedData.
	 */
	public void setDecodedData(byte[] rawData) {
		this.decodedData = new byte[rawData.length - 2];
		System.arraycopy(rawData, 2, this.decodedData, 0, rawData.length - 2);
		this.decodedData = StringUtil.unpack(null, false, 0, this.decodedData);
	}

	/**
	 * The first chunk is stored as given without copying; later chunks grow the buffer. Chunks of
	 * 100 then 50 bytes give 150 bytes with the second at offset 100.
	 */
	public void appendFirstChunk(byte[] src) {
		byte[] tmpBuffer = null;
		if (this.firstChunk != null) {
			tmpBuffer = getInstance().firstChunk;
			this.firstChunk = new byte[tmpBuffer.length + src.length];
			System.arraycopy(tmpBuffer, 0, this.firstChunk, 0, tmpBuffer.length);
			System.arraycopy(src, 0, this.firstChunk, this.writeOffset, src.length);
		} else {
			this.writeOffset = 0;
			this.firstChunk = src;
		}
		this.writeOffset += src.length;
	}

	public void appendSecondChunk(byte[] secondChunk) {
		byte[] buffer = null;
		if (this.secondChunk != null) {
			buffer = this.secondChunk;
			this.secondChunk = new byte[buffer.length + secondChunk.length];
			System.arraycopy(buffer, 0, this.secondChunk, 0, buffer.length);
			System.arraycopy(secondChunk, 0, this.secondChunk, this.writeOffset, secondChunk.length);
		} else {
			// The first piece loses its two-byte prefix, and writeOffset starts at -2 so it ends
			// at the stripped length: a 102-byte piece leaves 100 bytes and writeOffset 100.
			this.writeOffset = -2;
			this.secondChunk = new byte[secondChunk.length - 2];
			System.arraycopy(secondChunk, 2, this.secondChunk, 0, secondChunk.length - 2);
		}
		this.writeOffset += secondChunk.length;
	}

	/**
	 * Removes the two-byte prefix and unpacks the remainder into decodedData, replacing any
	 * previous decoded result.
	 */
	public void setThirdChunk(byte[] secondChunk) {
		this.thirdChunk = new byte[secondChunk.length - 2];
		System.arraycopy(secondChunk, 2, this.thirdChunk, 0, secondChunk.length - 2);
		this.decodedData = StringUtil.unpack(null, false, 0, this.thirdChunk);
	}

	public void appendBlockBits(short totalLength, short offset, byte[] src) {
		if (this.blockMask == null) {
			this.blockMask = new byte[totalLength];
		}
		System.arraycopy(src, 0, this.blockMask, offset, src.length);
		// Block bits report 80..90 percent and flag bits 90..100, so loading ends at 100.
		MainCanvas.getInstance().setProgress(80 + (offset + src.length) * 10 / this.blockMask.length);
	}

	public void appendFlagBits(short totalLength, short offset, byte[] src) {
		if (this.walkMask == null) {
			this.walkMask = new byte[totalLength];
		}
		System.arraycopy(src, 0, this.walkMask, offset, src.length);
		MainCanvas.getInstance().setProgress(90 + (offset + src.length) * 10 / this.walkMask.length);
	}

	/**
	 * Diamond projection in camera pixels: with 20 by 10 tiles, tile (3,1) lands 10 * 2 = 20 px
	 * right of and 5 * 4 = 20 px below the origin, less the scroll.
	 */
	public LinkedCell isoToScreen(int isoX, int isoY) {
		int screenX = 0;
		int screenY = 0;
		screenX = (tileWidth >> 1) * (isoX - isoY) + originX - scrollX;
		screenY = (tileHeight >> 1) * (isoX + isoY) + originY - scrollY;
		return new LinkedCell(screenX, screenY);
	}

	public int toCameraX(int worldCoord) {
		return worldCoord - this.scrollX;
	}

	public int toCameraY(int worldCoord) {
		return worldCoord - this.scrollY;
	}

	/**
	 * Same projection as isoToScreen but in world pixels, without the scroll offset.
	 */
	public LinkedCell tileToIso(int tileX, int tileY) {
		int tmpIsoX = 0;
		int tmpIsoY = 0;
		tmpIsoX = (tileWidth >> 1) * (tileX - tileY) + GameMap.originX;
		tmpIsoY = (tileHeight >> 1) * (tileX + tileY) + GameMap.originY;
		return new LinkedCell(tmpIsoX, tmpIsoY);
	}

	/**
	 * Inverts the projection for 20 by 10 tiles with the fixed 20: relative pixel (20,20) gives
	 * tile x (20 + 40) / 20 = 3 and tile y (40 - 20) / 20 = 1, matching tile (3,1).
	 */
	public LinkedCell screenToIso(int worldCoord, int canvasX) {
		int tmpTileX = StringUtil.divide((worldCoord - GameMap.originX + 2 * (canvasX - GameMap.originY)), 20);
		int tmpTileY = StringUtil.divide((2 * (canvasX - GameMap.originY) - (worldCoord - GameMap.originX)), 20);
		return new LinkedCell(tmpTileX, tmpTileY);
	}

	public LinkedCell screenToTile(int screenX, int screenY) {
		// Turns camera-relative pixels into tile coordinates.
		LinkedCell pos = screenToIso(screenX + this.scrollX, screenY + this.scrollY);
		return pos;
	}

	/**
	 * Puts the object's projected position at the view center (120,160), scrolls the buffer there
	 * and sets bit 1 of stateFlags; the flag comparison tells scrollTo whether the object is the
	 * player.
	 */
	public void updateActor(MapObject gameMapObject) {
		this.scrollX = (short) (GameMap.originX + (tileWidth >> 1) * (gameMapObject.tileX - gameMapObject.tileY) - 120);
		this.scrollY = (short) (GameMap.originY + (tileHeight >> 1) * (gameMapObject.tileX + gameMapObject.tileY) - 160);
		this.tileX = gameMapObject.tileX;
		this.tileY = gameMapObject.tileY;
		boolean s = gameMapObject.getFlags() == GameState.player.getFlags();
		super.scrollTo(this.scrollX, this.scrollY, 0, s, false);
		MainCanvas.startMusic = true;
		GameMap.stateFlags |= 1;
	}

	/**
	 * Projects with fixed 10 and 5 half-tile sizes. Objects with bounds test their bounding box
	 * with the tile size as margin; others test a 20 by 10 box around the tile with the caller's
	 * margin.
	 */
	public boolean isSpriteVisible(GameObject sprite, int minWidth, int minHeight) {
		if (null == sprite)
			return false;

		int tmpTileWidth = 10;
		int tmpTileHeight = 5;
		int screenOriginX = GameMap.originX - this.scrollX;
		int screenOriginY = GameMap.originY - this.scrollY;
		int tmpIsoX = tmpTileWidth * (sprite.tileX - sprite.tileY) + screenOriginX;
		int tmpIsoY = tmpTileHeight * (sprite.tileX + sprite.tileY) + screenOriginY;
		if (sprite.hasBounds)
			return overlaps(tmpIsoX + sprite.bounds[0], tmpIsoY + sprite.bounds[1], tmpIsoX + sprite.bounds[2],
					tmpIsoY + sprite.bounds[3], GameMap.tileWidth, GameMap.tileHeight);
		else
			return overlaps(tmpIsoX - tmpTileWidth, tmpIsoY - tmpTileHeight, tmpIsoX + tmpTileWidth,
					tmpIsoY + tmpTileHeight, minWidth, minHeight);
	}

	/**
	 * True when the rectangle touches the 240 by 320 screen grown by actorWidth and actorHeight on
	 * each side.
	 */
	private static boolean overlaps(int x1, int y1, int x2, int y2, int actorWidth, int actorHeight) {
		return x1 <= 240 + actorWidth && y1 <= 320 + actorHeight && x2 >= -actorWidth && y2 >= -actorHeight;
	}

	/**
	 * Markers are Record2 arrays of value, tile x, tile y and label, scanned from last to first;
	 * with a current marker, markers more than one tile from it are ignored.
	 */
	public void findHitAt(int canvasX, int canvasY) {
		int iconCount = this.markers.size();
		this.tap = 0;
		this.nearMarker = -1;
		for (int i = iconCount - 1; i >= 0; --i) {
			Record2[] entries = (Record2[]) this.markers.elementAt(i);
			if (entries == null)
				continue;

			if (null != GameState2.getInstance().currentMarker) {
				int focusX = GameState2.getInstance().currentMarker[1].getCount();
				int focusY = GameState2.getInstance().currentMarker[2].getCount();
				if (Math.abs(focusX - entries[1].getCount()) > 1 || Math.abs(focusY - entries[2].getCount()) > 1) {
					continue;
				}
			}

			// Within one tile on both axes is a hit; within five is only noted as nearMarker. The
			// first match in scan order ends the search.
			if (Math.abs(canvasX - entries[1].getCount()) <= 1 && Math.abs(canvasY - entries[2].getCount()) <= 1) {
				this.tap = ((ByteItem) entries[0]).value;
				return;
			} else if (Math.abs(canvasX - entries[1].getCount()) <= 5 && Math.abs(canvasY - entries[2].getCount()) <= 5) {
				this.nearMarker = (byte) i;
				return;
			}
		}
	}

	/**
	 * Does nothing while NetworkManager flag 16384 is set; on a hit it stops the player, marks
	 * them busy, deactivates GameState2 and sends item use 7 with the marker value.
	 */
	public void onTap(short actualXPixels, short actualYPixels) {
		if (NetworkManager.getInstance().hasFlag(16384))
			return;
		this.findHitAt(actualXPixels, actualYPixels);
		if (this.tap > 0) {
			GameState.player.stopAnimation();
			GameState.player.setBusy(true);
			GameState2.getInstance().setActive(false);
			PacketHandler.sendItemUse((short) 7, GameState.player.getFlags(), actualXPixels, actualYPixels, (short) 0,
					(short) this.tap);
			NetworkManager.getInstance().setFlag(16384, false);
		}
	}

	/**
	 * Unlike isBlocked, row 0 and column 0 count as inside.
	 */
	public boolean isInBounds(int x, int y) {
		return y < this.mapHeight2 && x < this.mapWidth2 && x >= 0 && y >= 0;
	}

	/**
	 * Chebyshev distance in tiles: (3,4) and (5,5) are max(2,1) = 2 apart, so size 2 passes.
	 */
	public boolean isWithinRange(MapObject first, MapObject second, int size) {
		return Math.max(Math.abs(first.tileX - second.tileX), Math.abs(first.tileY - second.tileY)) <= size;
	}

	/**
	 * Rebuilds drawList from the tile sprite copies plus visible slots, tiles (except in display
	 * mode 3), pending operations, the player and active overlays, all in addSorted order.
	 */
	public void refreshVisible() {
		int spriteCount = this.visibleSprites.size();
		this.drawList.removeAllElements();
		for (int i = 0; i < spriteCount; ++i) {
			this.drawList.addElement(this.visibleSprites.elementAt(i));
		}

		// Clears a selection more than two tiles from the player; the loops below then select the
		// first visible slot within two tiles, or a tile within one that is not ignored.
		if (MapObject.selected != null && !isWithinRange(MapObject.selected, GameState.player, 2)) {
			MapObject.setSelected((MapObject) null);
		}
		int n3;
		MapObject mapObject;
		for (n3 = GameState.slots.size() - 1; n3 >= 0; --n3) {
			mapObject = (MapObject) GameState.slots.elementAt(n3);
			if (this.isSpriteVisible(mapObject, 0, 0)) {
				addSorted(this.drawList, mapObject);
				if (MapObject.selected == null && this.isWithinRange(mapObject, GameState.player, 2)) {
					MapObject.setSelected(mapObject);
				}
			}
		}

		int startValue = GameState.tiles.size() - 1;
		if (GameScene.displayMode != 3) {
			for (n3 = startValue; n3 >= 0; --n3) {
				mapObject = (MapObject) GameState.tiles.elementAt(n3);
				if (this.isSpriteVisible(mapObject, 0, 0)) {
					addSorted(this.drawList, mapObject);
					final Overlay overlay = ((Format) mapObject).extension;
					if (overlay != null && !overlay.isFinished()) {
						addSorted(this.drawList, overlay);
					}
					if (MapObject.selected == null && !GameState2.isIgnored((Format) mapObject) && this.isWithinRange(mapObject,
							(MapObject) GameState.player, 1)) {
						MapObject.setSelected(mapObject);
					}
				}
			}
		}
		for (n3 = GameState.pendingOps.size() - 1; n3 >= 0; --n3) {
			mapObject = (MapObject) GameState.pendingOps.elementAt(n3);
			if (this.isSpriteVisible(mapObject, 0, 0)) {
				addSorted(this.drawList, mapObject);
			}
		}
		addSorted(this.drawList, GameState.player);
		Overlay overlay;
		if ((overlay = GameState.player.extension) != null && !overlay.isFinished()) {
			addSorted(this.drawList, overlay);
		}
		// Tells cycleNearby to rebuild its list on its next call.
		this.nearbyDirty = true;
	}

	/**
	 * Hit box is 32 px wide and 40 px tall around the object's pixel point (x-16..x+16,
	 * y-35..y+5); scanning from the end makes later entries win.
	 */
	MapObject findActorIn(final int x, final int y, final Vector collection) {
		MapObject gameMapObject;
		for (int i = collection.size() - 1; i >= 0; --i) {
			gameMapObject = (MapObject) collection.elementAt(i);
			if (StringUtil.isInRect(x, y, gameMapObject.pixelX - 16, gameMapObject.pixelX + 16, gameMapObject.pixelY - 35,
					gameMapObject.pixelY + 5)) {
				return gameMapObject;
			}
		}
		return null;
	}

	/**
	 * Slots are checked before tiles, and tiles are skipped in display mode 3; null when nothing
	 * is hit.
	 */
	public MapObject findActorAt(final int x, final int y) {
		MapObject gameMapObject = null;
		gameMapObject = this.findActorIn(x, y, GameState.slots);
		if (null != gameMapObject)
			return gameMapObject;

		if (GameScene.displayMode != 3) {
			gameMapObject = this.findActorIn(x, y, GameState.tiles);
			if (gameMapObject != null)
				return gameMapObject;
		}
		return gameMapObject;
	}

	/**
	 * First prunes tile sprite copies (all on a full redraw, otherwise off-screen ones go to
	 * spritePool), then clears and repaints the area: the whole region on a full redraw, or the
	 * strip chosen by scrollAxis and dirMask.
	 */
	protected void drawTile(Graphics g, int dirMask, int x, int y, int width, int height, int offsetX, int offsetY,
			int scrollAxis, boolean fullRedraw, int deltaX, int deltaY, int stripX, int stripY, boolean redrawSprites) {
		final int cameraX = this.toCameraX(x);
		final int cameraY = this.toCameraY(y);
		if (dirMask == 1 || redrawSprites) {
			if (fullRedraw) {
				this.visibleSprites.removeAllElements();
			} else {
				for (int i = this.visibleSprites.size() - 1; i >= 0; --i) {
					final MapObject2 gameMapObject2 = (MapObject2) this.visibleSprites.elementAt(i);
					if (!this.isSpriteVisible(gameMapObject2, GameMap.tileWidth, GameMap.tileHeight)) {
						if (!this.spritePool.contains(gameMapObject2)) {
							this.spritePool.addElement(gameMapObject2);
						}
						this.visibleSprites.removeElementAt(i);
					}
				}
			}
		}
		// Each branch clips and fills before drawTiles so the exposed area loses its old pixels
		// before tiles are drawn.
		if (fullRedraw) {
			g.setClip(offsetX + cameraX, offsetY + cameraY, width, height);
			g.fillRect(offsetX + cameraX, offsetY + cameraY, width, height);
			this.drawTiles(g, offsetX, offsetY, offsetX + cameraX, offsetY + cameraY, width, height);
			if (redrawSprites) {
				for (int size = this.visibleSprites.size(), i = 0; i < size; ++i) {
					((MapObject2) this.visibleSprites.elementAt(i)).drawAt(bufferGraphics, offsetX, offsetY);
				}
			}
		} else if (scrollAxis == 1) {
			if ((dirMask & 0x2) != 0x0) {
				g.setClip(stripX, stripY, deltaX, height);
				g.fillRect(stripX, stripY, deltaX, height);
				this.drawTiles(g, offsetX, offsetY, stripX, stripY, deltaX, height);
			} else if ((dirMask & 0x8) != 0x0) {
				g.setClip(stripX, 0, deltaX, height);
				g.fillRect(stripX, 0, deltaX, height);
				this.drawTiles(g, offsetX, offsetY, stripX, 0, deltaX, height);
			}
		} else if (scrollAxis == 3) {
			if ((dirMask & 0x1) != 0x0) {
				g.setClip(stripX + deltaX, stripY, -deltaX, height);
				g.fillRect(stripX + deltaX, stripY, -deltaX, height);
				this.drawTiles(g, offsetX, offsetY, stripX + deltaX, stripY, -deltaX, height);
			} else if ((dirMask & 0x4) != 0x0) {
				g.setClip(stripX + deltaX, 0, -deltaX, height);
				g.fillRect(stripX + deltaX, 0, -deltaX, height);
				this.drawTiles(g, offsetX, offsetY, stripX + deltaX, 0, -deltaX, height);
			}
		} else if (scrollAxis == 0) {
			if (dirMask == 4) {
				g.setClip(stripX, stripY, width, deltaY);
				g.fillRect(stripX, stripY, width, deltaY);
				this.drawTiles(g, offsetX, offsetY, stripX, stripY, width, deltaY);
			} else if (dirMask == 8) {
				g.setClip(0, stripY, width, deltaY);
				g.fillRect(0, stripY, width, deltaY);
				this.drawTiles(g, offsetX, offsetY, 0, stripY, width, deltaY);
			}
		} else if (scrollAxis == 2) {
			if (dirMask == 1) {
				g.setClip(stripX, stripY + deltaY, width, -deltaY);
				g.fillRect(stripX, stripY + deltaY, width, -deltaY);
				this.drawTiles(g, offsetX, offsetY, stripX, stripY + deltaY, width, -deltaY);
			} else if (dirMask == 2) {
				g.setClip(0, stripY + deltaY, width, -deltaY);
				g.fillRect(0, stripY + deltaY, width, -deltaY);
				this.drawTiles(g, offsetX, offsetY, 0, stripY + deltaY, width, -deltaY);
			}
		}
	}

	/**
	 * Nothing is painted until refreshVisible has filled drawList.
	 */
	public void paint(Graphics g) {
		MapObject2.advanceAnimation();
		StringUtil.saveClip(g);
		if (this.drawList == null || this.drawList.size() == 0)
			return;

		GameScene.isReady = true;
		super.paintTiles(g, 0, 0);

		// Restores the saved clip so objects are not limited to the last strip the tiles clipped
		// to.
		StringUtil.restoreClip(g);

		int size = this.drawList.size();
		for (int i = 0; i < size; ++i) {
			GameObject gameObject = (GameObject) this.drawList.elementAt(i);
			if (gameObject != null) {
				// While bit 0x80 of the network flags is set, only layer 32 objects are drawn;
				// drawMarkers tests the same bit (128) and draws no labels then.
				if ((NetworkManager.getInstance().getFlags() & 0x80) == 0) {
					gameObject.draw(g);
				} else if (gameObject.layer == 32) {
					gameObject.draw(g);
				}
			}
		}
		drawMarkers(g);
	}

	private void drawMarkers(Graphics g) {
		if (NetworkManager.getInstance().hasFlag(128))
			return;

		if (this.markers == null) {
			return;
		}
		for (int i = 0; i < this.markers.size(); i++) {
			final Record2[] addMarkerArgs = (Record2[]) this.markers.elementAt(i);
			String noteMessage = addMarkerArgs[3].toString();
			LinkedCell screenPos = this.isoToScreen(addMarkerArgs[1].getCount(), addMarkerArgs[2].getCount());
			// Centers each label horizontally on the marker's projected point and sets its
			// baseline 40 px plus one font height above it.
			StringUtil.drawText(g, noteMessage,
					screenPos.x - Config.font.stringWidth(noteMessage) / 2,
					screenPos.y - 40 - Config.font.getHeight(), Config.font,
					GameText.colorValues[4], 0);
		}
	}

	public void updateItems(int time) {
		int size = this.drawList.size();
		for (int i = 0; i < size; ++i) {
			((GameObject) this.drawList.elementAt(i)).update(time);
		}
	}

	/**
	 * Key is x + y * mapWidth2; with width 30, (4,2) gets 64 and goes before the first larger key,
	 * so in [10,64,70] it lands at index 2, after the equal key. Lower rows come first.
	 */
	private void addSorted(final Vector collection, final GameObject sprite) {
		sprite.sortKey = (short) (sprite.tileX + sprite.tileY * this.mapWidth2);
		final int size = collection.size();
		if (size == 0) {
			collection.addElement(sprite);
			return;
		}
		int index = -1;
		GameObject gameObject = null;
		for (int i = 0; i < size; ++i) {
			gameObject = (GameObject) collection.elementAt(i);
			if (sprite.sortKey < gameObject.sortKey) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			collection.insertElementAt(sprite, index);
		} else {
			collection.addElement(sprite);
		}
	}

	/**
	 * Drops the singleton so the next getInstance builds a new map, and clears stateFlags.
	 */
	public static void reset() {
		instance = null;
		stateFlags = 0;
	}

	public int getStageId() {
		return stageId;
	}

	public String getStageName() {
		return stageName;
	}

	public int getStageNumber() {
		return stageNumber;
	}

	/**
	 * Scrolls to the current position again and restores the buffer's saved clip.
	 */
	public void recenterCamera() {
		super.scrollTo(this.scrollX, this.scrollY, 0, true, false);
		StringUtil.restoreClip(bufferGraphics);
	}

	public void recenterOnPlayer() {
		super.scrollTo(this.scrollX, this.scrollY, GameState.player.getMode(), true, false);
	}

	public static boolean hasFlag(byte mask) {
		return (GameMap.stateFlags & mask) != 0x0;
	}

	/**
	 * Appends, without clearing, every object whose projected world position lies strictly inside
	 * the 240 by 320 camera window.
	 */
	void collectVisible(Vector actors) {
		GameObject obj = null;
		int n = actors.size();
		for (int i = 0; i < n; ++i) {
			obj = (MapObject) actors.elementAt(i);
			LinkedCell coords = GameMap.getInstance().tileToIso(obj.tileX, obj.tileY);
			if (coords.x > GameMap.getInstance().scrollX && coords.x < GameMap.getInstance().scrollX + 240
					&& coords.y > GameMap.getInstance().scrollY
					&& coords.y < GameMap.getInstance().scrollY + 320) {
				nearbyObjects.addElement(obj);
			}
		}

	}

	/**
	 * Gathers on-screen slots, then tiles, and orders them by distance from the camera tile.
	 */
	void rebuildNearby() {
		nearbyObjects.removeAllElements();
		collectVisible(GameState.slots);
		collectVisible(GameState.tiles);
		sortByDistance(nearbyObjects);
	}

	int cycleIndex = 0;

	/**
	 * Each call selects the next object and wraps: with 3 objects the picks run 0, 1, 2, 0; a
	 * rebuild restarts at 0.
	 */
	public void cycleNearby() {
		if (nearbyDirty) {
			nearbyDirty = false;
			rebuildNearby();
			cycleIndex = 0;
		}
		if (nearbyObjects.size() == 0) {
			return;
		}
		if (cycleIndex < nearbyObjects.size())
			MapObject.setSelected((MapObject) nearbyObjects.elementAt(cycleIndex));
		cycleIndex++;
		cycleIndex %= nearbyObjects.size();
	}

	/**
	 * Squared pixel distance between the projected camera tile and object i.
	 */
	int distanceSq(int i, Vector nearbyObjects) {
		LinkedCell coords1 = GameMap.getInstance().tileToIso(GameMap.getInstance().tileX, GameMap.getInstance().tileY);
		int x1 = coords1.x;
		int y1 = coords1.y;

		MapObject obj = (MapObject) nearbyObjects.elementAt(i);
		LinkedCell coords2 = GameMap.getInstance().tileToIso(obj.tileX, obj.tileY);
		int dx = coords2.x - x1;
		if (dx < 0)
			dx = -dx;
		int dy = coords2.y - y1;
		if (dy < 0)
			dy = -dy;
		return dx * dx + dy * dy;
	}

	/**
	 * Bubble sort in place by distanceSq; a swap inserts a copy of element j at j + 2 and removes
	 * j, so [A,B,C] becomes [B,A,C]. Distances are recomputed on every comparison.
	 */
	Vector sortByDistance(Vector v) {
		int i, j;

		for (i = v.size(); i > 0; --i) {
			for (j = 0; j < i - 1; j++) {
				if (distanceSq(j, v) > distanceSq(j + 1, v)) {
					v.insertElementAt(v.elementAt(j), j + 2);
					v.removeElementAt(j);
				}
			}
		}
		return v;
	}
}
