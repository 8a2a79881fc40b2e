package unnamed;

/**
 * An int setting with its bounds (GameState.scaleRange, zoomRange, speedRange): a current value
 * and the lowest and highest value it may take.
 */
public class Range {
    /**
     * Nothing here keeps value between min and max; callers must.
     */
    public int value;
    public int min;
    public int max;

    public Range(int value, int min, int max) {
        this.value = value;
        this.min = min;
        this.max = max;
    }
}
