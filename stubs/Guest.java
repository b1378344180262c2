/*
 * Stand-in for the guest kernel (libikernel.so) and the guest it runs, which can't be had here.
 * Started by Kernel.boot as: --root ROOT, the GPU options, the lines of ikernel.args, then the
 * guest command. It prints what it got, and logs each message that arrives.
 *
 * - Panel server on 127.0.0.1:27042, one connection at a time, speaking what PanelLink reads and
 *   writes (little-endian, PanelLink's tags). To the app: 16-byte headers tag, a, b, 0: POWER with
 *   a = 1 on / 0 off and b the refresh rate (--refresh N, else 60), logged, on connect and on each
 *   change; FRAME with a = width, b = height and then the RGBA pixels, on connect and whenever the
 *   picture changes, unless the app sent NO_PICTURES 1. From the app: 20-byte TIME, TOUCH, KEY
 *   and NO_PICTURES messages. The picture, in the panel's default aspect, is computed from them: a
 *   finger down or moving marks its place, the power usage toggles the power, the volume usages
 *   move a level bar.
 * - Sound on 127.0.0.1:27043: 48 kHz stereo 16-bit little-endian PCM with no header, written at
 *   the rate it plays: a short tone after each finger down, silence between.
 * - A second or two after it starts the guest signals the app: ROOT/private/var/mobile/Library/
 *   SpringBoard/IconState.plist when missing (the first boot is over) and
 *   ROOT/private/var/zalnetec/home-ready.
 * - The guest's app installer, run as the guest's launchd would: only when ROOT/System/Library/xpc/
 *   launchd.plist names the dev.zalnetec.installd job. It makes the FIFO ROOT/private/var/mobile/
 *   Media/zalneTecInbox/.wake and reads it; once at its start and on each line it moves the
 *   Payload/*.app of every finished folder of the inbox to ROOT/Applications/ and removes the
 *   folder.
 *
 * It ends when its input closes (the app's process is gone) or on SIGTERM.
 */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class Guest {

    static final int TOUCH = 1129595977, TIME = 1297368137, NO_PICTURES = 1347306569,
            FRAME = 1111901257, KEY = 1498104905, POWER = 1464878153;
    static final int USAGE_POWER = 0x30, USAGE_VOLUME_UP = 0xE9, USAGE_VOLUME_DOWN = 0xEA;
    /** 117 × 253 is the panel's default aspect, 0.462. */
    static final int WIDTH = 117, HEIGHT = 253;
    static final int FINGERS = 5;

    static File root;
    static int rate = 60;
    static boolean on = true;
    static boolean pictures = true;
    static int volume = 8;
    static final float[][] fingers = new float[FINGERS][];
    static volatile long toneUntil;
    static OutputStream panel;

    public static void main(String[] args) throws Exception {
        System.out.println("ikernel " + String.join(" ", args));
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--root")) root = new File(args[i + 1]);
            if (args[i].equals("--refresh")) rate = Integer.parseInt(args[i + 1]);
        }
        if (root == null) {
            System.out.println("no --root");
            System.exit(2);
        }
        daemon(Guest::panelServer);
        daemon(Guest::soundServer);
        File jobs = new File(root, "System/Library/xpc/launchd.plist");
        if (jobs.isFile() && Files.readString(jobs.toPath(), StandardCharsets.ISO_8859_1)
                .contains("dev.zalnetec.installd")) daemon(Guest::installer);
        daemon(() -> {
            try {
                Thread.sleep(1500);
                File icons = new File(root, "private/var/mobile/Library/SpringBoard/IconState.plist");
                if (!icons.exists()) write(icons, "<plist version=\"1.0\"><dict/></plist>\n");
                write(new File(root, "private/var/zalnetec/home-ready"), "");
                System.out.println("home ready");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        while (System.in.read() >= 0) { }
        System.exit(0);
    }

    interface Job { void run() throws Exception; }

    static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    static void panelServer() throws IOException {
        ServerSocket server = new ServerSocket(27042, 1, InetAddress.getLoopbackAddress());
        while (true) {
            try (Socket link = server.accept()) {
                System.out.println("panel connected");
                synchronized (Guest.class) {
                    panel = link.getOutputStream();
                    pictures = true;
                    sendPower();
                    sendFrame();
                }
                DataInputStream in = new DataInputStream(link.getInputStream());
                byte[] message = new byte[20];
                while (true) {
                    in.readFully(message);
                    receive(ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN));
                }
            } catch (IOException e) {
                System.out.println("panel disconnected");
            } finally {
                synchronized (Guest.class) {
                    panel = null;
                }
            }
        }
    }

    static synchronized void receive(ByteBuffer m) throws IOException {
        int tag = m.getInt();
        if (tag == TIME) {
            System.out.println("TIME " + m.getLong());
        } else if (tag == TOUCH) {
            int finger = m.getInt(), phase = m.getInt();
            float x = m.getFloat(), y = m.getFloat();
            System.out.println("TOUCH " + finger + " " + phase + " " + x + " " + y);
            if (finger < 0 || finger >= FINGERS) return;
            fingers[finger] = phase == 2 ? null : new float[] {x, y};
            if (phase == 0) toneUntil = System.nanoTime() + 150_000_000L;
            sendFrame();
        } else if (tag == KEY) {
            int page = m.getInt(), usage = m.getInt(), down = m.getInt();
            System.out.println("KEY " + page + " " + usage + " " + down);
            if (down != 1) return;
            if (usage == USAGE_POWER) {
                on = !on;
                sendPower();
            } else if (usage == USAGE_VOLUME_UP) {
                volume = Math.min(16, volume + 1);
            } else if (usage == USAGE_VOLUME_DOWN) {
                volume = Math.max(0, volume - 1);
            }
            sendFrame();
        } else if (tag == NO_PICTURES) {
            pictures = m.getInt() != 1;
            System.out.println("NO_PICTURES " + !pictures);
        } else {
            System.out.println("unknown message " + Integer.toHexString(tag));
        }
    }

    static void sendPower() throws IOException {
        System.out.println("POWER " + (on ? 1 : 0) + " " + rate + " Hz");
        panel.write(header(POWER, on ? 1 : 0, rate).array());
        panel.flush();
    }

    /** Draws the picture from the state and sends it. */
    static void sendFrame() throws IOException {
        if (panel == null || !pictures) return;
        ByteBuffer frame = header(FRAME, WIDTH, HEIGHT);
        int[] pixels = new int[WIDTH * HEIGHT];
        // A dark blue screen while on, black while off.
        Arrays.fill(pixels, on ? 0x203060 : 0x000000);
        // The volume as a bar up the left edge.
        int level = HEIGHT * volume / 16;
        for (int y = HEIGHT - level; y < HEIGHT; y++) for (int x = 0; x < 6; x++) pixels[y * WIDTH + x] = 0xE0E0E0;
        // Each finger as a square in its own colour.
        int[] colours = {0xFF4040, 0x40FF40, 0x4080FF, 0xFFFF40, 0xFF40FF};
        for (int f = 0; f < FINGERS; f++) {
            if (fingers[f] == null) continue;
            int cx = Math.round(fingers[f][0] * (WIDTH - 1)), cy = Math.round(fingers[f][1] * (HEIGHT - 1));
            for (int y = Math.max(0, cy - 6); y <= Math.min(HEIGHT - 1, cy + 6); y++)
                for (int x = Math.max(0, cx - 6); x <= Math.min(WIDTH - 1, cx + 6); x++)
                    pixels[y * WIDTH + x] = colours[f];
        }
        panel.write(frame.array());
        byte[] rgba = new byte[WIDTH * HEIGHT * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) 0xFF;
        }
        panel.write(rgba);
        panel.flush();
    }

    static ByteBuffer header(int tag, int a, int b) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(tag).putInt(a).putInt(b).putInt(0);
    }

    static void soundServer() throws IOException {
        ServerSocket server = new ServerSocket(27043, 1, InetAddress.getLoopbackAddress());
        while (true) {
            try (Socket link = server.accept()) {
                System.out.println("sound connected");
                OutputStream out = link.getOutputStream();
                // 10 ms a chunk: 480 frames of two 16-bit samples.
                ByteBuffer chunk = ByteBuffer.allocate(480 * 4).order(ByteOrder.LITTLE_ENDIAN);
                long next = System.nanoTime();
                for (long frame = 0; ; ) {
                    chunk.clear();
                    for (int i = 0; i < 480; i++, frame++) {
                        short sample = System.nanoTime() < toneUntil
                                ? (short) (Math.sin(2 * Math.PI * 440 * frame / 48_000.0) * 8000) : 0;
                        chunk.putShort(sample).putShort(sample);
                    }
                    out.write(chunk.array());
                    next += 10_000_000L;
                    long wait = next - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            } catch (IOException e) {
                System.out.println("sound disconnected");
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void installer() throws Exception {
        File inbox = new File(root, "private/var/mobile/Media/zalneTecInbox");
        File wake = new File(inbox, ".wake");
        inbox.mkdirs();
        if (!wake.exists() && new ProcessBuilder("mkfifo", wake.getPath()).inheritIO().start().waitFor() != 0)
            throw new IOException("cannot make " + wake);
        // Opened for reading and writing, so it does not wait for a writer and a wake that comes
        // after the open reaches it; what came before is taken at the start.
        try (RandomAccessFile fifo = new RandomAccessFile(wake, "rw")) {
            BufferedReader in = new BufferedReader(new FileReader(fifo.getFD()));
            take(inbox);
            while (in.readLine() != null) take(inbox);
        }
    }

    /** Installs the apps of every finished folder of the inbox. */
    static void take(File inbox) throws IOException {
        File[] folders = inbox.listFiles(f -> f.isDirectory() && !f.getName().endsWith(".part")
                && !f.getName().startsWith("."));
        if (folders == null) return;
        File apps = new File(root, "Applications");
        apps.mkdirs();
        for (File folder : folders) {
            File[] bundles = new File(folder, "Payload").listFiles(f -> f.getName().endsWith(".app"));
            if (bundles != null) for (File app : bundles) {
                File target = new File(apps, app.getName());
                delete(target);
                Files.move(app.toPath(), target.toPath());
                System.out.println("installed " + app.getName());
            }
            delete(folder);
        }
    }

    static void delete(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
