/*
 * Abstract holder of a settable int value and a count.
 */
package unnamed;

public abstract class Record2 {
    public abstract int getValue();
    public abstract void setValue(int value);
    public abstract int getCount();
}
