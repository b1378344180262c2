package dev.zalnetec.panel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;

// Connects to the local panel server, sends touches and keys as little-endian
// messages behind a tag, and receives frames and power state. Reconnects
// until stopped.
final class PanelLink {

    interface Listener {
        void onFrame(int width, int height, ByteBuffer rgba);
        void onConnection(boolean connected);
        void onPower(boolean on);
        void onRefreshRate(int hz);
    }

    // Touch phases.
    static final int DOWN = 0, MOVE = 1, UP = 2;

    static final int PORT = 27042;

    /**
     * Each tag is the first little-endian int of a 20-byte outgoing message or a 16-byte incoming
     * header.
     */
    private static final int TOUCH = 1129595977;
    private static final int TIME = 1297368137;
    private static final int NO_PICTURES = 1347306569;
    private static final int FRAME = 1111901257;
    private static final int KEY = 1498104905;
    private static final int POWER = 1464878153;

    // HID consumer usages of the keys this sends.
    static final int USAGE_VOLUME_UP = 0xE9;
    static final int USAGE_VOLUME_DOWN = 0xEA;
    static final int USAGE_POWER = 0x30;

    private final Listener listener;
    private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    /**
     * Written only by the reader; null means disconnected. It is volatile so the writer and
     * callers of send see each change.
     */
    private volatile Socket socket;
    private volatile boolean running = true;
    private Thread reader;
    private Thread writer;
    /**
     * Last stroke time sent on the current connection; it is reset to 0 on every connect so the
     * next touch resends TIME.
     */
    private long touchTime;

    PanelLink(Listener listener) {
        this.listener = listener;
    }

    void start() {
        reader = new Thread(this::readLoop, "panel-link-in");
        writer = new Thread(this::writeLoop, "panel-link-out");
        reader.start();
        writer.start();
    }

    void stop() {
        running = false;
        Socket current = socket;
        if (current != null) try { current.close(); } catch (IOException ignored) {}
        reader.interrupt();
        writer.interrupt();
    }

    // A new stroke time is sent ahead of the stroke's first touch.
    synchronized void touch(long strokeTime, int trackingId, int phase, float x, float y) {
        // Strokes at 500, 500, 700 queue TIME(500), TOUCH, TOUCH, TIME(700), TOUCH. The lock keeps
        // each TIME ahead of its TOUCH when several threads call in.
        if (strokeTime != touchTime) {
            touchTime = strokeTime;
            send(packet(TIME).putLong(strokeTime).putLong(0));
        }
        send(packet(TOUCH).putInt(trackingId).putInt(phase).putFloat(x).putFloat(y));
    }

    void key(int usage, boolean down) {
        send(packet(KEY).putInt(12).putInt(usage).putInt(down ? 1 : 0).putInt(0));
    }

    /**
     * Every message is 20 bytes, zero-filled: TIME is 4+8+8, TOUCH is 4+4+4+4+4, and KEY is 4+16.
     */
    private static ByteBuffer packet(int tag) {
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(tag);
    }

    private void send(ByteBuffer message) {
        if (socket == null) return;
        // array() returns all 20 bytes regardless of position, and offer on this unbounded queue
        // never blocks the caller.
        outgoing.offer(message.array());
    }

    private void readLoop() {
        byte[] header = new byte[16];
        ByteBuffer pixels = null;
        while (running) {
            try (Socket link = new Socket()) {
                link.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
                link.setTcpNoDelay(true);
                synchronized (this) {
                    // Done under the same lock as touch, so leftovers from the old connection are
                    // dropped and touchTime is reset before any new touch can queue.
                    outgoing.clear();
                    touchTime = 0;
                    socket = link;
                }
                // Replay the desired state before the connection becomes visible.
                if (DisplayLink.LOADED)
                    send(packet(NO_PICTURES).putInt(1).putInt(0).putInt(0).putInt(0));
                listener.onConnection(true);
                DataInputStream in = new DataInputStream(link.getInputStream());
                while (running) {
                    // The header holds tag, a, b and a fourth int that is never read.
                    in.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int tag = h.getInt();
                    int a = h.getInt();
                    int b = h.getInt();
                    if (tag == POWER) {
                        // A positive b is reported as the refresh rate before the power state,
                        // which is on when a is nonzero.
                        if (b > 0) listener.onRefreshRate(b);
                        listener.onPower(a != 0);
                    } else if (tag == FRAME && a > 0 && b > 0
                            && a <= 8192 && b <= 8192) {
                        // 1080x2400 gives 10,368,000 bytes. The 8192 limits cap size at
                        // 268,435,456, which fits an int. The same buffer is reused and
                        // overwritten by the next frame of the same size.
                        int size = a * b * 4;
                        if (pixels == null || pixels.capacity() != size)
                            pixels = ByteBuffer.allocate(size);
                        in.readFully(pixels.array(), 0, size);
                        ((Buffer) pixels).rewind();
                        listener.onFrame(a, b, pixels);
                    } else {
                        // Any other tag or an out-of-range size ends the connection, and the loop
                        // reconnects after the pause.
                        throw new IOException("unexpected message " + Integer.toHexString(tag));
                    }
                }
            } catch (IOException lost) {
                // onConnection(false) is reported once per lost connection, and clearing socket
                // makes send drop messages from then on.
                if (socket != null) {
                    socket = null;
                    listener.onConnection(false);
                }
            } finally {
                if (socket != null) {
                    socket = null;
                    listener.onConnection(false);
                }
            }
            // The interrupt from stop ends the loop here during the pause.
            try { Thread.sleep(500); } catch (InterruptedException stop) { return; }
        }
    }

    private void writeLoop() {
        while (running) {
            try {
                byte[] message = outgoing.take();
                Socket link = socket;
                // Messages taken while disconnected are dropped rather than held for the next
                // connection.
                if (link == null) continue;
                OutputStream out = link.getOutputStream();
                out.write(message);
                out.flush();
            } catch (InterruptedException stop) {
                return;
            } catch (IOException ignored) {
                // The reader notices the dead socket; keep draining meanwhile.
            }
        }
    }
}
