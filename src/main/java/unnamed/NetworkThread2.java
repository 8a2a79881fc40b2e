/*
 * Holds a network thread's connection settings and state, with callback hooks that do nothing and
 * an isReady that always returns true. The byte counters and the retry count are static, so every
 * instance shares them.
 */
package unnamed;

public class NetworkThread2 extends Thread {
    public String host = "203.0.113.10:5920";
    public byte kind;
    public static int bytesSent = 0;
    public static int bytesReceived = 0;
    public static int retryCount = 0;
    public String sessionKey;
    public UiListener listener;
    public Thread worker;
    public boolean running;
    public boolean connected;
    public byte state;
    public byte[] handshakeBytes = new byte[] { 'B', '1' };
    /**
     * Server line chosen in the server list (mode 2).
     */
    public byte lineIndex;

    public void onStart() {
    }

    public void onClose() {
    }

    public void setListener(UiListener listener) {
        this.listener = listener;
    }

    public void onData(byte[] data) {
    }

    public void onError() {
    }

    public boolean isReady() {
        return true;
    }
}
