package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.TextField;

import org.microemu.MIDletAccess;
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
    static Process server;
    static int port;

    private GameHarness() {
    }

    /** Starts the stand-in and the game once per test JVM, then runs testClass.steps() in the game's class loader. */
    public static synchronized void run(Class testClass, String steps) throws Throwable {
        start();
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        try {
            loader.loadClass(testClass.getName()).getMethod(steps).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static void start() throws Exception {
        if (server != null) {
            return;
        }
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File log = new File("target/standin-" + port + ".log");
        server = new ProcessBuilder("java", "stubs/StandInServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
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
            out.write("MIDlet-1: Game,,work.main.MyMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: unnamed\n"
                    + "MIDlet-Version: 1.0\nServer-Address: 127.0.0.1:" + port + "\n");
        }
        final String[] args = {"--rms", "memory", "--device", "device/240x320.xml",
                "--propertiesjad", jad.getPath(), "work.main.MyMidlet"};
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        // The steps may touch the game's classes only once startApp has started the frame thread,
        // which MicroEmulator names MIDletThread-N.
        long end = System.currentTimeMillis() + 30000;
        while (!frameThreadStarted() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // MicroEmulator's class loader does not load one class in two threads at once, so the
        // game is paused while this thread loads every class of the game and the tests.
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        Thread.sleep(200);
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        preload(loader, new File("target/classes"), "");
        preload(loader, new File("target/test-classes"), "");
        access.startApp();
    }

    private static void preload(ClassLoader loader, File dir, String prefix) throws Exception {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; ++i) {
            String name = files[i].getName();
            if (files[i].isDirectory()) {
                preload(loader, files[i], prefix + name + ".");
            } else if (name.endsWith(".class")) {
                Class.forName(prefix + name.substring(0, name.length() - 6), false, loader);
            }
        }
    }

    private static boolean frameThreadStarted() {
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; ++i) {
            if (threads[i].getName().startsWith("MIDletThread")) {
                return true;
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
        waitFor("a " + type.getName(), new Condition() {
            public boolean holds() {
                return type.isInstance(top());
            }
        });
        return top();
    }

    /** The top screen of the window stack. */
    public static WidgetScreen top() {
        UiManager manager = UiManager.getInstance();
        return manager.count() == 0 ? null : (WidgetScreen) manager.items.lastElement();
    }

    /** Presses and releases the key of Config.keyCodes[index] (0 back, 1 OK, 2-5 directions, 6 fire). */
    public static void press(int index) throws Exception {
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.keyPressed(Config.keyCodes[index]);
        Thread.sleep(150);
        canvas.keyReleased(Config.keyCodes[index]);
        Thread.sleep(150);
    }

    /** Moves the focus of the top screen to the widget and activates it with FIRE. */
    public static void activate(int widgetId) throws Exception {
        WidgetScreen screen = top();
        screen.setFocus(widgetId);
        press(6);
    }

    /** Types text into the text form that activating a text field opened, and confirms it. */
    public static void type(int widgetId, String text) throws Exception {
        activate(widgetId);
        waitFor("the text form", new Condition() {
            public boolean holds() {
                return TextInputForm.current != null;
            }
        });
        TextInputForm form = TextInputForm.current;
        TextField field = (TextField) form.get(0);
        try {
            field.setString(text);
            form.finish(true);
        } catch (IllegalArgumentException e) {
            // MicroEmulator's NUMERIC field holds an int only; an 11-digit phone number reaches
            // the screen as the form would hand it on.
            WidgetScreen screen = top();
            form.finish(false);
            screen.onText(text, field.getConstraints());
        }
    }
}
