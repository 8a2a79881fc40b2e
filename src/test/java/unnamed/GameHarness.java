package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the stand-in server (stubs/StandInServer.java) on a free port of 127.0.0.1,
 * then the real MyMidlet under MicroEmulator's headless device with a JAD whose Server-Address
 * points at it, and drives the game through its own canvas and screens. MicroEmulator loads the
 * game's classes with its own class loader, so a test's steps run as a static method of the test
 * class loaded through that loader (run), where they see the classes the game runs.
 */
public final class GameHarness {
    /**
     * Non-null once start has run; start then returns at once, so the server and the emulator are
     * shared by every test in the JVM.
     */
    static Process server;
    static int port;
    /** The items in the bag of a new role (GameState.cards: the stand-in's itemsOf, less the worn
     *  armour and the temporary bag's box, with the spare equipment of the role's pets). */
    static final int BAG_ITEMS = 25;

    private GameHarness() {
    }

    /** Starts the stand-in and the game once per test JVM, then runs testClass.steps() in the game's class loader. */
    public static synchronized void run(Class testClass, String steps) throws Throwable {
        start();
        // The game's classes were loaded through this loader, so loading the test class again
        // there gives steps the same statics (GameState, UiManager) that the running game uses.
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        try {
            loader.loadClass(testClass.getName()).getMethod(steps).invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the steps' own failure, so JUnit reports the assertion rather than the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    private static void start() throws Exception {
        if (server != null) {
            return;
        }
        // Port 0 asks the OS for a free port; the socket is closed again so the server can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File log = new File("target/standin-" + port + ".log");
        // These are passed as system properties, which all class loaders share, unlike this
        // class's statics; serverLog and Peer read them from the game's loader.
        System.setProperty("standin.log", log.getPath());
        System.setProperty("standin.port", String.valueOf(port));
        // a test may ask for roles of a higher level (the stand-in's --level)
        String level = System.getProperty("standin.level", "1");
        // The java launcher runs the single source file directly; its output goes to the log file
        // that waitForServer searches.
        server = new ProcessBuilder("java", "stubs/StandInServer.java", String.valueOf(port), "--level", level)
                .redirectErrorStream(true).redirectOutput(log).start();
        // The server process ends with the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        // Polls every 100 ms for up to 30 s until the server accepts a connection, so the game
        // never starts before the server listens.
        long until = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > until) {
                    throw new IllegalStateException("stand-in server did not start, see " + log);
                }
                Thread.sleep(100);
            }
        }
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // Server-Address makes the game connect to this server; Channel-Mode comes from
            // channel.mode and is 0 by default.
            out.write("MIDlet-1: Game,,work.main.MyMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: unnamed\n"
                    + "MIDlet-Version: 1.0\nServer-Address: 127.0.0.1:" + port + "\nChannel-Mode: " + System.getProperty("channel.mode", "0") + "\n");
        }
        // Record stores are kept in memory, so no saved state carries over between runs.
        final String[] args = {"--rms", "memory", "--device", "device/240x320.xml",
                "--propertiesjad", jad.getPath(), "work.main.MyMidlet"};
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // Daemon, so the emulator thread does not keep the JVM alive after the tests.
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 30000;
        // Waits at most 30 s; on timeout it returns, and the first step that needs the game fails
        // instead.
        while (!frameThreadStarted() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * True once a thread runs MainCanvas.run: startApp has then created the game's singletons, which
     * the steps must not race to create.
     */
    private static boolean frameThreadStarted() {
        // Threads are matched by stack, not by name: any thread with MainCanvas.run on its stack
        // counts.
        for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) it.next();
            for (int i = 0; i < stack.length; ++i) {
                if (stack[i].getClassName().equals("unnamed.MainCanvas") && stack[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 15 s for the condition, failing with what was awaited. */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                // A runtime exception from holds counts as "not yet", so a condition may
                // dereference screens that are not built yet. The exception is dropped, and only
                // the timeout is reported.
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the game thread may be between two states
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; top screen: " + top());
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the top screen is of the given class, and returns it. */
    public static WidgetScreen waitForTop(final Class type) throws Exception {
        // isInstance(null) is false, so an empty window stack keeps waiting.
        waitFor("a " + type.getName(), new Condition() {
            public boolean holds() {
                return type.isInstance(top());
            }
        });
        // a few frames for the screen that just opened to settle
        Thread.sleep(300);
        return top();
    }

    /** What the stand-in server has received and sent so far (its log). */
    public static String serverLog() throws IOException {
        // The whole file is read again on every poll, and it grows for the whole JVM.
        return new String(java.nio.file.Files.readAllBytes(new File(System.getProperty("standin.log")).toPath()), "UTF-8");
    }

    /** Waits until the stand-in's log holds the text. */
    public static void waitForServer(final String text) throws Exception {
        waitFor("the stand-in to log " + text, new Condition() {
            public boolean holds() throws Exception {
                // Matches anywhere in the log, including lines from earlier tests in the same JVM.
                return serverLog().indexOf(text) >= 0;
            }
        });
    }

    /** From the title: registers the account on the registration screen (400) and returns to login (2). */
    public static void register(String user, String password) throws Exception {
        waitForTop(NewsScreen.class);
        ((ListView) top().getWidget(216001)).setSelectedIndex(1);
        activate(216001);
        waitForTop(LoginScreen.class);
        type(400015, user);
        type(400056, password);
        type(400058, password);
        type(400036, "01380000000");
        activate(400040);
        // Waits for ACCOK in the server's log before expecting the login screen.
        waitForServer("ACCOK");
        waitForTop(LoginScreen2.class);
    }

    /** On the login screen (2): logs in and waits for the server list (10) that the server sends. */
    public static ServerListScreen login(String user, String password) throws Exception {
        waitForTop(LoginScreen2.class);
        type(2015, user);
        type(2016, password);
        activate(2006);
        final ServerListScreen list = (ServerListScreen) waitForTop(ServerListScreen.class);
        waitFor("the server list", new Condition() {
            public boolean holds() {
                // serverNames stays null or empty until the server's list arrives, which is after
                // the screen opens.
                return list.serverNames != null && list.serverNames.length > 0;
            }
        });
        return list;
    }

    /** On the character creation screen (25): names the character and creates it. */
    public static RoleSelectScreen createRole(String name) throws Exception {
        waitForTop(CharacterCreateScreen.class);
        type(25007, name);
        activate(25008);
        return (RoleSelectScreen) waitForTop(RoleSelectScreen.class);
    }

    /** From the title: registers, logs in, picks the server and creates the first character. */
    public static RoleSelectScreen newCharacter(String user, String name) throws Exception {
        register(user, "pw");
        login(user, "pw");
        activate(10016);
        return createRole(name);
    }

    /** From the title: a new account and character that enters the game; waits for the drawn map. */
    public static MainCanvas2 enterGame(String user, String name) throws Exception {
        newCharacter(user, name);
        chooseForFirstRole(0);
        waitForTop(GameScene.class);
        waitFor("the map", new Condition() {
            public boolean holds() {
                return GameScene.isReady;
            }
        });
        return GameState.player;
    }

    /** In the scene: opens a dial (key 0 the system dial, 6 the player dial) and picks the options at the indices in turn. */
    public static void dial(int key, int[] indices) throws Exception {
        press(key);
        for (int i = 0; i < indices.length; ++i) {
            // each level opens with a short animation that takes no keys
            Thread.sleep(500);
            // Key 3 moves to the next option indices[i] times, and FIRE then picks it.
            for (int turn = 0; turn < indices[i]; ++turn) {
                press(3);
            }
            press(6);
        }
    }

    /** In the scene: selects the other player (its role id) and picks the action of the target
     *  grid (3009: 0 查看, 1 私聊, 2 加友, 3 交易, 4 加黑, 5 PK, 6 切磋, 7 加队). */
    public static void targetAction(final int id, int action) throws Exception {
        waitFor("the other player in view", new Condition() {
            public boolean holds() {
                return GameState.findTileById(id) != null;
            }
        });
        // Selecting the player on the map directly avoids reaching it with keys.
        MapObject.setSelected(GameState.findTileById(id));
        press(6);
        WidgetScreen popup = waitForTop(WidgetScreen.class);
        ((ItemGrid) popup.getWidget(28001)).setSelectedIndex(0);
        press(6);
        waitFor("the target grid", new Condition() {
            public boolean holds() {
                // The grid takes input only once it is enabled.
                return GameScene.getInstance().getWidget(3009).isEnabled();
            }
        });
        ((ItemGrid) GameScene.getInstance().getWidget(3009)).setSelectedIndex(action);
        activate(3009);
    }

    /** Taps the screen where the map shows the tile. */
    public static void tapTile(int col, int row) throws Exception {
        GameMap map = GameMap.getInstance();
        LinkedCell iso = map.tileToIso(col, row);
        // The tile is turned into an isometric position, then into camera pixels; only a press is
        // sent, with no release.
        MainCanvas.getInstance().pointerPressed(map.toCameraX(iso.x), map.toCameraY(iso.y));
        Thread.sleep(150);
    }

    /** Waits until the top screen holds the widget (a window of its key), and returns it. */
    public static WidgetScreen waitForWidget(final int widgetId) throws Exception {
        waitFor("a window with " + widgetId, new Condition() {
            public boolean holds() {
                // top() may be null between windows; the NullPointerException that follows is
                // retried by waitFor.
                return top().getWidget(widgetId) != null;
            }
        });
        Thread.sleep(300);
        return top();
    }

    /** Waits until the message window (50) shows the text. */
    public static void waitForMessage(final String text) throws Exception {
        waitFor("the message " + text, new Condition() {
            public boolean holds() {
                // getScreen(50) may likewise be null until the message window opens.
                return text.equals(UiManager.getInstance().getScreen(50).getWidget(50001).getText());
            }
        });
    }

    /** Answers yes (1004) on the choice dialog (1) that the top screen opened. */
    public static void confirm() throws Exception {
        waitForWidget(1004);
        activate(1004);
    }

    /** On the role list (14): opens the popup of the first slot and picks its entry (0 enter, 1 delete). */
    public static void chooseForFirstRole(int entry) throws Exception {
        activate(14001);
        WidgetScreen popup = waitForTop(WidgetScreen.class);
        ((ItemGrid) popup.getWidget(28001)).setSelectedIndex(entry);
        press(6);
    }

    /** Activates the widget and picks the entry of the popup menu (28) that it opens. */
    public static void choose(int widgetId, int entry) throws Exception {
        activate(widgetId);
        WidgetScreen popup = waitForTop(WidgetScreen.class);
        ((ItemGrid) popup.getWidget(28001)).setSelectedIndex(entry);
        press(6);
    }

    /**
     * A second client on a socket of its own, speaking the protocol as SocketClient does: it
     * registers, makes a role and enters the game, then plays every battle round it is in with an
     * attack on the given unit and reports each round played (1040 sub 2).
     */
    public static final class Peer extends Thread {
        final java.io.DataOutputStream out;
        final java.io.DataInputStream in;
        final Socket socket;
        public int roleId;
        public int target;
        /** Every message received after entering, in order; await takes them out. */
        public final java.util.Vector received = new java.util.Vector();

        public Peer(String user, String name) throws Exception {
            // this class runs in the game's class loader, where start() has not set port
            int port = Integer.getInteger("standin.port").intValue();
            socket = new Socket("127.0.0.1", port);
            out = new java.io.DataOutputStream(socket.getOutputStream());
            in = new java.io.DataInputStream(socket.getInputStream());
            // These two bytes go out raw, unframed and not XOR-ed, ahead of the first message.
            out.write(new byte[] {'B', '1'});
            // Register (1400 sub 2), log in (1051) with this server's address, then create the
            // role (1080 sub 2).
            send(1400, new Object[] {new Byte((byte) 2), user, "pw", "01380000000", new Integer(0)});
            send(1051, new Object[] {user, "pw", "127.0.0.1:" + port, new Integer(1), new Byte((byte) 0)});
            send(1080, new Object[] {new Short((short) 2), name, new Short((short) 101), new Byte((byte) 0)});
            java.util.Vector role;
            // Everything before the first 1080 reply is dropped and never reaches received.
            while ((role = read()).elementAt(0).equals(new Integer(1080)) == false) {
            }
            // Element 9 of the reply, counting the id as element 0, is the new role's id.
            roleId = ((Integer) role.elementAt(9)).intValue();
            // 1080 sub 0 with the role id enters the game with that role.
            send(1080, new Object[] {new Short((short) 0), new Integer(roleId)});
            // The reading thread starts only now, so the constructor's reads and run's reads never
            // share the stream.
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                // Loops until an exception. A closed connection or a value of an unexpected type
                // ends it silently, and the peer stops answering.
                while (true) {
                    java.util.Vector m = read();
                    int id = ((Integer) m.elementAt(0)).intValue();
                    // Guarded together with await, which waits on the same vector; notifyAll wakes
                    // it.
                    synchronized (received) {
                        // Stored before any reply is sent, so await sees every message, whether
                        // answered or not.
                        received.addElement(m);
                        received.notifyAll();
                    }
                    if ((id == 1158 || id == 1157) && ((Byte) m.elementAt(1)).byteValue() == (id == 1158 ? 5 : 2)) {
                        // asked to PK or spar: yes, on the challenger
                        target = ((Integer) m.elementAt(2)).intValue();
                        send(id, new Object[] {new Byte((byte) (id == 1158 ? 6 : 3)), new Integer(roleId), new Integer(target)});
                    } else if (id == 1041) {
                        send(1040, new Object[] {new Byte((byte) 2), new Integer(0), new Byte((byte) 0), new Integer(0), new Integer(0), new Integer(0), new Integer(0)});
                    } else if (id == 1040 && ((Byte) m.elementAt(1)).byteValue() != 3) {
                        send(1041, new Object[] {new Integer(1), new Byte((byte) 0), new Integer(roleId), new Integer(1), new Integer(target), new Integer(1), new Integer(0), new Integer(0)});
                    }
                }
            } catch (Exception e) {
                // the stand-in closed the connection
            }
        }

        /** Sends a message: the id, then each value tagged (2 byte, 3 short, 4 int, 6 string), XOR-ed. */
        public synchronized void send(int id, Object[] values) throws IOException {
            // Synchronized because the reading thread and the test both send, and their frames
            // must not interleave.
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream d = new java.io.DataOutputStream(bytes);
            d.writeShort(id);
            for (int i = 0; i < values.length; ++i) {
                Object v = values[i];
                if (v instanceof Byte) {
                    d.writeByte(2);
                    d.writeByte(((Byte) v).byteValue());
                } else if (v instanceof Short) {
                    d.writeByte(3);
                    d.writeShort(((Short) v).shortValue());
                } else if (v instanceof Integer) {
                    d.writeByte(4);
                    d.writeInt(((Integer) v).intValue());
                } else {
                    // Any value that is not a Byte, Short or Integer must be a String, or the cast
                    // throws; writeUTF adds a 2-byte length.
                    d.writeByte(6);
                    d.writeUTF((String) v);
                }
            }
            // The whole body, id included, is XOR-ed; the length prefix is not.
            byte[] message = xor(bytes.toByteArray());
            // The length counts its own 2 bytes, so a 10-byte body goes out as 12.
            out.writeShort(message.length + 2);
            out.write(message);
            out.flush();
        }

        /** Waits up to 10 s for a received message with the id, takes it out and returns it (id, then values). */
        public java.util.Vector await(int id) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            synchronized (received) {
                // Re-checks the deadline after each 200 ms wait. Messages with other ids stay in
                // received for later awaits, and unclaimed ones are never dropped.
                while (System.currentTimeMillis() < end) {
                    for (int k = 0; k < received.size(); k++) {
                        java.util.Vector m = (java.util.Vector) received.elementAt(k);
                        // Oldest first, so repeated awaits for one id return its messages in
                        // arrival order.
                        if (m.elementAt(0).equals(new Integer(id))) {
                            received.removeElementAt(k);
                            return m;
                        }
                    }
                    received.wait(200);
                }
            }
            throw new AssertionError("the peer got no " + id);
        }

        /** Leaves the game: the connection closes. */
        public void close() throws IOException {
            socket.close();
        }

        /** The next message: its id, then its values. */
        java.util.Vector read() throws IOException {
            // The prefix counts itself, so 2 is subtracted; a closed stream throws EOFException
            // here.
            byte[] message = new byte[in.readUnsignedShort() - 2];
            in.readFully(message);
            java.io.DataInputStream d = new java.io.DataInputStream(new java.io.ByteArrayInputStream(xor(message)));
            java.util.Vector values = new java.util.Vector();
            values.addElement(new Integer(d.readUnsignedShort()));
            // Runs to the end of the body; any tag other than 2, 3 or 4 is read as a string.
            for (int tag; (tag = d.read()) != -1;) {
                values.addElement(tag == 2 ? (Object) new Byte(d.readByte()) : tag == 3 ? (Object) new Short(d.readShort())
                        : tag == 4 ? (Object) new Integer(d.readInt()) : d.readUTF());
            }
            return values;
        }

        static byte[] xor(byte[] a) {
            byte[] key = Config.xorKey;
            for (int k = 0; k < a.length; k++) {
                // The key position starts at the body length mod the key length. With a 10-byte
                // body and a 4-byte key, byte 0 uses key[2], byte 1 key[3] and byte 2 key[0].
                // XOR-ing twice restores the bytes, so send and read share this. The array is
                // changed in place.
                a[k] ^= key[(a.length % key.length + k) % key.length];
            }
            return a;
        }
    }

    /** The top screen of the window stack. */
    public static WidgetScreen top() {
        UiManager manager = UiManager.getInstance();
        // The last element of items is the top window; the result is null when the stack is empty.
        return manager.count() == 0 ? null : (WidgetScreen) manager.items.lastElement();
    }

    /** Presses and releases the key of Config.keyCodes[index] (0 back, 1 OK, 2-5 directions, 6 fire). */
    public static void press(int index) throws Exception {
        MainCanvas canvas = MainCanvas.getInstance();
        // 150 ms after the press and after the release, so the game sees the key go down and come
        // up.
        canvas.keyPressed(Config.keyCodes[index]);
        Thread.sleep(150);
        canvas.keyReleased(Config.keyCodes[index]);
        Thread.sleep(150);
    }

    /** Holds the key of Config.keyCodes[index] down for the given time, then lets it go. */
    public static void hold(int index, long millis) throws Exception {
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.keyPressed(Config.keyCodes[index]);
        Thread.sleep(millis);
        canvas.keyReleased(Config.keyCodes[index]);
        Thread.sleep(200);
    }

    /** Moves the focus of the top screen to the widget and activates it with FIRE. */
    public static void activate(int widgetId) throws Exception {
        WidgetScreen screen = top();
        // top() must not be null here; the focus goes to the widget on the window currently on
        // top.
        screen.setFocus(widgetId);
        press(6);
    }

    /** Types text into the text form that activating a text field opened, and confirms it. */
    public static void type(int widgetId, String text) throws Exception {
        activate(widgetId);
        waitFor("the text form", new Condition() {
            public boolean holds() {
                // The form appears only after the field's activation is handled, so it is awaited.
                return TextInputForm.current != null;
            }
        });
        TextInputForm form = TextInputForm.current;
        // The form's first item is the text field; finish(true) confirms it.
        TextField field = (TextField) form.get(0);
        field.setString(text);
        form.finish(true);
    }
}
