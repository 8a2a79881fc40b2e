package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and its thread. Each frame hands the keys and the pointer to the screens,
 * dispatches the received messages, sends the queued requests, keeps the map's draw list and
 * repaints, the map under the screens. While a map loads
 * (UiManager.enabled false) it paints the loading progress instead of the screens.
 */
public class MainCanvas extends Canvas implements Runnable {
    private static MainCanvas instance;
    /**
     * Raw code of the digit key pressed (KEY_NUM0..KEY_NUM9), 0 when none; kept until the frame
     * that reports its release.
     */
    public static int keyBuffer;
    /**
     * Raw code of the last key pressed.
     */
    public static int screenMode;
    /**
     * Bit 0x4: an HTTP channel has started and has not had an answer yet.
     */
    public static int inputFlags;
    /**
     * Set when the map, the actors or the display mode change.
     */
    public static boolean startMusic;
    private static boolean netWaiting;
    private static boolean netLocked;
    /**
     * Key reported as pressed in the next frame (Config.keyCodes value, 0 for none).
     */
    public int currentKey;
    /**
     * Key held down; it is reported as pressed again every frame until released.
     */
    public int heldKey;
    /** currentKey holds the held key that a frame passed on (not a new press): a release takes it back. */
    private boolean repeating;
    /**
     * The pressed/released pair of the buffered digit key.
     */
    public int pendingAction;
    public int pendingListAction;
    private int releasedKey;
    private int pointerX = -1;
    private int pointerY = -1;
    private int progress;
    private int frame;
    private Thread thread;
    private boolean running;
    public boolean paused;

    public static MainCanvas getInstance() {
        if (instance == null) {
            instance = new MainCanvas();
        }
        return instance;
    }

    private MainCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Starts the game: creates the game state's collections and the network channels in the mode
     * NetworkManager.modeSetting gives (0 = socket, 1 = HTTP), opens the intro (window 218) and starts the
     * frame thread.
     */
    public void start() {
        GameState.initialize();
        StringUtil.loadSettings();
        NetworkManager.channelMode = NetworkManager.modeSetting();
        NetworkManager.getInstance().init();
        UiManager.enabled = true;
        UiManager.getInstance().openWidget(218);
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void stop() {
        this.running = false;
        this.thread = null;
    }

    public void run() {
        while (this.running) {
            long begin = System.currentTimeMillis();
            StringUtil.currentTime = begin;
            if (!this.paused) {
                tick();
                repaint();
                serviceRepaints();
            }
            long rest = 60L - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 10L ? rest : 10L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: input and each screen's tick, messages, requests, image cache, pending windows, the
     * player's walk and the map.
     */
    private void tick() {
        ++this.frame;
        UiManager manager = UiManager.getInstance();
        // The key that walks the player: the one the game scene got as the top screen, unless its
        // slot bar (3005) has the focus.
        int walkKey = 0;
        int pressed;
        int released;
        // The frame takes its keys and clears the key event at once, so a key that goes down
        // while the frame runs acts in the next one; a key the screens set meanwhile
        // (GameScene's menu walk) is the next frame's.
        synchronized (this) {
            pressed = this.currentKey;
            released = this.releasedKey;
            this.currentKey = this.heldKey;
            this.repeating = this.heldKey != 0;
            this.releasedKey = 0;
        }
        try {
            if (netWaiting || netLocked) {
                manager.processTurn(0, 0, -1, -1);
            } else {
                manager.processTurn(pressed, released, this.pointerX, this.pointerY);
                if (manager.count() > 0 && manager.items.lastElement() == manager.getScreen(3)
                        && ((WidgetScreen) manager.items.lastElement()).getFocusId() != 3005) {
                    walkKey = pressed;
                }
                if (released != 0 && manager.count() > 0) {
                    ((WidgetScreen) manager.items.lastElement()).handleKeyCode(released);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (released != 0 && this.releasedKey == 0) {
            keyBuffer = 0;
            this.pendingAction = 0;
            this.pendingListAction = 0;
        }
        this.pointerX = -1;
        this.pointerY = -1;
        NetworkManager network = NetworkManager.getInstance();
        network.processPackets();
        network.flushRequests();
        // A map that loaded while the messages were handled is complete now.
        UiManager.enabled = true;
        ImageLoader.evictExpired();
        manager.openPendingWindows();
        // The map of the open game scene (window 3): the player walks after this frame's requests
        // went out, so the scene's next tick shows the new cell (GameScene.refreshCityInfo) and
        // the next flush reports it (1005); the draw list is rebuilt when the map, the actors or
        // the display mode changed (startMusic), and its objects animate every frame.
        if (manager.getScreen(3) != null && GameState.player != null) {
            GameState2.getInstance().walk(walkKey);
            GameMap map = GameMap.getInstance();
            if (startMusic) {
                startMusic = false;
                map.refreshVisible();
            }
            map.updateItems(60);
        }
    }

    protected void paint(Graphics g) {
        if (!UiManager.enabled) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawRect(19, 289, 201, 9);
            g.fillRect(20, 290, this.progress * 200 / 100, 8);
            g.drawString(this.progress + "%", 120, 270, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        try {
            // The map lies under every screen while the game scene is shown; its first paint
            // with a draw list makes the scene ready (GameScene.isReady).
            WidgetScreen scene = UiManager.getInstance().getScreen(3);
            if (scene != null && scene.isEnabled()) {
                GameMap.getInstance().paint(g);
            }
            UiManager.getInstance().draw(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setClip(0, 0, 240, 320);
        if (netWaiting) {
            // Three dots in the top right corner, one of them lit in turn.
            for (int i = 0; i < 3; ++i) {
                g.setColor(i == this.frame / 4 % 3 ? 0xFFFFFF : 0x606060);
                g.fillRect(214 + i * 8, 4, 5, 5);
            }
        }
    }

    /**
     * Loading progress of a map, 0 to 100; paints it at once because the map loads on this
     * thread.
     */
    public void setProgress(int value) {
        this.progress = value;
        repaint();
        serviceRepaints();
    }

    /**
     * waiting shows the wait indicator, locked keeps the screens from input without it; a reply
     * clears both with (false, false). Input is ignored while either is set.
     */
    public static void setNetWaiting(boolean waiting, boolean locked) {
        netWaiting = waiting;
        netLocked = locked;
    }

    /**
     * Forgets the pointer and the keys, before the native text form takes the display.
     */
    public static void resetPointer() {
        MainCanvas canvas = getInstance();
        canvas.pointerX = -1;
        canvas.pointerY = -1;
        canvas.currentKey = 0;
        canvas.heldKey = 0;
        canvas.releasedKey = 0;
        keyBuffer = 0;
    }

    /**
     * Raw key code as the screens compare it: a code of Config.keyCodes[0..8] stays as it is,
     * other keys go by their game action (directions and FIRE), 0 when neither.
     */
    private int toKeyCode(int keyCode) {
        for (int i = 0; i <= 8; ++i) {
            if (Config.keyCodes[i] == keyCode) {
                return keyCode;
            }
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case LEFT:
                return Config.keyCodes[2];
            case RIGHT:
                return Config.keyCodes[3];
            case UP:
                return Config.keyCodes[4];
            case DOWN:
                return Config.keyCodes[5];
            case FIRE:
                return Config.keyCodes[6];
            default:
                return 0;
        }
    }

    /**
     * A key acts in the frame it goes down: that frame gets it as both the held key and the key
     * event (releasedKey), so a tap shorter or longer than a frame counts once; while it stays
     * down the following frames get it as the held key only, which the screens repeat at their
     * own pace.
     */
    protected synchronized void keyPressed(int keyCode) {
        int code = toKeyCode(keyCode);
        screenMode = keyCode;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keyBuffer = keyCode;
            this.pendingAction = code;
            this.pendingListAction = code;
        }
        this.currentKey = code;
        this.heldKey = code;
        this.repeating = false;
        this.releasedKey = code != 0 ? code : keyCode;
    }

    /**
     * A key let go before the next frame must not reach it as still held: a frame slower than a
     * screen's repeat pace would take it for a second press.
     */
    protected synchronized void keyReleased(int keyCode) {
        this.heldKey = 0;
        if (this.repeating) {
            this.currentKey = 0;
            this.repeating = false;
        }
    }

    protected void pointerPressed(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
    }
}
