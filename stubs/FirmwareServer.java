/*
 * Stand-in for the firmware server (Apple's CDN), which can't be reached here. It serves the path
 * of FirmwareDownload.URL_IPSW: a ZIP archive of exactly IPSW_SIZE bytes holding the three members
 * that FirmwareDownload names, each stored with exactly its size from SIZES and a true CRC-32, with
 * local headers, a central directory and the ZIP64 records that the offsets need; one more stored
 * member fills the archive to its size. The bytes are generated from a seed as they are asked for
 * and never kept: each member repeats a block of seeded random bytes, so its CRC-32 comes from the
 * block's by combining, without reading 11 GB.
 *
 * It is reached as the JVM's https proxy: it takes CONNECT host:443, answers 200, then speaks TLS
 * with a self-signed certificate for that host, made with the JDK's keytool when its folder has
 * none, and HTTP/1.1 inside: GET with Range: bytes=a-b or bytes=-n gives 206 with Content-Range and
 * an ETag; If-Range with another tag, or no Range, gives 200 and the whole archive.
 *
 * java FirmwareServer.java PORT FOLDER [SEED]: PORT 0 takes a free one. The folder keeps
 * server.p12 and trust.p12 (password "changeit"), the trust store for the clients. Prints
 * "proxy on 127.0.0.1:PORT" once it listens; ends when its input closes.
 */

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.zip.CRC32;

public class FirmwareServer {

    static final String HOST = "updates.cdn-apple.com";
    static final String PATH = "/2026FallFCS/c88fcdd7-5c0b-4f57-81f3-42fc081327fc/iPhone14,7_27.2.1_24B156_Restore.ipsw";
    static final long SIZE = 11_435_790_353L;
    static final String[] NAMES = {"Firmware/all_flash/DeviceTree.d27ap.im4p", "141-09773-235.dmg.aea",
            "Firmware/filler.bin", "141-10327-223.dmg.aea"};
    /** The filler's size is worked out so that the archive comes to SIZE. */
    static final long[] SIZES = {51_588, 2_415_919_104L, -1, 8_388_608_000L};
    static final int BLOCK = 1 << 16;
    static final char[] PASSWORD = "changeit".toCharArray();

    /** A piece of the archive: fixed bytes, or a member's data from the block. */
    record Part(long start, long length, byte[] bytes, int shift) {}

    static final List<Part> parts = new ArrayList<>();
    static byte[] block;
    static String etag;

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        long seed = args.length > 2 ? Long.parseLong(args[2]) : 1;
        block = new byte[BLOCK];
        new SplittableRandom(seed).nextBytes(block);
        etag = "\"" + Long.toHexString(seed) + "-" + Long.toHexString(SIZE) + "\"";
        build();
        SSLContext tls = tls(folder);

        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("proxy on 127.0.0.1:" + server.getLocalPort());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client, tls)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        while (System.in.read() >= 0) { }
        System.exit(0);
    }

    /** Lays out the archive: local headers and data, the central directory, the ZIP64 records. */
    static void build() {
        long[] offsets = new long[NAMES.length];
        long[] crcs = new long[NAMES.length];
        // Sizes of everything but the filler's data, to give the filler the rest.
        long fixed = 0;
        for (int i = 0; i < NAMES.length; i++) {
            fixed += local(i, 0, 0).length + central(i, 0, 0, 0).length;
            if (SIZES[i] > 0) fixed += SIZES[i];
        }
        SIZES[2] = SIZE - fixed - 56 - 20 - 22;
        long at = 0;
        for (int i = 0; i < NAMES.length; i++) {
            int shift = (int) ((i * 7919L) % BLOCK);
            crcs[i] = crcOf(shift, SIZES[i]);
            offsets[i] = at;
            at = add(at, local(i, crcs[i], SIZES[i]), 0);
            parts.add(new Part(at, SIZES[i], null, shift));
            at += SIZES[i];
        }
        long cdOffset = at;
        for (int i = 0; i < NAMES.length; i++) at = add(at, central(i, crcs[i], SIZES[i], offsets[i]), 0);
        long cdSize = at - cdOffset;
        long end64 = at;
        at = add(at, le(56).putInt(0x06064b50).putLong(44).putShort((short) 45).putShort((short) 45)
                .putInt(0).putInt(0).putLong(NAMES.length).putLong(NAMES.length)
                .putLong(cdSize).putLong(cdOffset).array(), 0);
        at = add(at, le(20).putInt(0x07064b50).putInt(0).putLong(end64).putInt(1).array(), 0);
        at = add(at, le(22).putInt(0x06054b50).putShort((short) 0).putShort((short) 0)
                .putShort((short) NAMES.length).putShort((short) NAMES.length)
                .putInt((int) cdSize).putInt(-1).putShort((short) 0).array(), 0);
        if (at != SIZE) throw new IllegalStateException("archive of " + at + " bytes");
    }

    static long add(long at, byte[] bytes, int shift) {
        parts.add(new Part(at, bytes.length, bytes, shift));
        return at + bytes.length;
    }

    static boolean big(long size) {
        return size >= 0xffff_ffffL;
    }

    static byte[] local(int i, long crc, long size) {
        byte[] name = NAMES[i].getBytes(StandardCharsets.UTF_8);
        boolean zip64 = big(SIZES[i]);
        ByteBuffer b = le(30 + name.length + (zip64 ? 20 : 0)).putInt(0x04034b50)
                .putShort((short) (zip64 ? 45 : 20)).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt((int) crc)
                .putInt(zip64 ? -1 : (int) size).putInt(zip64 ? -1 : (int) size)
                .putShort((short) name.length).putShort((short) (zip64 ? 20 : 0)).put(name);
        if (zip64) b.putShort((short) 1).putShort((short) 16).putLong(size).putLong(size);
        return b.array();
    }

    static byte[] central(int i, long crc, long size, long offset) {
        byte[] name = NAMES[i].getBytes(StandardCharsets.UTF_8);
        boolean zip64 = big(SIZES[i]);
        ByteBuffer b = le(46 + name.length + (zip64 ? 20 : 0)).putInt(0x02014b50)
                .putShort((short) 45).putShort((short) (zip64 ? 45 : 20)).putShort((short) 0)
                .putShort((short) 0).putInt(0).putInt((int) crc)
                .putInt(zip64 ? -1 : (int) size).putInt(zip64 ? -1 : (int) size)
                .putShort((short) name.length).putShort((short) (zip64 ? 20 : 0)).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0).putInt(0).putInt((int) offset).put(name);
        if (zip64) b.putShort((short) 1).putShort((short) 16).putLong(size).putLong(size);
        return b.array();
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The CRC-32 of size bytes of the block read from shift on, round and round. */
    static long crcOf(int shift, long size) {
        byte[] turned = new byte[BLOCK];
        for (int i = 0; i < BLOCK; i++) turned[i] = block[(i + shift) % BLOCK];
        CRC32 crc = new CRC32();
        crc.update(turned);
        long whole = crc.getValue();
        crc.reset();
        crc.update(turned, 0, (int) (size % BLOCK));
        long rest = crc.getValue();
        // Doubling: the CRC of 2^k blocks, folded in for each bit of the block count.
        long result = 0, copies = size / BLOCK, length = BLOCK;
        while (copies > 0) {
            if ((copies & 1) != 0) result = combine(result, whole, length);
            whole = combine(whole, whole, length);
            length *= 2;
            copies >>= 1;
        }
        return combine(result, rest, size % BLOCK);
    }

    /** The CRC-32 of A followed by B, from the CRCs of both and B's length. */
    static long combine(long crcA, long crcB, long lengthB) {
        // Multiplying by x^(8 lengthB) modulo the polynomial shifts A past B's bytes.
        long power = 1L << 31, square = 1L << 30;
        for (long bits = lengthB * 8; bits != 0; bits >>>= 1) {
            if ((bits & 1) != 0) power = times(square, power);
            square = times(square, square);
        }
        return times(power, crcA) ^ crcB;
    }

    /** Product of two polynomials modulo the CRC-32 polynomial, in its reflected form. */
    static long times(long a, long b) {
        long product = 0;
        for (long m = 1L << 31; m != 0; m >>>= 1) {
            if ((a & m) != 0) product ^= b;
            b = (b & 1) != 0 ? (b >>> 1) ^ 0xedb88320L : b >>> 1;
        }
        return product;
    }

    /** The key and the trust store, made with keytool when the folder lacks them. */
    static SSLContext tls(File folder) throws Exception {
        File keys = new File(folder, "server.p12");
        File trust = new File(folder, "trust.p12");
        if (!keys.exists() || !trust.exists()) {
            folder.mkdirs();
            keys.delete();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process made = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit")
                    .inheritIO().start();
            if (made.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore key = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) { key.load(in, PASSWORD); }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry(HOST, key.getCertificate("server"));
            File staged = new File(folder, "trust.p12.new");
            try (OutputStream out = new FileOutputStream(staged)) { trusted.store(out, PASSWORD); }
            if (!staged.renameTo(trust)) throw new IOException("cannot write " + trust);
        }
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { key.load(in, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(key, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        return tls;
    }

    static void serve(Socket client, SSLContext tls) {
        try (client) {
            InputStream plain = client.getInputStream();
            String connect = head(plain);
            String[] line = connect == null ? new String[0] : connect.split("\r\n")[0].split(" ");
            if (line.length < 2 || !line[0].equals("CONNECT")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            String host = line[1].split(":")[0];
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, host, 443, true);
            secure.setUseClientMode(false);
            InputStream in = secure.getInputStream();
            OutputStream out = secure.getOutputStream();
            for (String request; (request = head(in)) != null; ) answer(request, out);
        } catch (IOException e) {
            // The client went away: this connection ends.
        }
    }

    /** Reads a request's head up to its empty line; null at the end of the stream. */
    static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; ) {
            head.write(c);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n")) return text;
        }
        return null;
    }

    static void answer(String request, OutputStream out) throws IOException {
        String[] lines = request.split("\r\n");
        String[] first = lines[0].split(" ");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                    lines[i].substring(colon + 1).trim());
        }
        System.out.println(lines[0] + " " + headers.getOrDefault("range", ""));
        if (first.length < 2 || !first[0].equals("GET") || !first[1].equals(PATH)) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        String range = headers.get("range");
        String ifRange = headers.get("if-range");
        long from = 0, to = SIZE - 1;
        boolean partial = range != null && range.startsWith("bytes=") && (ifRange == null || ifRange.equals(etag));
        if (partial) {
            String[] ends = range.substring(6).split("-", 2);
            if (ends[0].isEmpty()) {
                from = Math.max(0, SIZE - Long.parseLong(ends[1]));
            } else {
                from = Long.parseLong(ends[0]);
                if (!ends[1].isEmpty()) to = Math.min(to, Long.parseLong(ends[1]));
            }
            if (from > to) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + SIZE
                        + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
        }
        String status = partial ? "206 Partial Content\r\nContent-Range: bytes " + from + "-" + to + "/" + SIZE
                : "200 OK";
        out.write(("HTTP/1.1 " + status + "\r\nETag: " + etag + "\r\nAccept-Ranges: bytes\r\nContent-Length: "
                + (to - from + 1) + "\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        write(out, from, to + 1);
        out.flush();
    }

    /** Writes the archive's bytes from from up to end, generating them part by part. */
    static void write(OutputStream out, long from, long end) throws IOException {
        byte[] chunk = new byte[BLOCK];
        for (Part part : parts) {
            long start = Math.max(from, part.start), stop = Math.min(end, part.start + part.length);
            while (start < stop) {
                int n = (int) Math.min(chunk.length, stop - start);
                long within = start - part.start;
                if (part.bytes != null) {
                    System.arraycopy(part.bytes, (int) within, chunk, 0, n);
                } else {
                    for (int i = 0, at = (int) ((within + part.shift) % BLOCK); i < n; ) {
                        int run = Math.min(n - i, BLOCK - at);
                        System.arraycopy(block, at, chunk, i, run);
                        i += run;
                        at = 0;
                    }
                }
                out.write(chunk, 0, n);
                start += n;
            }
        }
    }
}
