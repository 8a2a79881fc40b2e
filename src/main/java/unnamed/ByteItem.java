package unnamed;

/**
 * Byte field for MessageSender. getValue returns the tag 2, which Packet.writeValue sends as one
 * byte, and getCount returns the value.
 */
public class ByteItem extends Record2 {
    public byte value = 0;

    public ByteItem(byte value) {
        this.value = value;
    }

    public void setValue(int newValue) {
        // The int is cut to its low byte: 300 is stored as 44 and 200 as -56.
        this.value = (byte) newValue;
    }

    public int getValue() {
        return 2;
    }

    public int getCount() {
        // The byte is sign-extended, so a value set from 200 comes back as -56.
        return this.value;
    }

    public String toString() {
        return String.valueOf(this.value);
    }
}
