/*
 * Runs an HTTP polling link to the game server on a worker thread. onData frames each outgoing
 * message with a two-byte length and queues it in the static pending vector. run wakes about every
 * 100 ms and, while bit 0x2 of kind is set, calls listener.onClose() and then sendBatch, which
 * packs queued messages into one POST behind an 11-byte header. post retries failed attempts,
 * reads the reply header's two ints into bytesSent and bytesReceived, which go back in the next
 * header, and passes the payload to listener.onData. kind holds bit flags shared by these methods:
 * 0x2 running, 0x4 last request written, 0x8 stop, 0x10 report error, 0x20 I/O failure, 0x40
 * retry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class NetworkThread extends NetworkThread2 {
     public static boolean firstRun = true;
     /**
      * Static, so every instance shares one queue; onClose empties it.
      */
     public static Vector pending = new Vector();
     /**
      * If this is non-null when sendBatch runs, it is posted as is instead of a new batch being
      * built; sendBatch nulls it afterwards.
      */
     public byte[] batch;
    public static byte version = 0;
     public long lastSent;
     private short packetLength;
     /**
      * One cursor shared by the read and write helpers; each new buffer must reset it to 0 first.
      */
     private int readOffset;

    HttpConnection connection = null;
    InputStream input = null;
    OutputStream output = null;
    public NetworkThread(String url) {
        // Fixed default address, replaced when NetworkManager has an address setting.
        this.sessionKey = "http://10.0.0.172:80";

        // Only 0x4 is set at first, so isReady holds while nothing is queued.
        this.kind = 4;
        if (NetworkManager.addressSetting() != null) {
            this.sessionKey = NetworkManager.getInstance().serverAddress((byte) 1);
            this.host = NetworkManager.addressSetting();
        }
    }

    public void start() {
        NetworkManager.getInstance().busy = false;

        this.kind |= 0x2;
        // Only one worker runs at a time; a second start while one is running just sets 0x2.
        // Clearing 0x8 before the thread starts keeps run's loop from exiting at once.
        if (this.worker == null) {
            // Bit 4 of inputFlags stays set until a post gets a 200 reply.
            MainCanvas.inputFlags |= 0x4;
            // a new worker (a login or registration after a logout) starts a new session, so the
            // last session's two ints are forgotten
            bytesSent = 0;
            bytesReceived = 0;

            this.kind &= ~0x8;
            this.worker = new Thread(this);
            this.worker.start();
        }
    }



    public void onData(byte[] data) {
        // The prefix counts itself: 5 data bytes make a 7-byte array whose first two bytes hold 7.
        byte[] processed = new byte[2 + data.length];
        System.arraycopy(data, 0, processed, 2, data.length);

        StringUtil.putShort(processed, 0, (short) processed.length);
        pending.addElement(processed);
    }

    public boolean isReady() {
        // Ready means nothing is queued and the last post got its data written.
        if ((pending.size() == 0) && ((this.kind & 0x4) != 0))
            return true;
        return false;
    }

    public void run() {
        // The flag is static, so Bootstrap runs once per program, not once per thread.
        if (firstRun) {
            firstRun = false;


            new Bootstrap().execute();
        }
        // Loops until onError sets 0x8; an exception ends only the current round.
        while ((this.kind & 0x8) == 0) {
            try {
                if ((this.kind & 0x2) != 0) {
                    listener.onClose();

                    sendBatch();
                }

                synchronized (this) {
                    wait(100L);
                }

                Thread.yield();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendBatch() {
        if (batch != null) {
            post(batch);
        } else {
            // Cleared before packing; post sets it again once the bytes are written.
            this.kind &= ~0x4;

            if (pending.size() > 0) {
                int len = 0;
                int cnt = 0;

                byte[] msgBuff = new byte[1000];
                while (pending.size() > 0) {
                    byte[] bytes = (byte[]) pending.elementAt(0);

                    // Messages go in order until the next one would reach 1000 bytes. With 600 and
                    // 500 queued, only the 600 is sent and the 500 waits for the next round.
                    if (len + bytes.length >= 1000) {
                        break;
                    }

                    System.arraycopy(bytes, 0, msgBuff, len, bytes.length);

                    len += bytes.length;
                    cnt++;

                    bytes = null;

                    pending.removeElementAt(0);
                }

                if (len > 0) {
                    // 11 header bytes: a short length, two ints and a count byte. For 600 bytes of
                    // messages the batch is 611 bytes and the length field holds 609.
                    batch = new byte[len + 11];

                    readOffset = 0;
                    // length field counts everything after itself: two ints and the message count
                    writeShort(len + 4 + 4 + 1, batch);
                    writeInt(this.bytesSent, batch);
                    writeInt(this.bytesReceived, batch);
                    writeByte(cnt, batch);

                    System.arraycopy(msgBuff, 0, batch, 11, len);
                    post(batch);
                }

                msgBuff = null;
            } else if ((this.kind & 0x1) != 0) {
                batch = new byte[11];

                readOffset = 0;
                writeShort(4 + 4 + 1, batch);
                writeInt(this.bytesSent, batch);
                writeInt(this.bytesReceived, batch);
                writeByte(0, batch);

                post(batch);
            }
        }
        batch = null;
    }

    private void post(byte[] data) {
        while (true) {
        this.connection = null;
        this.input = null;
        this.output = null;
        String message = null;

        // Start of the timeout window. It moves forward after the write and after the reply
        // header, so the 20-second test measures time since the last progress.
        long time = StringUtil.currentTime;

        // The error and retry flags are cleared on each attempt, so only this attempt's outcome
        // decides what happens next.
        this.kind &= ~0x10;
        this.kind &= ~0x20;

        this.kind &= ~0x40;
        try {
            this.connection = (HttpConnection) Connector.open(this.sessionKey, Connector.READ_WRITE, true);

            this.connection.setRequestProperty("X-Online-Host", this.host);
            this.connection.setRequestProperty("Accept", "*/*");

            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Connection", "Keep-Alive");
            this.connection.setRequestProperty("Content-Length", String.valueOf(data.length));

            this.output = this.connection.openOutputStream();
            this.output.write(data);


            // Marks the request as written, which isReady needs.
            this.kind |= 0x4;

            time = StringUtil.currentTime;

            int responseCode = 0;

            this.lastSent = StringUtil.currentTime;
            try {
                responseCode = this.connection.getResponseCode();
            } catch (Exception e) {

                e.printStackTrace();
            }

            this.lastSent = StringUtil.currentTime;

            // A zero code means getResponseCode threw, and the attempt is retried.
            if (responseCode == 0) {
                this.kind |= 0x40;
            } else if (responseCode == 200 && this.connection != null) {
                if ((MainCanvas.inputFlags & 0x4) != 0) {
                    MainCanvas.inputFlags &= 0xFFFFFFFB;
                }

                String contentType = this.connection.getHeaderField("Content-Type");
                // A WML page means the reply came from a WAP gateway rather than the server, so
                // the request is sent again.
                if ((contentType != null) && ((contentType.startsWith("text/vnd.wap.wml")) || (contentType
                        .startsWith("application/vnd.wap.wmlc")))) {
                    this.kind |= 0x40;
                } else {
                    // A busy NetworkManager with an empty queue shuts the link down instead of
                    // reading: it stops the worker, zeroes both ints, empties the queue and resets
                    // the manager.
                    if (NetworkManager.getInstance().busy && isReady()) {
                        onStart();

                        this.bytesSent = 0;
                        this.bytesReceived = 0;
                        onClose();

                        NetworkManager.getInstance().reset(true);
                    } else {
                        if (!NetworkManager.getInstance().busy) {
                            this.input = this.connection.openInputStream();


                            readOffset = 0;

                            byte[] header = new byte[2];
                            readFully(this.input, header);

                            this.packetLength = ((short) readShort(header));
                            // The length counts the two ints and the payload, so it must be at
                            // least 8; a length of 20 gives a 12-byte payload.
                            if (this.packetLength < 4 + 4) {
                                throw new IOException("Invalid packet length");
                            }


                            readOffset = 0;

                            header = new byte[4];
                            readFully(this.input, header);

                            this.bytesSent = readInt(header);


                            readOffset = 0;

                            header = new byte[4];
                            readFully(this.input, header);

                            this.bytesReceived = readInt(header);

                            time = StringUtil.currentTime;


                            byte[] replyBuff = new byte[this.packetLength - 4 - 4];
                            readFully(this.input, replyBuff);

                            if (listener != null) {
                                listener.onData(toDataStream(replyBuff));
                            }

                            // A reply with both ints zero ends the session: the worker stops and
                            // the queue is dropped.
                            if ((this.bytesSent == 0) && (this.bytesReceived == 0)) {
                                onStart();
                                onClose();
                            }

                            header = null;
                            replyBuff = null;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Same shutdown as on a 200 reply while the manager is busy and the link is ready.
            if (NetworkManager.getInstance().busy && isReady()) {
                onStart();

                this.bytesSent = 0;
                this.bytesReceived = 0;
                onClose();

                NetworkManager.getInstance().reset(true);
            }

            e.printStackTrace();

            // 0x20 makes the attempt retryable after 20 seconds; 0x10 alone only gets it reported.
            this.kind |= 0x10;
            message = e.getMessage();
            this.kind |= 0x20;
        } catch (SecurityException e) {
            // A security failure restarts the secondary channel and sets only 0x10, so it is
            // reported and never retried.
            NetworkManager.getInstance().secondaryChannel.onClose();
            NetworkManager.getInstance().secondaryChannel.onStart();

            this.kind |= 0x10;
            message = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStreams();
        }
        // retry on a WAP gateway page, or on an I/O failure after more than 20 seconds
        if (((this.kind & 0x40) != 0) || (((this.kind & 0x20) != 0) && (StringUtil.currentTime - time > 20000L))) {
            continue;
        } else if ((this.kind & 0x10) != 0) {
            listener.onMessage(message);
        }
        break;
        }
    }

    /**
     * Closes input, output and connection in that order; an IOException from any close ends the
     * method silently.
     */
    public void closeStreams() {
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }

            if (this.output != null) {
                this.output.close();
                this.output = null;
            }

            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (IOException e) {
        }
    }

    public static DataInputStream toDataStream(byte[] bytes) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);


        DataInputStream dataInputStream = new DataInputStream(byteStream);

        return dataInputStream;
    }

    public int readInt(byte[] buff) {
        int pos = StringUtil.readInt(buff, readOffset);

        readOffset += 4;

        return pos;
    }

    public int readShort(byte[] buff) {
        int pos = StringUtil.readShort(buff, readOffset);

        readOffset += 2;

        return pos;
    }

    public void onStart() {
        // Clearing 0x2 stops run from sending, and onError then ends the loop.
        this.kind &= ~0x2;

        onError();
    }

    public void onClose() {
        synchronized (this) {
            pending.removeAllElements();
        }
    }

    public synchronized void onError() {
        // Ends run's loop; nulling worker lets start create a new thread.
        this.kind |= 0x8;

        closeStreams();

        this.worker = null;
    }

    public void writeInt(int value, byte[] buff) {
        StringUtil.writeInt(buff, this.readOffset, value);


        this.readOffset += 4;
    }

    public void writeShort(int value, byte[] buff) {
        StringUtil.putShort(buff, this.readOffset, (short) value);


        this.readOffset += 2;
    }

    public void writeByte(int value, byte[] buff) {
        // Writes the low eight bits and moves the cursor on by one.
        buff[(this.readOffset++)] = ((byte) (value & 0xFF));
    }

    public static String readString(DataInputStream dis) {
        try {
            byte[] buffer = readBytes(dis);
            // A zero length and a failed read both come back as "".
            if (buffer == null) {
                return "";
            }

            String value = new String(buffer, "UTF-8");

            buffer = null;
            return value;
        } catch (IOException e) {
        }
        return "";
    }

    public static byte[] readBytes(DataInputStream dis) {
        try {
            // The prefix is an unsigned two-byte length, so a string can be up to 65535 bytes; 0
            // gives null.
            int length = dis.readUnsignedShort();
            if (length <= 0) {
                return null;
            }

            byte[] data = new byte[length];
            for (int idx = 0; idx < length; idx++) {
                data[idx] = dis.readByte();
            }

            return data;
        } catch (IOException e) {
        }
        return null;
    }

    public static void readFully(InputStream is, byte[] buff) throws IOException {
        int totalRead = 0;

        while (totalRead < buff.length) {
            // read may return fewer bytes than asked, so this loops until the buffer is full; end
            // of stream throws.
            int bytesRead = is.read(buff, totalRead, buff.length - totalRead);
            if (bytesRead == -1) {
                throw new IOException("Input stream closed");
            }
            totalRead += bytesRead;
        }
    }
}
