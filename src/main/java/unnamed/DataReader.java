/*
 * Reads bytes, shorts, ints and length-prefixed UTF-8 strings in sequence from an in-memory byte
 * array, decoding the numbers through StringUtil.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class DataReader extends ByteArrayInputStream {
    public DataReader(byte[] arr) {
        super(arr);
    }

    public byte readByte() {
        // At end of stream read() returns -1, which casts to byte -1.
        return (byte)read();
    }

    public short readShort() {
        byte[] arr = new byte[2];
        // If fewer bytes remain, the missing bytes stay zero before decoding.
        read(arr, 0, 2);
        short result = StringUtil.readShort(arr,0);
        return result;
    }

    public int readInt() {
        byte[] arr = new byte[4];
        read(arr, 0, 4);
        int result = StringUtil.readInt(arr, 0);
        return result;
    }

    // length-prefixed UTF-8 string
    public String readString() throws UnsupportedEncodingException {
        // The mask makes the 16-bit prefix unsigned, so a prefix of -1 means 65535 bytes rather
        // than a negative array size.
        int len = readShort() & 0xFFFF;
        byte[] arr = new byte[len];
        read(arr, 0, len);
        return new String(arr, "UTF-8");
    }
}
