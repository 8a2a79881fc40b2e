package unnamed;

/**
 * Cosine and sine of whole degrees, scaled by 100, for placing the options of a dial
 * (DigitPicker: 36 degrees apart for ten slots). Angles wrap at 360; negative angles count back.
 */
public class AngleTable {
    /**
     * Whole degrees only, so both tables hold 360 entries indexed 0 to 359; index() keeps every
     * lookup in that range.
     */
    private static final int[] COS = new int[360];
    private static final int[] SIN = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            double r = Math.toRadians(i);
            COS[i] = round(Math.cos(r) * 100);
            SIN[i] = round(Math.sin(r) * 100);
        }
    }

    private static int round(double d) {
        // Halves round up: 0.5 gives 1 and -0.5 gives 0.
        return (int) Math.floor(d + 0.5);
    }

    private static int index(int degrees) {
        // Java's % keeps the sign of the left side, so -30 % 360 is -30, and adding 360 gives 330.
        int i = degrees % 360;
        if (i < 0)
            i += 360;
        return i;
    }

    /** Horizontal offset of the dial position at this angle: cos * 100. */
    public static int offsetX(int degrees) {
        return COS[index(degrees)];
    }

    /** Vertical offset of the dial position at this angle: sin * 100. */
    public static int offsetY(int degrees) {
        return SIN[index(degrees)];
    }
}
