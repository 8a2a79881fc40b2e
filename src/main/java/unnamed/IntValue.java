/*
 * Wraps one int as a Record2: getCount returns the stored number, getValue always returns 4, and
 * toString gives the number in decimal.
 */
package unnamed;

// IntValue -- 4-byte integer wrapper record

public class IntValue extends Record2 {
    public int value = 0;

    public IntValue(final int value) {
        this.value = value;
    }
    public void setValue(final int value) {
        this.value = value;
    }

    public int getValue() {
        return 4;
    }

    public int getCount() {
        return this.value;
    }

    public String toString() {
        final String s = String.valueOf(this.value);
        return s;
    }
}
