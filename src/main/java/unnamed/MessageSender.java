/*
 * Singleton that decodes a stream of tagged values into a shared Vector and encodes outgoing
 * commands as packets. readValues reads a tag byte, then the payload that tag selects, until end
 * of stream or an IOException. Values pile up across calls until clearValues. The getters cast the
 * element at an index to the wrapper they expect and return 0 or null past the end. Every send
 * variant writes the command int and then its arguments in parameter order, builds the packet and
 * posts it on PacketHandler.connection.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class MessageSender {
	/**
	 * Created on the first getInstance call.
	 */
	public static MessageSender instance;
	/**
	 * Public and returned as-is by getValues, so every caller sees and changes the same list.
	 */
	public Vector values = new Vector();

	private MessageSender() {
	}

	public static MessageSender getInstance() {
		if (instance == null)
			instance = new MessageSender();

		return instance;
	}

	public void readValues(DataInputStream stream) {
		try {
			int k = 0;
			do {
				// read returns -1 at end of stream; after the byte cast, a tag byte of 0xFF is
				// also -1 and ends the loop.
				byte b = (byte) stream.read();
				if (b == -1)
					break;
				Object value;
				// Tag 6 is a string, tags 1 and 3 are shorts, tags 4 and 5 are ints, tag 2 is a
				// byte and tag 7 is a length-prefixed byte array. Any other tag reads no payload,
				// so the next byte is taken as a tag.
				switch (b) {
				case 6:
					value = new StringValue(NetworkThread.readString(stream));
					values.addElement(value);
					break;

				case 1:
					// readShort sign-extends into k, and the cast back to short restores the
					// original value.
					k = stream.readShort();
					values.addElement(new ShortValue((short) k));
					break;

				case 3:
					k = stream.readShort();
					values.addElement(new ShortValue((short) k));
					break;

				case 4:
				case 5:
					k = stream.readInt();
					values.addElement(new IntValue(k));
					break;

				case 2:
					byte m = stream.readByte();
					values.addElement(new ByteItem(m));
					break;

				case 7:
					// The 16-bit length goes through unsignedShort before the array is allocated.
					value = new byte[StringUtil
							.unsignedShort(stream.readShort())];
					// readFully waits until the whole length has been read.
					stream.readFully((byte[]) value);
					values.addElement(value);
				}
			} while (true);
		} catch (IOException e) {
		}
	}

	public byte getByte(int index) {
		// Past the end this returns 0; the element there must be a ByteItem, or the cast fails.
		if (index < values.size())
			return ((ByteItem) values.elementAt(index)).value;
		return 0;
	}

	public short getShort(int index) {
		if (index < values.size())
			return ((ShortValue) values.elementAt(index)).value;
		return 0;
	}

	/**
	 * Same as getIntValue: both return getCount of the element read as a Record2.
	 */
	public int getIntAt(int index) {
		if (index < values.size())
			return ((Record2) values.elementAt(index)).getCount();

		return 0;
	}

	public int getIntValue(int index) {
		if (index < values.size())
			return ((Record2) values.elementAt(index)).getCount();
		return 0;
	}

	public String getString(int index) {
		if (index < values.size())
			return ((StringValue) values.elementAt(index)).getString();
		return null;
	}

	public byte[] getBytes(int index) {
		// Returns the stored array itself, so changes to it show up in values.
		if (index < values.size())
			return (byte[]) values.elementAt(index);
		return null;
	}

	public Record2 getObject(int index) {
		if (index < values.size())
			return (Record2) values.elementAt(index);
		return null;
	}

	public Vector getValues() {
		return values;
	}

	public void clearValues() {
		values.removeAllElements();
	}

	/**
	 * Layout is the command int followed by each record's own encoding; the overloads below differ
	 * only in how many records they write.
	 */
	public void send(int command, Record2 record) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record);
		PacketHandler.connection.post(packet.build());
	}

	public void send(int command, Record2 record1, Record2 record2) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record1);
		packet.writeRecord(record2);
		PacketHandler.connection.post(packet.build());
	}

	public void send(int command, Record2 record1, Record2 record2, Record2 record3) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record1);
		packet.writeRecord(record2);
		packet.writeRecord(record3);
		PacketHandler.connection.post(packet.build());
	}

	public void send(int command, Record2 record1, Record2 record2, Record2 record3, Record2 record4) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record1);
		packet.writeRecord(record2);
		packet.writeRecord(record3);
		packet.writeRecord(record4);
		PacketHandler.connection.post(packet.build());
	}

	public void send(int command, Record2 record1, Record2 record2, Record2 record3, Record2 record4, Record2 record5) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record1);
		packet.writeRecord(record2);
		packet.writeRecord(record3);
		packet.writeRecord(record4);
		packet.writeRecord(record5);
		PacketHandler.connection.post(packet.build());
	}

	public void send(int command, Record2 record1, Record2 record2, Record2 record3, Record2 record4, Record2 record5, Record2 record6) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record1);
		packet.writeRecord(record2);
		packet.writeRecord(record3);
		packet.writeRecord(record4);
		packet.writeRecord(record5);
		packet.writeRecord(record6);
		PacketHandler.connection.post(packet.build());
	}

	public void send(int command, Record2 record1, Record2 record2, Record2 record3, Record2 record4, Record2 record5, Record2 record6, Record2 record7) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record1);
		packet.writeRecord(record2);
		packet.writeRecord(record3);
		packet.writeRecord(record4);
		packet.writeRecord(record5);
		packet.writeRecord(record6);
		packet.writeRecord(record7);
		PacketHandler.connection.post(packet.build());
	}

	public void send(int command, Record2 record1, Record2 record2, Record2 record3, Record2 record4, Record2 record5, Record2 record6, Record2 record7, Record2 record8) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record1);
		packet.writeRecord(record2);
		packet.writeRecord(record3);
		packet.writeRecord(record4);
		packet.writeRecord(record5);
		packet.writeRecord(record6);
		packet.writeRecord(record7);
		packet.writeRecord(record8);
		PacketHandler.connection.post(packet.build());
	}

	/**
	 * The fixed records go first and then every array element in order; an empty array adds
	 * nothing after them.
	 */
	public void sendArray(int command, Record2 record, Record2[] records) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record);
		for (int i = 0; i < records.length; i++)
			packet.writeRecord(records[i]);
		PacketHandler.connection.post(packet.build());
	}

	public void sendTwoArray(int command, Record2 record1, Record2 record2, Record2[] records) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record1);
		packet.writeRecord(record2);
		for (int i = 0; i < records.length; i++)
			packet.writeRecord(records[i]);
		PacketHandler.connection.post(packet.build());
	}

	public void sendThreeArray(int command, Record2 record1, Record2 record2, Record2 record3, Record2[] records) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record1);
		packet.writeRecord(record2);
		packet.writeRecord(record3);
		for (int i = 0; i < records.length; i++)
			packet.writeRecord(records[i]);
		PacketHandler.connection.post(packet.build());
	}

	public void sendFourArray(int command, Record2 record1, Record2 record2, Record2 record3, Record2 record4, Record2[] records) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeRecord(record1);
		packet.writeRecord(record2);
		packet.writeRecord(record3);
		packet.writeRecord(record4);
		for (int i = 0; i < records.length; i++)
			packet.writeRecord(records[i]);
		PacketHandler.connection.post(packet.build());
	}

	public void send(int command, short shortValue) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeShort(shortValue);
		PacketHandler.connection.post(packet.build());
	}

	/**
	 * The command uses writeInt and the payload int uses writeIntValue, two separate Packet
	 * methods.
	 */
	public void sendShortInt(int command, short shortValue, int intValue) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeShort(shortValue);
		packet.writeIntValue(intValue);
		PacketHandler.connection.post(packet.build());
	}

	public void sendByte(int command, byte byteValue) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeByte(byteValue);
		PacketHandler.connection.post(packet.build());
	}

	/**
	 * Writes the byte, the int and then the second byte, in that order after the command.
	 */
	public void sendByteIntByte(int command, byte byteValue1, int intValue, byte byteValue2) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeByte(byteValue1);
		packet.writeIntValue(intValue);
		packet.writeByte(byteValue2);
		PacketHandler.connection.post(packet.build());
	}

	public void sendByteIntInt(int command, byte byteValue, int intValue1, int intValue2) {
		Packet packet = new Packet();
		packet.writeInt(command);
		packet.writeByte(byteValue);
		packet.writeIntValue(intValue1);
		packet.writeIntValue(intValue2);
		PacketHandler.connection.post(packet.build());
	}
}
