/*
 * Serializes one outgoing message into an in-memory buffer. writeInt starts a message by clearing
 * the buffer and writing its id, the typed writers append tagged values, and build returns the
 * bytes written so far. Only writeInt resets the buffer, so it must come first for each message.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds one outgoing message: a 2-byte id, then tagged values, each a type byte (2 byte, 3 short,
 * 4 int, 6 string) and its big-endian payload. E.g. writeInt(5) then writeShort(7) gives
 * 00 05 03 00 07.
 */
public class Packet {
    /**
     * Shared by every message this object builds; cleared only by writeInt.
     */
    private ByteArrayOutputStream _baos = new ByteArrayOutputStream();
    private DataOutputStream _dos = new DataOutputStream(_baos);


    public void writeInt(int packetId) {
        try {
            _baos.reset();
            // The id goes out untagged, as its low 16 bits.
            _dos.writeShort(packetId);
        } catch (IOException ie) {
        }
    }

    public void writeString(String str) {
        try {
            byte[] vbs = str.getBytes("UTF-8");
            _dos.writeByte(6);
            // The length counts UTF-8 bytes, not characters: "é" gives 06 00 02 C3 A9.
            _dos.writeShort(vbs.length);
            _dos.write(vbs, 0, vbs.length);
        } catch (IOException ie) {
        }
    }

    public void writeByte(int val) {
        try {
            _dos.writeByte(2);
            _dos.writeByte(val);
        } catch (IOException ie) {
        }
    }

    public void writeShort(int val) {
        try {
            _dos.writeByte(3);
            _dos.writeShort(val);
        } catch (IOException ie) {
        }
    }

    public void writeIntValue(int val) {
        try {
            _dos.writeByte(4);
            _dos.writeInt(val);
        } catch (IOException ie) {
        }
    }

    /**
     * Dispatches on the value's type code. Codes 4 and 5 both go out as a 4-byte int with tag 4,
     * and any other code writes nothing.
     */
    public void writeRecord(Record2 value) {
        switch (value.getValue()) {
            case 2:
                writeByte(value.getCount());
                break;
            case 3:
                writeShort(value.getCount());
                break;
            case 4:
            case 5:
                writeIntValue(value.getCount());
                break;
            case 6:
                writeString(value.toString());
                break;
        }
    }

    /**
     * Does not reset, so calling it twice returns the same bytes.
     */
    public byte[] build() {
        return _baos.toByteArray();
    }
}
