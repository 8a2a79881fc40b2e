package work.main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.NetworkManager;

/**
 * The MIDlet: shows the game canvas and starts its thread on the first startApp.
 */
public class MyMidlet extends MIDlet {
    /**
     * The running MIDlet.
     */
    public static MyMidlet m_Midlet;
    private boolean started;

    public MyMidlet() {
        m_Midlet = this;
    }

    protected void startApp() {
        MainCanvas canvas = MainCanvas.getInstance();
        // The game's state and first screen exist before the canvas is shown: its paint, on the
        // display's own thread, reads them.
        if (!this.started) {
            this.started = true;
            canvas.start();
        }
        setDisplayable(canvas);
        // Cleared only after the canvas is current again.
        canvas.paused = false;
    }

    protected void pauseApp() {
        MainCanvas.getInstance().paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // The platform is already destroying the MIDlet, so it is not notified again.
        exit(false);
    }

    /**
     * Stops the game thread and both channels; with notify the MIDlet also tells the platform it
     * has ended.
     */
    public void exit(boolean notify) {
        MainCanvas.getInstance().stop();
        NetworkManager manager = NetworkManager.getInstance();
        if (manager.primaryChannel != null) {
            // onStart is what stops a channel. With sockets both share one connection, so the
            // second call finds none and does nothing.
            manager.primaryChannel.onStart();
        }
        if (manager.secondaryChannel != null) {
            manager.secondaryChannel.onStart();
        }
        if (notify) {
            notifyDestroyed();
        }
    }

    public static void setDisplayable(Displayable displayable) {
        Display.getDisplay(m_Midlet).setCurrent(displayable);
    }
}
