package unnamed;

/**
 * One piece of a RichText line: kind 0 icon, 1 text, 2 colour change, 3 line-height mark, 5 line
 * break. A focusable piece records its last drawn hit box in hp, mp (x, y) and exp, gold (width,
 * height).
 */
public class RichSegment {
    public byte kind;
    /** Text that is drawn (kind 1). */
    public String label;
    /** Text a selected link hands on (kind 1). */
    public String text;
    public int count;
    /** Link slot compared with the focus id. */
    public int slot;
    /** Icon code (kind 0), colour index (kind 2). */
    public long value;
    /** 2 clickable icon, 4 clickable text, 8 icon that is never focusable. */
    public byte flags;
    public int level;
    /**
     * These four hold the hit box only after the piece has been drawn; before that they are 0.
     */
    public int hp;
    public int mp;
    public int exp;
    public int gold;

    /**
     * A text piece (kind 1).
     */
    public RichSegment(String label, int count, String text, int slot, long value, byte flags) {
        // Text pieces are always kind 1; level and the hit box start at 0.
        this.kind = 1;
        this.label = label;
        this.count = count;
        this.text = text;
        this.slot = slot;
        this.value = value;
        this.flags = flags;
    }

    /**
     * Any other piece: kind, link slot, value, count, level and flags.
     */
    public RichSegment(byte kind, int slot, long value, int count, int level, byte flags) {
        // label and text stay null here, so only pieces from the other constructor carry text.
        this.kind = kind;
        this.slot = slot;
        this.value = value;
        this.count = count;
        this.level = level;
        this.flags = flags;
    }
}
