/*
 * A Record2 holding text in a StringBuffer; it reports type code 6 and count 0, so
 * Packet.writeRecord sends it as a tagged string through toString.
 */
package unnamed;

public class StringValue extends Record2 {
    private StringBuffer text;

    public StringValue(String text) {
        this.text = new StringBuffer(text);
    }

    public StringValue(String copy1, String copy2) {
        this.text = new StringBuffer(copy1);
        this.text.append(copy2);
    }

    /**
     * Replaces the text with an empty buffer; nSize sets only its capacity.
     */
    public void setValue(int nSize) {
        this.text = new StringBuffer(nSize);
    }

    public String getString() {
        if(this.text != null)
            return this.text.toString();
        return null;
    }

    public int getValue() {
        return 6;
    }

    public int getCount() {
        return 0;
    }

    public String toString() {
        return this.text.toString();
    }
}
