/*
 * Draws a map object with its sprite, name, tags, badges and counters. Its look is read from
 * numbered int and string properties. Objects whose type code divided by 100000 is 1 also copy
 * those properties into sprite parameter slots, in the constructor and in loadFromCode. draw
 * decides what to show from GameScene.displayMode and from whether this object is the MainCanvas2
 * instance. Pathing uses static state: tryRoute fills rotationMap with a direction order, stepOnce
 * writes the first free tile into pendingX/pendingY, and moveBy/moveShadow must read those values
 * before any other route call overwrites them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Format extends MapObject {
	/**
	 * One icon shared by every instance; drawCount draws it next to the count text.
	 */
	public static IconRef sharedBadge = new IconRef(5330000);

	/**
	 * Holds -1 when no position is recorded. moveBy writes the route result here and relocate
	 * resets it.
	 */
	public int lastX;

	public int lastY;

	/**
	 * The frame is the index of the level range that contains getStatus(), as set by refreshBadge.
	 * draw shows it only when that frame is above 1.
	 */
	private IconRef badge;

	/**
	 * Reset by stopAnimation; disposed and cleared by release.
	 */
	public Overlay extension;
	/**
	 * Bit 0x1 draws the first side tag in nameColor/tagColor and bit 0x2 draws the second in color
	 * 2. When both bits are set, 0x1 is checked first and wins.
	 */
	public byte flags;

	public int nameColor;

	public int tagColor;

	public String title;

	/**
	 * The hundred-thousands part selects behaviour: a value of 1 enables the sprite parameter
	 * setters. Only the exact value 100000 gives a class-based scale in refreshEquipment.
	 */
	private int typeCode;

	public static int pendingX;

	public static int pendingY;

	/**
	 * Allocated in the static block and rewritten on each tryRoute call with a known direction.
	 */
	private static byte[] rotationMap;

	/**
	 * Frame ids from minCode to maxCode, inclusive, are treated as slot frames by refreshSlots;
	 * every other frame is left alone.
	 */
	final int minCode = 41000;

	final int maxCode = 53000;

	public Format(int x, int y, byte mode, int type, int code, int equipCode) {
		super(type, true);
		this.lastX = -1;
		this.lastY = -1;
		this.badge = new IconRef(5891616);
		this.nameColor = GameText.colorValues[6];
		this.title = "";
		this.typeCode = 100000;
		this.typeCode = type;
		super.tileX = (byte) x;
		super.tileY = (byte) y;
		this.mode = mode;
		// typeCode must already be set here, because both calls check isTypeOne. playEffect gets
		// code / 100, so a code of 201 gives kind 2.
		if (type / 100000 == 1) {
			this.setDefenseSound(code);
			this.playEffect(typeOf(code));
		}
		this.refreshEquipment(equipCode);
		this.stopAnimation();
		super.labelOffsetX = GameText.colorValues[0];
		super.labelOffsetY = 0;
		super.kind = 1;
		this.refreshBadge();
	}

	/**
	 * Kind 1 sets params 1 and 3 to 12100/14100 and any other kind sets 12200/14200. These are the
	 * same pairs that setAttackSound and setArchers use as defaults for non-commanders and
	 * commanders.
	 */
	public void playEffect(int kind) {
		if (null == super.sprite) {
			return;
		}
		if (!this.isTypeOne()) {
			return;
		}
		if (1 == kind) {
			super.sprite.setParam(1, 12100);
			super.sprite.setParam(3, 14100);
		} else {
			super.sprite.setParam(1, 12200);
			super.sprite.setParam(3, 14200);
		}
	}

	/**
	 * Thresholds on property 22 are inclusive. At 20 or below the label uses color 6 if this
	 * object shares flags with the player, else color 0. The band 21–50 uses color 2 and 51–100
	 * uses color 7. Above 100 labelOffsetX is cleared and labelOffsetY takes color 10. For
	 * example, 35 gives colorValues[2].
	 */
	public void updateColor() {
		final int value = this.getIntProperty((byte) 22);
		super.labelOffsetY = 0;
		if (value <= 20) {
			if (GameState.player.getFlags() == this.getFlags()) {
				super.labelOffsetX = GameText.colorValues[6];
			} else {
				super.labelOffsetX = GameText.colorValues[0];
			}
		} else if (value <= 50) {
			super.labelOffsetX = GameText.colorValues[2];
		} else if (value <= 100) {
			super.labelOffsetX = GameText.colorValues[7];
		} else {
			super.labelOffsetX = 0;
			super.labelOffsetY = GameText.colorValues[10];
		}
	}

	public void refreshBadge() {
		if (this.badge == null) {
			return;
		}
		this.badge.setFrame(this.findRangeIndex());
	}

	/**
	 * Returns the first row of Config.levelRanges whose inclusive [min, max] holds getStatus(), or
	 * -1 when none does. If rows overlap, the earliest row wins.
	 */
	public int findRangeIndex() {
		int index = -1;
		for (int i = 0; i < Config.levelRanges.length; ++i) {
			if (this.getStatus() >= Config.levelRanges[i][0]
					&& this.getStatus() <= Config.levelRanges[i][1]) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * textY sits one font height above the sprite's top offset. The main block runs for the
	 * MainCanvas2 instance, in display mode 4 with names on, or in any mode below 3. For other
	 * objects, mode 2 hides the body. Mode 1 hides labels unless the object shares flags with
	 * MapObject.selected.
	 */
	public void draw(final Graphics graphics) {
		final int screenX = GameMap.getInstance().toCameraX(super.pixelX);
		final int screenY = GameMap.getInstance().toCameraY(super.pixelY);
		final int textY = screenY - this.getHeightOffset()
				- Config.font.getHeight();
		if (this == MainCanvas2.getInstance()
				|| (GameScene.displayMode == 4 && GameScene.showNames)
				|| GameScene.displayMode < 3) {
			if (GameScene.displayMode != 2
					|| this == MainCanvas2.getInstance()) {
				super.drawAt(graphics, screenX, screenY);
			}
			if (GameScene.displayMode != 1
					|| this == MainCanvas2.getInstance()
					|| (MapObject.selected != null && MapObject.selected
							.getFlags() == this.getFlags())) {
				super.drawLabel(graphics, screenX, screenY);
				if (this != MainCanvas2.getInstance()
						&& super.kind == 1) {
					// Moves the side tag 15 px right when bit 16777216 of property 0 is set.
					final int nameOffset = this.isBlocked(16777216) ? 15 : 0;
					if ((this.flags & 0x1) != 0x0) {
						StringUtil.drawText(graphics, "盟", screenX + nameOffset + 8,
								textY + Config.font.getHeight() - 4,
								Config.font, this.nameColor,
								this.tagColor);
					} else if ((this.flags & 0x2) != 0x0) {
						StringUtil.drawText(graphics, "敌", screenX + nameOffset + 8,
								textY + Config.font.getHeight() - 4,
								Config.font, GameText.colorValues[2], 0);
					}
				}
				// Places the badge half the name width plus 2 px to the right of the centre.
				final int labelX = screenX + Config.font.stringWidth(this.getName()) / 2 + 2;
				if (this.badge != null && this.badge.getFrame() > 1) {
					this.badge.drawTinted(graphics, labelX, textY,
							0);
				}
				// Team tags are drawn left of the name only while GameState2 mode is 1 or 2. Badge
				// state 1 or 2 chooses the tag and its color.
				if (this.getBadgeState() == 1
						&& (GameState2.getInstance().mode == 1 || GameState2
								.getInstance().mode == 2)) {
					StringUtil.drawText(graphics, "[蓝]", screenX
							- Config.font.stringWidth(this.getName()) / 2
							- Config.font.stringWidth("[蓝]"), textY,
							Config.font, GameText.colorValues[4],
							this.tagColor);
				} else if (this.getBadgeState() == 2
						&& (GameState2.getInstance().mode == 1 || GameState2
								.getInstance().mode == 2)) {
					StringUtil.drawText(graphics, "[红]", screenX
							- Config.font.stringWidth(this.getName()) / 2
							- Config.font.stringWidth("[红]"), textY,
							Config.font, GameText.colorValues[2],
							this.tagColor);
				}
			}
			this.drawLabel2(graphics, screenX, textY);
		}
		// Draws string property 13 in a boxed line one font height above textY, centred on
		// screenX.
		if (this.isBlocked(8)) {
			final String text = this.getStringProperty((byte) 13);
			final int textWidth = Config.font.stringWidth(text);
			final int height = Config.font.getHeight();
			final int left = screenX - textWidth / 2;
			final int top = textY - Config.font.getHeight();
			StringUtil.drawRegion(graphics, left - 1, top, textWidth + 2, height + 1,
					textWidth + 2, 0);
			graphics.setColor(Config.outlineColor);
			graphics.drawRect(left - 1, top, textWidth + 1, height);
			graphics.setColor(GameText.colorValues[0]);
			graphics.drawString(text, left, top, 0);
		}
		if (this.isBlocked(64)) {
			this.drawCount(graphics, this, screenX
					- Config.font.stringWidth(this.getName()), textY);
		}
		// Drawn last, so it lies over everything above.
		this.drawLayer(graphics, screenX, screenY);
	}

	public int getFlags() {
		return this.getIntProperty((byte) 1);
	}

	public String getName() {
		return this.getStringProperty((byte) 3);
	}

	public String getTag() {
		return this.getStringProperty((byte) 23);
	}

	public String getLevelName() {
		return levelName(this.getIntProperty((byte) 39));
	}

	/**
	 * Returns "" when i is at or past the end of racePrefixes.
	 */
	public static String levelName(final int i) {
		if (i >= GameText.racePrefixes.length) {
			return "";
		}
		return GameText.racePrefixes[i];
	}

	public int getRank() {
		return this.getIntProperty((byte) 9);
	}

	public int getCountCode() {
		return this.getIntProperty((byte) 12);
	}

	public String getCountName() {
		return countName(this.getCountCode());
	}

	public static String countName(final int i) {
		if (i >= GameText.mapNamesExtra.length) {
			return "";
		}
		return GameText.mapNamesExtra[i];
	}

	public int getHp() {
		return this.getIntProperty((byte) 21);
	}

	public static String getTitleAt(final int i) {
		if (i <= GameText.guildTitles.length + 1) {
			return GameText.guildTitles[i - 1];
		}
		return null;
	}

	public int getTypeId() {
		return this.typeCode;
	}

	public boolean isCommander() {
		return 2 == typeOf(this.getIntProperty((byte) 6));
	}

	/**
	 * Keeps the hundreds and above, so 215 becomes 2.
	 */
	public static byte typeOf(final int code) {
		return (byte) (code / 100);
	}

	public int getStatus() {
		return this.getIntProperty((byte) 26);
	}

	/**
	 * True only when every bit of n is set in property 0. For example, n = 0x48 needs both 0x40
	 * and 0x08.
	 */
	public boolean isBlocked(final int n) {
		return (this.getIntProperty((byte) 0) & n) == n;
	}

	public void setColors(final int background, final int outline) {
		this.nameColor = background;
		this.tagColor = outline;
	}

	@Override
	public void stopAnimation() {
		super.stopAnimation();
		if (null != this.extension) {
			this.extension.reset();
		}
	}

	/**
	 * Centres getTag() one font height above screenY and returns whether it was drawn.
	 */
	private boolean drawLabel2(final Graphics graphics, final int screenX,
			final int screenY) {
		if (this.getTag() != " " && this.getTag() != null) {
			StringUtil.append((StringBuffer) null, this.getTag());
			final int left = screenX
					- Config.font.stringWidth(this.getTag()) / 2;
			final int top = screenY - Config.font.getHeight();
			StringUtil.drawText(graphics, this.getTag(), left, top,
					Config.font, GameText.colorValues[3], this.tagColor);
			return true;
		}
		return false;
	}

	/**
	 * For targets that share the player's flags, the text is GameState.strings.size() over 5. In
	 * debug mode other targets show their property 8 over 5. sharedBadge is drawn just left of the
	 * text, or right at the anchor when the text is empty.
	 */
	private void drawCount(final Graphics graphics, final Format target, final int x, final int screenY) {
		final int anchorX = x + Config.font.stringWidth(this.getName()) / 3;
		StringUtil.append(null, 5L);
		String s = "";
		if (target.getFlags() == GameState.player.getFlags()) {
			final StringBuffer s2 = StringUtil.append(null,
					GameState.strings.size());
			StringUtil.append(s2, "/");
			StringUtil.append(s2, 5L);
			s = s2.toString();
			StringUtil.drawText(graphics, s, anchorX
					- Config.font.stringWidth(s), screenY,
					Config.font, super.labelOffsetX, super.labelOffsetY);
		} else if (Config.debugMode) {
			final StringBuffer s3 = StringUtil.append(null,
					target.getIntProperty((byte) 8));
			StringUtil.append(s3, "/");
			StringUtil.append(s3, 5L);
			s = s3.toString();
		}
		if (!s.equals("")) {
			StringUtil.drawText(graphics, s, anchorX
					- Config.font.stringWidth(s), screenY,
					Config.font, super.labelOffsetX, super.labelOffsetY);
		}
		Format.sharedBadge.drawTinted(graphics, anchorX
				- Config.font.stringWidth(s) - Format.sharedBadge.getWidth(),
				screenY, 0);
		final Object unused = null;
	}

	/**
	 * Stores the first free diagonal neighbour found by tryRoute, or the target itself when none
	 * is free. Values are cast to byte, so 200 becomes -56.
	 */
	public void moveBy(final int targetX, final int targetY,
			final int direction, final int dirAfterLoad, final int turn) {
		if (tryRoute(targetX, targetY, direction, dirAfterLoad, turn)) {
			this.lastX = (byte) Format.pendingX;
			this.lastY = (byte) Format.pendingY;
		} else {
			this.lastX = (byte) targetX;
			this.lastY = (byte) targetY;
		}
	}

	/**
	 * Same choice as moveBy, but the result goes into targetCol/targetRow.
	 */
	public void moveShadow(final int targetX, final int targetY,
			final int direction, final int dirAfterLoad, final int turn) {
		if (tryRoute(targetX, targetY, direction, dirAfterLoad, turn)) {
			super.targetCol = (byte) Format.pendingX;
			super.targetRow = (byte) Format.pendingY;
		} else {
			super.targetCol = (byte) targetX;
			super.targetRow = (byte) targetY;
		}
	}

	/**
	 * Directions are diagonal: 0 → (+1,+1), 1 → (+1,-1), 2 → (-1,-1), 3 → (-1,+1). Any other value
	 * tests (x, y) itself. pendingX/pendingY change only on success, so x=5, y=5, direction 1 sets
	 * them to 6, 4.
	 */
	public static boolean stepOnce(int x, int y, final int direction) {
		switch (direction) {
		case 0: {
			++y;
			++x;
			break;
		}
		case 1: {
			++x;
			--y;
			break;
		}
		case 2: {
			--y;
			--x;
			break;
		}
		case 3: {
			--x;
			++y;
			break;
		}
		}
		if (!GameMap.getInstance()
				.isBlocked(x, y)) {
			Format.pendingX = x;
			Format.pendingY = y;
			return true;
		}
		return false;
	}

	/**
	 * Orders the four diagonals by the incoming direction and stops at the first unblocked one.
	 * For example, direction 0 tries 2, 3, 1, 0, so (col-1, row-1) is checked first. For any other
	 * direction the order from the last call is reused; it is all zeros before any call.
	 */
	public static boolean tryRoute(final int col, final int row,
			final int direction, final int dirAfterLoad, final int turn) {
		switch (direction) {
		case 0: {
			Format.rotationMap[0] = 2;
			Format.rotationMap[1] = 3;
			Format.rotationMap[2] = 1;
			Format.rotationMap[3] = 0;
			break;
		}
		case 1: {
			Format.rotationMap[0] = 3;
			Format.rotationMap[1] = 0;
			Format.rotationMap[2] = 2;
			Format.rotationMap[3] = 1;
			break;
		}
		case 2: {
			Format.rotationMap[0] = 0;
			Format.rotationMap[1] = 3;
			Format.rotationMap[2] = 1;
			Format.rotationMap[3] = 2;
			break;
		}
		case 3: {
			Format.rotationMap[0] = 1;
			Format.rotationMap[1] = 0;
			Format.rotationMap[2] = 2;
			Format.rotationMap[3] = 3;
			break;
		}
		}
		if (Format.rotationMap != null) {
			for (byte b = 0; b < 4; ++b) {
				if (stepOnce(col, row, Format.rotationMap[b])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clears the recorded position, so the next moveBy result is fresh. An object of kind 1 must
	 * be a MainCanvas2 here, or the cast throws ClassCastException.
	 */
	public static void relocate(final Format format, final int n, final int n2, final byte nextMode) {
		format.setTile(n, n2);
		format.lastY = -1;
		format.lastX = -1;
		format.nextMode = nextMode;
		format.stopAnimation();
		if (format.kind == 1) {
			((MainCanvas2) format).commitMove(true);
			GameMap.getInstance().updateActor(
					format);
		}
	}

	/**
	 * Zero means default: 12200 for a commander (property 6 hundreds equals 2), otherwise 12100.
	 */
	public void setAttackSound(int soundId) {
		if (null == super.sprite) {
			return;
		}
		if (!this.isTypeOne()) {
			return;
		}
		if (0 == soundId) {
			if (this.isCommander()) {
				soundId = 12200;
			} else {
				soundId = 12100;
			}
		}
		super.sprite.setParam(1, soundId);
	}

	/**
	 * Param 0 becomes 10000 + defense; a defense of 0 leaves it unchanged.
	 */
	public void setDefenseSound(final int defense) {
		if (null == super.sprite) {
			return;
		}
		if (!this.isTypeOne()) {
			return;
		}
		if (defense != 0) {
			super.sprite.setParam(0, 10000 + defense);
		}
	}

	/**
	 * Unlike setAttackSound, this setter and those below have no null check, so sprite must
	 * already exist.
	 */
	public void setMorale(final int morale) {
		if (!this.isTypeOne()) {
			return;
		}
		super.sprite.setParam(6, morale);
	}

	/**
	 * In this setter and the two that follow, 0 is replaced by a fixed default (13000, 16000,
	 * 15000) before the parameter is written.
	 */
	public void setSupply(int supply) {
		if (!this.isTypeOne()) {
			return;
		}
		if (supply == 0) {
			supply = 13000;
		}
		super.sprite.setParam(2, supply);
	}

	public void setCavalry(int cavalry) {
		if (!this.isTypeOne()) {
			return;
		}
		if (cavalry == 0) {
			cavalry = 16000;
		}
		super.sprite.setParam(5, cavalry);
	}

	/**
	 * Zero picks 14200 for a commander, else 14100.
	 */
	public void setArchers(int archers) {
		if (!this.isTypeOne()) {
			return;
		}
		if (0 == archers) {
			if (this.isCommander()) {
				archers = 14200;
			} else {
				archers = 14100;
			}
		}
		super.sprite.setParam(3, archers);
	}

	public void setFormation(int formation) {
		if (!this.isTypeOne()) {
			return;
		}
		if (formation == 0) {
			formation = 15000;
		}
		super.sprite.setParam(4, formation);
	}

	public void setStance(final int stance) {
		if (!this.isTypeOne()) {
			return;
		}
		super.sprite.setParam(7, stance);
	}

	/**
	 * Example: 19500 / 1000 = 19, so the result is 8.
	 */
	protected static int levelOf(final int code) {
		return code / 1000 - 11;
	}

	/**
	 * typeIndex results 21..33 map to 41000..53000, exactly minCode..maxCode. An unmatched code
	 * gives -1, which maps to 19000; no slot frame then matches, so refreshSlots clears them all.
	 */
	protected int codeToId(final int code) {
		return (this.typeIndex(code) + 20) * 1000;
	}

	/**
	 * Requires Item2.lastDigit(code) to be 4. It then maps code / 100000 % 100, from 0 to 12,
	 * one-to-one onto 21..33.
	 */
	protected int typeIndex(final int code) {
		if (Item2.lastDigit(code) != 4) {
			return -1;
		}
		switch (code / 100000 % 100) {
		case 0: {
			return 21;
		}
		case 1: {
			return 30;
		}
		case 2: {
			return 23;
		}
		case 3: {
			return 22;
		}
		case 4: {
			return 26;
		}
		case 5: {
			return 25;
		}
		case 6: {
			return 28;
		}
		case 7: {
			return 32;
		}
		case 8: {
			return 29;
		}
		case 9: {
			return 31;
		}
		case 10: {
			return 24;
		}
		case 11: {
			return 33;
		}
		case 12: {
			return 27;
		}
		default: {
			return -1;
		}
		}
	}

	/**
	 * Groups levelOf values into classes 1, 2 or 3, with 0 for code 0 and unlisted levels. For
	 * example, 19500 gives level 8 and class 1; 24000 gives level 13 and class 2.
	 */
	public static byte classOf(final int code) {
		if (code == 0) {
			return 0;
		}
		final int levelOf = levelOf(code);
		byte b = 0;
		switch (levelOf) {
		case 8:
		case 10:
		case 11:
		case 15:
		case 18:
		case 19: {
			b = 1;
			break;
		}
		case 9:
		case 13:
		case 20: {
			b = 2;
			break;
		}
		case 12:
		case 14:
		case 16:
		case 17: {
			b = 3;
			break;
		}
		default: {
			b = 0;
			break;
		}
		}
		return b;
	}

	/**
	 * Scale comes from classOf only when typeCode is exactly 100000; every other type gets scale
	 * 0.
	 */
	public void refreshEquipment(final int code) {
		super.refreshEquipment(code);
		if (this.typeCode == 100000) {
			this.setScale(classOf(code));
		} else {
			this.setScale((byte) 0);
		}
		this.stopAnimation();
	}

	/**
	 * Among frames whose id is in [minCode, maxCode], only the one equal to codeToId(code) keeps
	 * its id and the rest are set to 0.
	 */
	public void refreshSlots(final int code) {
		if (!this.isTypeOne()) {
			return;
		}
		if (null == super.sprite) {
			return;
		}
		final int count = super.sprite.getFrameCount();
		for (int i = 0; i < count; ++i) {
			final int param = super.sprite.getFrameId(i);
			if (param >= this.minCode && param <= this.maxCode) {
				if (param == this.codeToId(code)) {
					super.sprite.setParam(i, param);
				} else {
					super.sprite.setParam(i, 0);
				}
			}
		}
	}

	/**
	 * startMusic is set only when an extension was actually disposed.
	 */
	public void release() {
		if (null != this.extension) {
			this.extension.dispose();
			this.extension = null;
			MainCanvas.startMusic = true;
		}
	}

	/**
	 * Uses the existing sprite, so one must have been loaded first; the animation starts at
	 * getOffsetPixels() + 1.
	 */
	public Display createSprite() {
		super.sprite.setAnim(this.getOffsetPixels() + 1, 0);
		return super.sprite;
	}

	/**
	 * True if either bit is set, unlike isBlocked, which needs all requested bits.
	 */
	public boolean isLocked() {
		final int value = this.getIntProperty((byte) 0);
		return (value & 0x200000) != 0x0 || (value & 0x40) != 0x0;
	}

	public void setSelected(final boolean b) {
		if (b) {
			super.sprite.update(5);
		} else {
			super.sprite.update(10);
		}
	}

	/**
	 * The sprite is created and typeCode set before the setters run, because they read both. Type
	 * 1 copies every property into the parameters, type 2 only refreshes equipment, and other
	 * types just get the new sprite.
	 */
	public void loadFromCode(final int code) {
		super.sprite = Display.create(code, true);
		this.typeCode = code;
		if (code / 100000 == 1) {
			this.setDefenseSound(this.getIntProperty((byte) 6));
			this.setAttackSound(this.getIntProperty((byte) 2));
			this.setArchers(this.getIntProperty((byte) 15));
			this.setMorale(this.getIntProperty((byte) 16));
			this.setStance(this.getIntProperty((byte) 19));
			this.setSupply(this.getIntProperty((byte) 17));
			this.setCavalry(this.getIntProperty((byte) 18));
			this.setFormation(this.getIntProperty((byte) 27));
			this.refreshEquipment(this.getIntProperty((byte) 7));
			this.refreshSlots(this.getIntProperty((byte) 24));
		} else if (code / 100000 == 2) {
			this.refreshEquipment(this.getIntProperty((byte) 7));
		}
	}

	public int getBadgeState() {
		return this.getIntProperty((byte) 28);
	}

	public boolean isTypeOne() {
		return this.typeCode / 100000 == 1;
	}

	static {
		Format.pendingX = 0;
		Format.pendingY = 0;
		// Must exist before the first tryRoute, which writes into it.
		Format.rotationMap = new byte[4];
	}
}
