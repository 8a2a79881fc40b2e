/*
 * Shows a ring of ten option slots around a fixed screen point and lets the user pick one by
 * touch, by keys that step the selection round the ring, or by a digit key, with nested option
 * sets stacked in three-slot arrays. push and pop change the level, and each change runs a closing
 * animation that either reopens at the new level or, once depth is back to -1, releases the
 * sprites. layout is meant to run each frame: it debounces presses, then advances the opening or
 * closing frame or handles input, while paint draws according to the same phase and frame. A
 * confirmed pick is stored in pickedValue and reported to the parent through onEvent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class DigitPicker extends WidgetScreen {
	private final byte ANCHOR_MODE = (byte) (Graphics.HCENTER | Graphics.VCENTER);

	private final byte DIGIT_COUNT = 10;

	private final byte ITEM_DEPTH = 3;

	private final byte PHASE_IDLE = 0;

	private final byte PHASE_OPENING = 1;

	private final byte PHASE_ACTIVE = 2;

	private final byte PHASE_CLOSING = 3;

	/**
	 * Screen point the ring and the centre sprite are drawn around; every slot position is
	 * measured from here.
	 */
	private final int CENTER_X = 120;

	private final int CENTER_Y = 160;

	/**
	 * Distance of each slot from the centre, in pixels, once the opening animation has finished.
	 */
	private final int RADIUS = 70;

	private final int GAP = 9;

	private byte phase = 0;

	/**
	 * Index of the current option set in digitValues and digitOptions; -1 means no set is pushed,
	 * and stepClosing then releases resources instead of reopening.
	 */
	private int depth = -1;

	/**
	 * Animation frame: 0 to 3 while opening, 3 while active, counting down from 2 while closing.
	 */
	private int animFrame = 0;

	/**
	 * Selected slot for each level, kept so the previous level's choice can be shown in the
	 * centre.
	 */
	private int[] digitValues = new int[3];

	private int[][] digitOptions = new int[3][];

	private int pickedValue;

	/**
	 * Sprite-sheet layouts from buildLayout: cell width, cell height and columns per row.
	 */
	private int[] keyLayoutMain = null;

	private int[] keyLayoutSub = null;

	private Sprite dialSprite = null;

	private Sprite prevDialSprite = null;

	private Sprite digitSprites = null;

	private Sprite labelSprites = null;

	private Sprite shadowSprite = null;

	private IconRef cursor = new IconRef(5621818, 2);

	/**
	 * Time of the last accepted key press, used by layout to drop presses that come too soon.
	 */
	private long lastSpinTime;

	/**
	 * Round digit-selection widget ("spin dial"). Up to {@link #ITEM_DEPTH}
	 * nested option sets can be pushed; each one shows up to ten options
	 * around the centre of the screen.
	 */
	public DigitPicker() {
		// The last four digits of idT and idE are also read by buildLayout as the cell size of
		// those sheets.
		int idS = 6030000;
		int idU = 6040000;
		int idK = 6050000;
		int idT = 5743618;
		int idE = 5370507;
		this.phase = PHASE_IDLE;
		this.dialSprite = ImageLoader.getImage(idS);
		this.digitSprites = ImageLoader.getImage(idT);
		this.labelSprites = ImageLoader.getImage(idE);
		this.dialSprite = ImageLoader.getImage(idS);
		this.prevDialSprite = ImageLoader.getImage(idU);
		this.shadowSprite = ImageLoader.getImage(idK);
		this.keyLayoutMain = buildLayout(this.digitSprites, idT);
		this.keyLayoutSub = buildLayout(this.labelSprites, idE);
	}

	private void releaseResources() {
		super.closeScreen();
		this.dialSprite = null;
		this.prevDialSprite = null;
		this.digitSprites = null;
		this.labelSprites = null;
		this.digitValues = null;
		this.digitOptions = (int[][]) null;
		this.keyLayoutMain = null;
		this.keyLayoutSub = null;
	}

	/**
	 * The first push opens from scratch; a later push plays the closing animation first, and
	 * stepClosing then reopens because depth is no longer -1.
	 */
	public void push(int[] items, int initialIndex) {
		if (this.depth == -1) {
			startOpening();
		} else {
			startClosing();
		}
		this.depth++;
		this.digitValues[this.depth] = initialIndex;
		this.digitOptions[this.depth] = items;
	}

	public void closeScreen() {
		this.depth = -1;
		startClosing();
	}

	/**
	 * When this takes depth from 0 to -1, the closing animation ends in releaseResources rather
	 * than reopening.
	 */
	public void pop() {
		this.depth--;
		startClosing();
	}

	private void startOpening() {
		this.animFrame = 0;
		this.phase = PHASE_OPENING;
	}

	private void startClosing() {
		this.animFrame = 2;
		this.phase = PHASE_CLOSING;
	}

	/**
	 * A press within Config.INPUT_DEBOUNCE of the last accepted one is turned into 0, so holding a
	 * key steps the ring at most once per interval; releases and touch coordinates pass through
	 * unchanged.
	 */
	public void layout(int pressed, int released, int x, int y) {
		if (pressed != 0) {
			if (System.currentTimeMillis()
					- this.lastSpinTime > Config.INPUT_DEBOUNCE) {
				this.lastSpinTime = System.currentTimeMillis();
			} else {
				pressed = 0;
			}
		}
		switch (this.phase) {
		case PHASE_OPENING:
			stepOpening();
			break;
		case PHASE_ACTIVE:
			handleTouch(pressed, released, x, y);
			break;
		case PHASE_CLOSING:
			stepClosing();
			break;
		default:
			break;
		}
	}

	private void stepOpening() {
		// Frames 1, 2 and 3 grow the ring; reaching 3 switches to the active phase, so input is
		// ignored until then.
		if (++this.animFrame == 3) {
			this.phase = PHASE_ACTIVE;
		}
	}

	private void stepClosing() {
		// Starting from 2, this reaches 0 on the second call, so closing takes two frames.
		if (--this.animFrame <= 0) {
			this.animFrame = 0;
			if (this.depth == -1) {
				releaseResources();
			} else {
				startOpening();
			}
		}
	}

	private void handleTouch(int pressed, int released, int x, int y) {
		int digitOffset = 0;
		int angleStep = 36;
		boolean handled = false;
		if (x != -1 && y != -1) {
			int centerX = CENTER_X;
			int centerY = CENTER_Y;
			int dialWidth = this.dialSprite.getWidth();
			int dialHeight = this.dialSprite.getHeight();
			// A touch outside a box twice the dial sprite's size in each direction from the centre
			// is tested against every slot; a touch inside that box counts as an accept.
			if (x < centerX - dialWidth || x > centerX + dialWidth
					|| y < centerY - dialHeight
					|| y > centerY + dialHeight) {
				int halfW = dialWidth >> 1;
				int halfH = dialHeight >> 1;
				for (int idx = 0; idx < this.digitOptions[this.depth].length; idx++) {
					// Slot idx sits at table argument idx times 36, so ten slots cover arguments 0
					// to 324; the table offset is multiplied by RADIUS and divided by 100.
					int cx = CENTER_X + RADIUS * AngleTable.offsetX(digitOffset) / 100;
					int cy = CENTER_Y + RADIUS * AngleTable.offsetY(digitOffset) / 100;
					if (x >= cx - halfW && x <= cx + halfW
							&& y >= cy - halfH
							&& y <= cy + halfH) {
						handled = true;
						this.digitValues[this.depth] = idx;
						break;
					}
					digitOffset += angleStep;
				}
			} else {
				// Touched the centre of the dial: treat as accept.
				handled = true;
			}
		} else if (released == Config.keyCodes[1]
				|| released == Config.keyCodes[6]) {
			handled = true;
		} else if (released == Config.keyCodes[0]) {
			pop();
		} else if (pressed == Config.keyCodes[2]
				|| pressed == Config.keyCodes[4]) {
			// Adding 10 before subtracting 1 keeps the value non-negative: slot 0 steps back to 9.
			this.digitValues[this.depth] = (this.digitValues[this.depth] + 10
					- 1) % 10;
		} else if (pressed == Config.keyCodes[3]
				|| pressed == Config.keyCodes[5]) {
			this.digitValues[this.depth] = (this.digitValues[this.depth] + 1)
					% 10;
		} else if (MainCanvas.getInstance().keyBuffer != 0) {
			// The digit is the buffered key code minus keyCodes[9]; a code one below keyCodes[9]
			// gives -1, which wraps to 9. A digit with no option behind it is ignored.
			int digit = MainCanvas.getInstance().keyBuffer
					- Config.keyCodes[9];
			if (digit < 0) {
				digit += 10;
			}
			if (digit < this.digitOptions[this.depth].length) {
				handled = true;
				this.digitValues[this.depth] = digit;
			}
		}
		if (handled) {
			if (this.depth < 3) {
				// Stepping keys can select slots 0 to 9 even when the set has fewer options, so a
				// pick is only reported when the slot holds an option.
				if (this.digitValues[this.depth] < this.digitOptions[this.depth].length) {
					this.pickedValue = this.digitOptions[this.depth]
							[this.digitValues[this.depth]];
					this.parent.onEvent(1789450000, this);
				}
			} else {
				closeScreen();
			}
		}
	}

	public void paint(Graphics g) {
		if (this.phase == PHASE_IDLE) {
			return;
		}
		// Slot distance grows with the frame: with RADIUS 70, frame 1 gives 23 and frame 2 gives
		// 46, using integer division.
		int radius = (RADIUS - this.dialSprite.getWidth() / 2) * this.animFrame / 3;
		g.drawImage(this.shadowSprite.getImage(), CENTER_X, CENTER_Y, ANCHOR_MODE);
		if (this.animFrame == 3) {
			int digitOffset = 0;
			int angleStep = 36;
			// Puts the slot-number label and the cursor just inside the lower edge of each dial
			// sprite: half the dial height, less the label height, less 5.
			int labelY = this.dialSprite.getHeight() / 2
					- this.labelSprites.getHeight() - 5;
			int labelAnchor = (Graphics.HCENTER | Graphics.TOP);
			for (int slot = 0; slot < 10; slot++) {
				int x = CENTER_X + RADIUS * AngleTable.offsetX(digitOffset) / 100;
				int y = CENTER_Y + RADIUS * AngleTable.offsetY(digitOffset) / 100;
				g.drawImage(this.dialSprite.getImage(), x, y, ANCHOR_MODE);
				if (this.digitOptions[this.depth].length > slot) {
					drawLabel(g, this.digitSprites, x, y, ANCHOR_MODE,
							this.digitOptions[this.depth][slot],
							this.keyLayoutMain);
					drawLabel(g, this.labelSprites, x, y + labelY,
							labelAnchor, slot, this.keyLayoutSub);
				}
				if (this.digitValues[this.depth] == slot) {
					this.cursor.draw(g, x, y + labelY);
				}
				digitOffset += angleStep;
			}
			// Below the top level, the centre shows the value picked at the previous level over a
			// different dial sprite.
			if (this.depth == 0) {
				g.drawImage(this.dialSprite.getImage(), CENTER_X, CENTER_Y, ANCHOR_MODE);
			} else {
				g.drawImage(this.prevDialSprite.getImage(), CENTER_X, CENTER_Y, ANCHOR_MODE);
				drawLabel(g, this.digitSprites, CENTER_X, CENTER_Y,
						ANCHOR_MODE,
						this.digitOptions[this.depth - 1][this.digitValues[this.depth - 1]],
						this.keyLayoutMain);
			}
		} else {
			if (this.animFrame > 0) {
				int digitOffset = 0;
				int angleStep = 36;
				radius = RADIUS * this.animFrame / 3;
				for (int slot = 0; slot < 10; slot++) {
					g.drawImage(this.dialSprite.getImage(), CENTER_X
							+ radius * AngleTable.offsetX(digitOffset)
							/ 100, CENTER_Y
							+ radius * AngleTable.offsetY(digitOffset)
							/ 100, ANCHOR_MODE);
					digitOffset += angleStep;
				}
			}
			g.drawImage(this.dialSprite.getImage(), CENTER_X, CENTER_Y, ANCHOR_MODE);
		}
	}

	/** Cell width, cell height and column count, decoded from the resource id. */
	private int[] buildLayout(Sprite sprite, int cellCode) {
		// Worked example: a code whose last four digits are 1608 gives 16-pixel-wide and
		// 8-pixel-high cells, and a 64-pixel-wide sheet gives 4 columns.
		int[] layout = new int[3];
		int cell = cellCode % 10000;
		layout[0] = cell / 100;
		layout[1] = cell % 100;
		layout[2] = sprite.getWidth() / layout[0];
		return layout;
	}

	private void drawLabel(Graphics g, Sprite sprite, int x, int y,
			int anchor, int index, int[] layout) {
		// Cells are taken row by row: with 4 columns, index 6 is column 2 of row 1.
		sprite.drawRegion(g, index % layout[2] * layout[0], index / layout[2]
				* layout[1], layout[0], layout[1], 0, x, y, anchor);
	}

	public int getPickedValue() {
		return this.pickedValue;
	}

	public int getDepth() {
		return this.depth;
	}
}
