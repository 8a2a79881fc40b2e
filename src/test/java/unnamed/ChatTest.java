package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

/**
 * Chat (21): a line typed in the chat window goes out on its channel (2026) and comes back to the
 * sender and to a second client in the game (a plain HTTP client here); that client's world and
 * private lines reach the open window, which shows them; the scene's text form sends too.
 */
public class ChatTest {
    @Test
    public void linesGoOutOnTheirChannelAndReachTheOpenWindow() throws Throwable {
        GameHarness.run(ChatTest.class, "steps");
    }

    public static void steps() throws Exception {
        GameHarness.enterGame("cia", "Cia");
        Client bob = new Client();
        bob.send(bob.msg(1400).b(2).s("bob").s("pw").s("01380000001").i(0));
        bob.send(bob.msg(1051).s("bob").s("pw").s("127.0.0.1:" + System.getProperty("standin.port")).i(1).b(1));
        Vector created = bob.send(bob.msg(1080).h(2).s("Bob").h(101).b(0));
        bob.send(bob.msg(1080).h(0).i(((Integer) ((Vector) created.lastElement()).elementAt(9)).intValue()));

        // player dial 16 (chat) and its entry 16
        GameHarness.dial(6, new int[] {1, 0});
        GameHarness.waitForTop(ChatPanel.class);
        // the window stays on top: each frame takes it out of the stack and puts it back
        ChatPanel open = null;
        while (open == null) {
            open = (ChatPanel) UiManager.getInstance().getScreen(21);
        }
        final ChatPanel chat = open;
        // the world channel, as the channel grid's arrow keys choose it (a held key repeats there)
        ((ItemGrid) chat.getWidget(21015)).setSelectedIndex(1);
        chat.applyMode(-1);
        assertEquals(1, GameState2.getInstance().chatTarget);
        GameHarness.type(21001, "hello");
        Vector heard = bob.waitFor(2001);
        assertEquals("*0hello", heard.elementAt(1));
        assertEquals("Cia", heard.elementAt(2));

        bob.send(bob.msg(2026).s("hi Cia").s("").s("Bob").b(1));
        bob.send(bob.msg(2026).s("psst").s("Cia").s("Bob").b(2));
        assertEquals("hi Cia", bob.waitFor(2001).elementAt(1));
        assertEquals("psst", bob.waitFor(2002).elementAt(1));
        final ItemPanel lines = (ItemPanel) chat.getWidget(21003);
        GameHarness.waitFor("Bob's world line in the open window", new GameHarness.Condition() {
            public boolean holds() {
                return lines.getItemCount() == 2 && GameState2.getInstance().prefixField.contains("Bob:hi Cia")
                        && GameState2.getInstance().lastNameField.size() == 1;
            }
        });
        assertEquals("Cia:*0hello", GameState2.getInstance().prefixField.elementAt(0));
        assertEquals("Bob:psst", GameState2.getInstance().lastNameField.lastElement());
        assertTrue(GameState2.getInstance().nameList.contains("Bob"));

        // back in the scene, its text form (system dial 27) speaks on the same channel
        GameHarness.press(0);
        GameHarness.waitFor("the chat window to close", new GameHarness.Condition() {
            public boolean holds() {
                return UiManager.getInstance().getScreen(21) == null && GameHarness.top() instanceof GameScene;
            }
        });
        GameHarness.dial(0, new int[] {5});
        GameHarness.waitFor("the text form", new GameHarness.Condition() {
            public boolean holds() {
                return TextInputForm.current != null;
            }
        });
        ((javax.microedition.lcdui.TextField) TextInputForm.current.get(0)).setString("bye");
        TextInputForm.current.finish(true);
        assertEquals("*0bye", bob.waitFor(2001).elementAt(1));
    }

    /** A message: u16 id, then tagged values (2 byte, 3 short, 4 int, 6 string). */
    static class Out extends ByteArrayOutputStream {
        DataOutputStream d = new DataOutputStream(this);

        Out b(int x) throws Exception {
            d.writeByte(2);
            d.writeByte(x);
            return this;
        }

        Out h(int x) throws Exception {
            d.writeByte(3);
            d.writeShort(x);
            return this;
        }

        Out i(int x) throws Exception {
            d.writeByte(4);
            d.writeInt(x);
            return this;
        }

        Out s(String x) throws Exception {
            byte[] u = x.getBytes("UTF-8");
            d.writeByte(6);
            d.writeShort(u.length);
            d.write(u);
            return this;
        }
    }

    /** A second player: the stand-in's HTTP batches, u16 length | I session A | I B | B count | messages. */
    static class Client {
        int a, b;
        Vector inbox = new Vector();

        Out msg(int cmd) throws Exception {
            Out m = new Out();
            m.d.writeShort(cmd);
            return m;
        }

        /** Sends one message (or none) and returns what came back, each message a Vector: id, values. */
        Vector send(Out m) throws Exception {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            byte[] message = m == null ? new byte[0] : m.toByteArray();
            d.writeShort(9 + (m == null ? 0 : 2 + message.length));
            d.writeInt(a);
            d.writeInt(b);
            d.writeByte(m == null ? 0 : 1);
            if (m != null) {
                d.writeShort(2 + message.length);
                d.write(message);
            }
            Socket socket = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("standin.port")));
            OutputStream out = socket.getOutputStream();
            out.write(("POST / HTTP/1.1\r\nContent-Length: " + body.size() + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(body.toByteArray());
            InputStream in = socket.getInputStream();
            while (!readLine(in).equals("")) {
            }
            DataInputStream r = new DataInputStream(in);
            r.readUnsignedShort();
            a = r.readInt();
            b = r.readInt();
            Vector got = new Vector();
            for (int n = r.readUnsignedByte(); n > 0; --n) {
                byte[] one = new byte[r.readUnsignedShort() - 2];
                r.readFully(one);
                got.addElement(decode(one));
            }
            socket.close();
            inbox.addAll(got);
            return got;
        }

        /** Polls until a message of this id arrives, and returns its values. */
        Vector waitFor(int cmd) throws Exception {
            for (int i = 0; i < 100; ++i) {
                for (int k = 0; k < inbox.size(); ++k) {
                    Vector m = (Vector) inbox.elementAt(k);
                    if (((Integer) m.elementAt(0)).intValue() == cmd) {
                        inbox.removeElementAt(k);
                        m.removeElementAt(0);
                        return m;
                    }
                }
                send(null);
                Thread.sleep(100);
            }
            throw new AssertionError("no " + cmd + " for the second client");
        }

        static Vector decode(byte[] one) throws Exception {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(one));
            Vector m = new Vector();
            m.addElement(Integer.valueOf(in.readUnsignedShort()));
            for (int t; (t = in.read()) != -1;) {
                if (t == 2) {
                    m.addElement(Integer.valueOf(in.readByte()));
                } else if (t == 3) {
                    m.addElement(Integer.valueOf(in.readShort()));
                } else if (t == 4) {
                    m.addElement(Integer.valueOf(in.readInt()));
                } else {
                    byte[] s = new byte[in.readUnsignedShort()];
                    in.readFully(s);
                    m.addElement(new String(s, "UTF-8"));
                }
            }
            return m;
        }

        static String readLine(InputStream in) throws Exception {
            StringBuffer sb = new StringBuffer();
            for (int c; (c = in.read()) != '\n';) {
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            return sb.toString();
        }
    }
}
