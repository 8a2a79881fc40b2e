package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Other players: a second client (a plain socket speaking the protocol) enters the same stage;
 * each client is told of the other (1002), its moves (1005) make it walk on the game's map, and
 * when it disconnects it leaves the map (1003).
 */
public class OtherPlayersTest {
    static DataInputStream in;
    static DataOutputStream out;

    @Test
    public void playersAppearWalkAndLeave() throws Throwable {
        GameHarness.run(OtherPlayersTest.class, "steps");
    }

    public static void steps() throws Exception {
        final MainCanvas2 player = GameHarness.enterGame("amy", "Amy");
        GameScene.displayMode = 0;
        Socket socket = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("standin.port")));
        socket.setSoTimeout(15000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        out.write(new byte[]{'B', '1'});
        send(1400, new Object[]{new Byte((byte) 2), "bob", "pw", "01380000000", new Integer(0)});
        send(1051, new Object[]{"bob", "pw", "127.0.0.1:" + System.getProperty("standin.port"), new Integer(1), new Byte((byte) 0)});
        send(1080, new Object[]{new Short((short) 2), "Bob", new Short((short) 100), new Byte((byte) 0)});
        final int id = ((Integer) await(1080).get(8)).intValue();
        send(1080, new Object[]{new Short((short) 0), new Integer(id)});
        assertEquals(new Integer(player.getFlags()), await(1002).get(1));

        GameHarness.waitFor("Bob on the map", new GameHarness.Condition() {
            public boolean holds() {
                return GameMap.getInstance().drawList.contains(GameState.findTileById(id));
            }
        });
        final Format bob = GameState.findTileById(id);
        assertEquals("Bob", bob.getName());
        assertEquals(GameMap.getInstance().tileToIso(5, 5).x, bob.pixelX);

        send(1005, new Object[]{new Integer(id), new Byte((byte) 3), new Byte((byte) 0), new Short((short) 6), new Short((short) 5), new Integer(10000)});
        GameHarness.waitFor("Bob walking to 6,5", new GameHarness.Condition() {
            public boolean holds() {
                return bob.tileX == 6 && bob.tileY == 5 && bob.pixelX == GameMap.getInstance().tileToIso(6, 5).x;
            }
        });

        GameHarness.hold(5, 300);
        assertEquals(new Integer(player.getFlags()), await(1005).get(0));

        socket.close();
        GameHarness.waitFor("Bob gone", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.findTileById(id) == null;
            }
        });
        assertTrue(GameHarness.serverLog().indexOf("1003 {B 0, I " + id + "}") > 0);
    }

    /** One message as the client frames it: Byte, Short, Integer and String values. */
    static void send(int command, Object[] values) throws Exception {
        Packet packet = new Packet();
        packet.writeInt(command);
        for (int i = 0; i < values.length; ++i) {
            Object v = values[i];
            if (v instanceof Byte) {
                packet.writeByte(((Byte) v).byteValue());
            } else if (v instanceof Short) {
                packet.writeShort(((Short) v).shortValue());
            } else if (v instanceof Integer) {
                packet.writeIntValue(((Integer) v).intValue());
            } else {
                packet.writeString((String) v);
            }
        }
        byte[] message = packet.build();
        StringUtil.encode(message);
        out.writeShort(message.length + 2);
        out.write(message);
    }

    /** Reads messages until one of the command; returns its values. */
    static List await(int command) throws Exception {
        while (true) {
            byte[] message = new byte[in.readUnsignedShort() - 2];
            in.readFully(message);
            StringUtil.encode(message);
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(message));
            if (d.readUnsignedShort() != command) {
                continue;
            }
            List values = new ArrayList();
            for (int tag; (tag = d.read()) != -1;) {
                values.add(tag == 2 ? (Object) new Byte(d.readByte()) : tag == 3 ? (Object) new Short(d.readShort())
                        : tag == 4 ? (Object) new Integer(d.readInt()) : d.readUTF());
            }
            return values;
        }
    }
}
