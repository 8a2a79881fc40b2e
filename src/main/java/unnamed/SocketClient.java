package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Socket transport (channel modes 0 and 2). The primary and the secondary channel share one
 * connection and one send queue, as the two HTTP threads share theirs: whichever channel is
 * started connects to NetworkManager.serverAddress(channelMode) and carries the messages of both.
 * Framing in both directions: a u16 length that counts itself, then the message XOR-encoded with
 * StringUtil.encode (NetworkManager encodes outgoing messages before they get here). After
 * connecting the client writes handshakeBytes once, unframed.
 */
public class SocketClient extends NetworkThread2 {
    /**
     * Framed messages waiting for the connection.
     */
    public static Vector pending = new Vector();
    /**
     * The channel whose worker owns the connection, or null.
     */
    private static SocketClient active;
    private static StreamConnection connection;
    private static InputStream input;
    private static OutputStream output;
    /**
     * What the worker thread runs: this channel's read loop.
     */
    public Runnable owner;
    private boolean closed = true;

    public SocketClient(String url) {
        this.sessionKey = url;
        this.owner = this;
    }

    static void setClosed(SocketClient client, boolean closed) {
        client.closed = closed;
    }

    /**
     * Connects unless one of the two channels is already connected or connecting.
     */
    public void start() {
        synchronized (pending) {
            // Checking and setting active under the one lock keeps both channels from opening a
            // connection at the same time. pending is the lock for all the static connection
            // state.
            if (active != null && !active.closed) {
                return;
            }
            active = this;
            new ThreadStarter(this).run();
        }
    }

    /**
     * Frames one message and sends it, or queues it until the connection is up.
     */
    public void onData(byte[] data) {
        byte[] framed = new byte[2 + data.length];
        System.arraycopy(data, 0, framed, 2, data.length);
        // The length counts its own 2 bytes: a 10-byte message goes out as 12 bytes with header
        // 0x000C. A u16 holds at most 65535, so a message may be at most 65533 bytes.
        StringUtil.putShort(framed, 0, (short) framed.length);
        synchronized (pending) {
            pending.addElement(framed);
        }
        // Sends now if connected; otherwise the frame waits in pending until run connects.
        flush();
    }

    private static void flush() {
        synchronized (pending) {
            // No output stream means not connected yet: the queue is kept for run to flush.
            if (output == null) {
                return;
            }
            try {
                while (pending.size() > 0) {
                    byte[] framed = (byte[]) pending.elementAt(0);
                    output.write(framed);
                    // Removed only after the write succeeds, so a failed write leaves the message
                    // at the head of the queue.
                    pending.removeElementAt(0);
                }
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
                if (active != null) {
                    active.onError();
                }
            }
        }
    }

    public boolean isReady() {
        return pending.size() == 0;
    }

    /**
     * Read loop of the worker: connects, sends the handshake and the queued messages, then hands
     * every received message, decoded, to the listener as its own stream.
     */
    public void run() {
        try {
            StreamConnection opened = (StreamConnection) Connector.open(NetworkManager.getInstance().serverAddress(NetworkManager.channelMode), Connector.READ_WRITE, true);
            // The streams are published and the handshake written under the lock. flush takes the
            // same lock, so the handshake always goes out before any queued message.
            synchronized (pending) {
                connection = opened;
                output = opened.openOutputStream();
                input = opened.openInputStream();
                output.write(this.handshakeBytes);
            }
            this.connected = true;
            // Sends what was queued while connecting.
            flush();
            byte[] header = new byte[2];
            while (!this.closed) {
                NetworkThread.readFully(input, header);
                int length = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
                // A length below 2 cannot hold even its own header.
                if (length < 2) {
                    throw new IOException("bad packet length " + length);
                }
                byte[] body = new byte[length - 2];
                NetworkThread.readFully(input, body);
                // The same XOR applied again undoes the encoding, so encode decodes here.
                StringUtil.encode(body);
                if (this.listener != null) {
                    this.listener.onData(NetworkThread.toDataStream(body));
                }
            }
        } catch (Exception e) {
            // closed is set by onError before the streams close. The exception that then ends the
            // read loop is not reported.
            if (!this.closed) {
                e.printStackTrace();
                if (this.listener != null) {
                    this.listener.onMessage(e.getMessage());
                }
            }
        }
        // Runs on every exit from the loop; it does nothing if another channel owns the connection
        // by then.
        onError();
    }

    /**
     * Clears the send queue.
     */
    public void onClose() {
        // The queue is shared, so this drops the pending messages of both channels.
        synchronized (pending) {
            pending.removeAllElements();
        }
    }

    /**
     * Stops the connection, whichever channel opened it.
     */
    public void onStart() {
        if (active != null) {
            active.onError();
        }
    }

    /**
     * Closes this channel's connection and ends its worker.
     */
    public void onError() {
        synchronized (pending) {
            // Only the owner closes the shared connection. Callers stopping either channel go
            // through onStart, which uses active.
            if (active != this) {
                return;
            }
            this.closed = true;
            this.connected = false;
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
            input = null;
            output = null;
            connection = null;
            this.worker = null;
            active = null;
        }
    }
}
