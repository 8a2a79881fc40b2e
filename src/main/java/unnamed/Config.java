package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static settings of the client: fonts, key codes, colours, layout sizes of the 240x320 screen,
 * timings, flags, the values screens send with their list requests, and the protocol's XOR key.
 */
public class Config
{
    /**
     * This is the default font of text drawn without a font of its own.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** The font of small marks drawn beside digit images, such as the point of a number. */
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * MIDP key codes by meaning: 0 right soft key (back), 1 left soft key (OK), 2 left, 3 right,
     * 4 up, 5 down, 6 fire, 7 '*', 8 '#', 9 to 18 the digits 0 to 9.
     */
    public static short[] keyCodes = {-7, -6, -3, -4, -1, -2, -5, 42, 35, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
    /** Key codes a touch on the soft-key areas stands for: 0 the left area, 1 the right area. */
    public static int[] softKeyCodes = {-6, -7};
    /** Size of each soft-key area in the bottom corners of the screen. */
    public static int softKeyWidth = 60;
    /**
     * Each soft-key area is 60 by 30 pixels on the 240x320 screen: x below 60 or from 180 up, and
     * y from 290 down to the bottom.
     */
    public static int softKeyHeight = 30;

    /**
     * Colours are 0xRRGGBB values, as Graphics.setColor takes them.
     */
    public static int backgroundColor = 0x1A1008;
    public static int highlightColor = 0x2E5C9A;
    public static int shadowColor = 0x0A1A33;
    public static int lineColor = 0xA08050;
    public static int lineShadowColor = 0x402810;
    public static int tileColor = 0x3A2A1A;
    public static int defaultPanelColor = 1363;
    public static int barColor = 0x30A0E0;
    public static int frameFillColor = 0x2A1C10;
    public static int frameLightColor = 0xC8A060;
    public static int frameShadowColor = 0x5A3A1A;
    public static int frameLight = 0x4A3520;
    public static int frameDark = 0xC8A060;
    public static int textColor = 0xFFFFFF;
    public static int windowBorderColor = 0xC8A060;
    public static int windowFillColor = 0x1E140A;
    public static int windowInnerBorderColor = 0x5A3A1A;
    public static int colorOn = 0xFFFF00;
    public static int colorOff = 0xFFFFFF;
    public static int outlineColor = 0xFFCC00;

    /** Distance of the footer text's top from the bottom of the screen. */
    public static int textOffset = 18;
    /** Height of the footer line that popups and lists keep clear of. */
    public static int FOOTER_HEIGHT = 20;
    public static int MARGIN = 20;
    /**
     * Text is anchored at its top-left corner, so the x and y values given are that corner.
     */
    public static int TEXT_ANCHOR = Graphics.TOP | Graphics.LEFT;
    /** Colour index (GameText.colorValues) of plain text parts. */
    public static byte TEXT_KIND = 0;

    /** Pointer and key actions closer together than this (ms) are dropped. */
    public static long actionCooldown = 150L;
    /** Dial presses closer together than this (ms) are dropped. */
    public static long INPUT_DEBOUNCE = 200L;

    public static boolean debugMode = false;
    public static boolean testMode = false;
    public static boolean autoInvite = false;
    public static boolean rejectTeam = false;

    /** Rows per page of the pet shop list. */
    public static byte pageSize = 6;
    /** Rows per page of the member lists, set from the list widget when the window opens. */
    public static byte pageIndex = 6;
    public static byte serverId = 1;
    public static byte playerSlot = 1;
    public static byte playerRank = 6;
    public static byte playerLevelCap = 100;
    public static byte clientType = 1;

    /** Status ranges (inclusive) of the badge frames, frame i for range i. */
    public static int[][] levelRanges = {{1, 99}, {100, 299}, {300, 599}, {600, 999}, {1000, 1999},
            {2000, 3999}, {4000, 6999}, {7000, 9999}, {10000, 19999}, {20000, Integer.MAX_VALUE}};

    /**
     * Battle positions of the ten slots of each side, x in row 0 and y in row 1, by slot - 1.
     * Slots 1 to 5 are the front row (5, 3, 1, 2, 4 from left to right), 6 to 10 the back row.
     * The player's side stands in the lower half, the enemy in the upper half.
     */
    public static short[][] ownSlots = {
            {120, 160, 80, 200, 40, 130, 170, 90, 210, 50},
            {200, 200, 200, 200, 200, 250, 250, 250, 250, 250}};
    /**
     * The front rows of the two sides share the same x values. Each back row is 20 pixels left of
     * the enemy's front pattern, and it lies farther from the middle of the screen: enemy y 75
     * against 120, own y 250 against 200.
     */
    public static short[][] enemySlots = {
            {120, 160, 80, 200, 40, 110, 150, 70, 190, 30},
            {120, 120, 120, 120, 120, 75, 75, 75, 75, 75}};

    /** Rolling XOR key of the protocol's socket framing. */
    public static byte[] xorKey = {(byte) 0x5A, (byte) 0x3C, (byte) 0x69, (byte) 0x1E, (byte) 0x77, (byte) 0x2B, (byte) 0x48, (byte) 0x13};

    /**
     * The constructor is private, so Config is never instantiated; it holds only static settings.
     */
    private Config()
    {
    }
}
