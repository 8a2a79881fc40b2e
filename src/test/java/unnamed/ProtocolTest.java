/*
 * Builds one packet of mixed values, checks that StringUtil.encode applied twice restores the
 * bytes, then parses the plain bytes back through MessageSender and compares each value by
 * position.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The wire format the jobs rest on: what Packet writes, MessageSender reads back; the protocol's XOR undoes itself. */
public class ProtocolTest {
    @Test
    public void taggedValuesReadBackAndTheXorUndoesItself() throws Throwable {
        GameHarness.run(ProtocolTest.class, "steps");
    }

    public static void steps() throws Exception {
        Packet packet = new Packet();
        packet.writeInt(1080);
        packet.writeShort(2);
        packet.writeString("勇者Ivy");
        packet.writeByte(-3);
        packet.writeIntValue(-70000);
        byte[] plain = packet.build();

        // encode changes the array it is given, so a copy keeps the plain bytes for comparison.
        byte[] sent = (byte[]) plain.clone();
        StringUtil.encode(sent);
        assertFalse(java.util.Arrays.equals(plain, sent));
        StringUtil.encode(sent);
        assertArrayEquals(plain, sent);

        // The opcode is read first; readValues then parses every remaining value in the order
        // written.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
        assertEquals(1080, in.readUnsignedShort());
        MessageSender message = MessageSender.getInstance();
        message.clearValues();
        message.readValues(in);
        assertEquals(4, message.values.size());
        assertEquals(2, message.getShort(0));
        assertEquals("勇者Ivy", message.getString(1));
        assertEquals(-3, message.getByte(2));
        assertEquals(-70000, message.getIntAt(3));
    }
}
