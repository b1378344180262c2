/*
 * Fetches three named members of a remote ZIP archive with range requests instead of downloading
 * the whole archive. plan() reads the archive tail to find the end record, follows the ZIP64
 * record when the 32-bit fields are saturated, walks the central directory, checks the wanted
 * members, and reads each local header to find where its data starts. fetch() appends a member's
 * bytes to a part file, verifies its CRC (inflating deflated members), and renames it into place.
 * run() repeats plan and fetch with growing waits after I/O errors, and reports every step in the
 * static status read by the service and the UI; stop() can be called from another thread to end
 * it.
 */
package dev.zalnetec.panel;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Downloads the members of the IPSW that are needed with HTTP range requests,
 * and checks each one against its CRC.
 *
 * <p>A pause leaves the {@code .part} files, and the next run resumes from them.
 */
final class FirmwareDownload {
  private static final String TAG = "zalneTec";

  static final String VERSION = "27.2.1";
  static final String BUILD = "24B156";

  static final String URL_IPSW =
      "https://updates.cdn-apple.com/2026FallFCS/c88fcdd7-5c0b-4f57-81f3-42fc081327fc/"
      + "iPhone14,7_27.2.1_24B156_Restore.ipsw";

  /**
   * Compared with the total in each Content-Range header, so a different file at the same URL is
   * rejected.
   */
  private static final long IPSW_SIZE = 11_435_790_353L;

  static final String DEVICE = "iPhone14,7";
  /** The retail model name. */
  static final String DEVICE_NAME = "iPhone 14";
  static final String DEVICE_TREE = "Firmware/all_flash/DeviceTree.d27ap.im4p";
  static final String CRYPTEX = "141-09773-235.dmg.aea";
  static final String SYSTEM = "141-10327-223.dmg.aea";

  /** The members taken from the IPSW, and their compressed sizes. */
  private static final String[] MEMBERS = {DEVICE_TREE, CRYPTEX, SYSTEM};
  /**
   * Each must equal the compressed size in the central directory exactly, or plan() fails.
   */
  private static final long[] SIZES = {51_588, 2_415_919_104L, 8_388_608_000L};

  /**
   * 51,588 + 2,415,919,104 + 8,388,608,000 = 10,804,578,692 bytes, the 100 % mark for progress.
   */
  static final long TOTAL = SIZES[0] + SIZES[1] + SIZES[2];

  /**
   * Static, so the service reads it without a reference to the download and it outlives each
   * instance; only the worker thread writes it.
   */
  static final Status status = new Status();

  private final Context context;
  /**
   * Volatile because stop() runs on another thread while run() loops on the worker.
   */
  private volatile boolean stopped;
  /**
   * The connection in use, kept so stop() can disconnect it and make a blocked connect or read
   * fail.
   */
  private volatile HttpURLConnection current;
  /**
   * Taken from the first response after plan() clears it, then sent as If-Range by open().
   */
  private String etag;

  FirmwareDownload(Context context) {
    // Keeps the application context, which outlives the service that creates the download.
    this.context = context.getApplicationContext();
  }

  static File dir(Context context) {
    return new File(Kernel.home(context), "firmware");
  }

  static File file(Context context, String member) {
    // Only the last path segment is used, so all members land flat in dir(), e.g.
    // "Firmware/all_flash/DeviceTree.d27ap.im4p" becomes "DeviceTree.d27ap.im4p".
    return new File(dir(context), member.substring(member.lastIndexOf('/') + 1));
  }

  private static File part(Context context, String member) {
    return new File(file(context, member).getPath() + ".part");
  }

  static boolean downloaded(Context context) {
    for (String member : MEMBERS)
      if (!file(context, member).exists()) return false;
    return true;
  }

  static long have(Context context) {
    long total = 0;
    for (String member : MEMBERS)
      total += file(context, member).exists() ? sizeOf(member) : part(context, member).length();
    return total;
  }

  /** Deletes the downloaded and the partial files. */
  static void delete(Context context) {
    for (String member : MEMBERS) {
      file(context, member).delete();
      part(context, member).delete();
    }
    // Progress reads zero after the files are gone.
    status.phase = Phase.IDLE;
    status.done = 0;
  }

  private static long sizeOf(String member) {
    for (int i = 0; i < MEMBERS.length; i++) if (MEMBERS[i].equals(member)) return SIZES[i];
    throw new IllegalArgumentException(member);
  }

  void stop() {
    stopped = true;
    HttpURLConnection connection = current;
    if (connection != null) connection.disconnect();
  }

  void run() {
    // Clears the previous run's outcome; done is recomputed from disk so a resumed run starts
    // where the files end.
    status.error = null;
    status.noSpace = false;
    status.speed = 0;
    status.done = have(context);

    // Seconds to wait after an I/O error: 2, 4, 8, 16, then 30 every time; reset to 2 after each
    // member completes.
    long wait = 2;
    for (;;) {
      status.phase = Phase.CONNECTING;
      try {
        dir(context).mkdirs();
        // plan() runs again on every attempt, so offsets and the ETag are refreshed after a retry;
        // finished members are skipped.
        for (Member member : plan()) {
          if (file(context, member.name).exists()) continue;
          fetch(member);
          wait = 2;
        }
        status.phase = Phase.DONE;
        return;
      } catch (Stopped stopped) {
        status.phase = Phase.PAUSED;
        return;
      } catch (Failed failed) {
        Log.e(TAG, "firmware download failed", failed);
        status.error = failed.getMessage();
        status.noSpace = failed.noSpace;
        status.phase = Phase.FAILED;
        return;
      } catch (IOException io) {
        // A disconnect from stop() surfaces here as an ordinary IOException.
        if (stopped) {
          status.phase = Phase.PAUSED;
          return;
        }
        if (isNoSpace(io)) {
          // The part file is worth keeping; waiting will not make room for it.
          status.error = io.getMessage();
          status.noSpace = true;
          status.phase = Phase.FAILED;
          return;
        }
        Log.w(TAG, "firmware download: " + io + "; again in " + wait + " s");
        status.speed = 0;
        status.phase = Phase.WAITING;
        // Sleeps a second at a time so a pause takes effect within a second and retryIn counts
        // down for display; an interrupt is treated as a pause.
        for (int seconds = (int) wait; seconds > 0 && !stopped; seconds--) {
          status.retryIn = seconds;
          try {
            Thread.sleep(1000);
          } catch (InterruptedException interrupted) {
            stop();
          }
        }
        if (stopped) {
          status.phase = Phase.PAUSED;
          return;
        }
        wait = Math.min(wait * 2, 30);
      }
    }
  }

  /** A full disk is not worth a retry. */
  private static boolean isNoSpace(IOException e) {
    // valueOf turns a null message into "null" instead of throwing.
    String message = String.valueOf(e.getMessage());
    return message.contains("ENOSPC") || message.contains("No space left");
  }

  /**
   * Finds the three members in the central directory and where their data
   * starts. The ETag of the first answer is sent as If-Range with the later
   * requests.
   */
  private List<Member> plan() throws IOException {
    etag = null;
    // A negative offset asks for the last 65,536 bytes, enough to hold the end record and an
    // archive comment.
    byte[] tail = get(-1, 65536);
    ByteBuffer buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);

    int eocd = -1;
    // Scans backward from the last position where the 22-byte end record fits, so the match
    // nearest the end wins even after a trailing comment.
    for (int i = tail.length - 22; i >= 0; i--)
      if (buffer.getInt(i) == 0x06054b50) { eocd = i; break; }
    if (eocd < 0) throw new Failed("not a zip archive", false);

    // The 32-bit fields are read unsigned by masking.
    long cdSize = buffer.getInt(eocd + 12) & 0xffff_ffffL;
    long cdOffset = buffer.getInt(eocd + 16) & 0xffff_ffffL;
    // All-ones values mean the real ones are in the ZIP64 end record; its locator sits 20 bytes
    // before the end record and holds that record's offset at +8, and the record is fetched
    // separately as 56 bytes.
    if (cdOffset == 0xffff_ffffL || cdSize == 0xffff_ffffL) {
      eocd -= 20;
      if (eocd < 0 || buffer.getInt(eocd) != 0x07064b50) throw new Failed("no ZIP64 end record", false);
      buffer = ByteBuffer.wrap(get(buffer.getLong(eocd + 8), 56)).order(ByteOrder.LITTLE_ENDIAN);
      if (buffer.getInt(0) != 0x06064b50) throw new Failed("bad ZIP64 end record", false);
      cdSize = buffer.getLong(40);
      cdOffset = buffer.getLong(48);
    }
    // The limit keeps the int cast below and the in-memory buffer bounded.
    if (cdSize > 16 * 1024 * 1024) throw new Failed("central directory of " + cdSize + " bytes", false);

    buffer = ByteBuffer.wrap(get(cdOffset, (int) cdSize)).order(ByteOrder.LITTLE_ENDIAN);
    List<Member> members = new ArrayList<>();
    // Walks entries of 46 fixed bytes plus name, extra and comment, stopping at the end of the
    // buffer or the first foreign signature.
    for (int at = 0; at + 46 <= buffer.limit() && buffer.getInt(at) == 0x02014b50; ) {
      Member member = new Member();
      member.method = buffer.getShort(at + 10) & 0xffff;
      member.crc = buffer.getInt(at + 16) & 0xffff_ffffL;
      member.compressedSize = buffer.getInt(at + 20) & 0xffff_ffffL;
      member.size = buffer.getInt(at + 24) & 0xffff_ffffL;
      int nameLength = buffer.getShort(at + 28) & 0xffff;
      int extraLength = buffer.getShort(at + 30) & 0xffff;
      int commentLength = buffer.getShort(at + 32) & 0xffff;
      member.header = buffer.getInt(at + 42) & 0xffff_ffffL;
      String name = new String(buffer.array(), at + 46, nameLength, StandardCharsets.UTF_8);
      member.name = name;

      int extra = at + 46 + nameLength;
      // Each extra field is an id and a size followed by data; the ZIP64 field holds only the
      // values whose 32-bit fields were saturated, in order size, compressed size, header offset,
      // so value advances past present ones only.
      for (int e = extra; e + 4 <= extra + extraLength; ) {
        int id = buffer.getShort(e) & 0xffff;
        int size = buffer.getShort(e + 2) & 0xffff;
        if (id == 0x0001) {
          int value = e + 4;
          if (member.size == 0xffff_ffffL) { member.size = buffer.getLong(value); value += 8; }
          if (member.compressedSize == 0xffff_ffffL) { member.compressedSize = buffer.getLong(value); value += 8; }
          if (member.header == 0xffff_ffffL) member.header = buffer.getLong(value);
        }
        e += 4 + size;
      }

      for (int i = 0; i < MEMBERS.length; i++)
        if (MEMBERS[i].equals(name)) {
          // Only stored (0) and deflated (8) data are handled by fetch().
          if (member.compressedSize != SIZES[i]
              || (member.method != 0 && member.method != 8))
            throw new Failed(name + " is not as expected", false);
          members.add(member);
        }

      at += 46 + nameLength + extraLength + commentLength;
    }
    // The count must come out exactly at three wanted members.
    if (members.size() != MEMBERS.length)
      throw new Failed("the archive lacks members zalneTec needs", false);

    // Smallest first, so the small device tree completes before the large images.
    members.sort((a, b) -> Long.compare(a.compressedSize, b.compressedSize));
    for (Member member : members) {
      // Only the 30 fixed bytes are needed; e.g. a header at 1,000 with name length 41 and extra
      // length 0 puts data at 1,071.
      ByteBuffer local = ByteBuffer.wrap(get(member.header, 30)).order(ByteOrder.LITTLE_ENDIAN);
      if (local.getInt(0) != 0x04034b50)
        throw new Failed("bad local header of " + member.name, false);
      // The local header has its own lengths for the name and the extra field.
      member.data = member.header + 30
          + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
    }
    return members;
  }

  private void fetch(Member member) throws IOException {
    File part = part(context, member.name);
    File final_ = file(context, member.name);
    // The part file's length is the resume point within the member.
    long have = part.length();
    // A part file larger than the member cannot be resumed.
    if (have > member.compressedSize) { part.delete(); have = 0; }

    // Keeps 256 MiB spare, unless setup-ignore-space exists.
    long free = Setup.freeStorage(context);
    boolean override = new File(Kernel.home(context), "setup-ignore-space").exists();
    // Needs the bytes still missing plus 256 MiB: with 415,919,104 of 2,415,919,104 on disk,
    // 2,268,435,456 bytes must be free.
    if (!override && free < member.compressedSize - have + 256 * 1024 * 1024)
      throw new Failed("not enough free storage", true);

    // A part file already at full length goes straight to verification.
    if (have < member.compressedSize) {
      // Inclusive range: 100 bytes from data offset 1,071 request bytes 1,071–1,170.
      long from = member.data + have;
      long to = member.data + member.compressedSize - 1;
      HttpURLConnection connection = open(from, to);
      status.phase = Phase.DOWNLOADING;

      byte[] buffer = new byte[1024 * 1024];
      long speedAt = System.nanoTime();
      long speedDone = status.done;
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(part, true)) {
        while (have < member.compressedSize) {
          // Never reads past the member's end, even if the server sends more.
          int read = in.read(buffer, 0, (int) Math.min(buffer.length, member.compressedSize - have));
          if (read <= 0) {
            // The bytes on disk are kept; the next round resumes after them.
            if (stopped) throw new Stopped();
            throw new IOException("the connection ended early");
          }
          // Checked after every read so a pause lands between chunks without writing more.
          if (stopped) throw new Stopped();
          out.write(buffer, 0, read);
          have += read;
          status.done += read;

          long now = System.nanoTime();
          // Speed is refreshed at most once a second as a moving average: an old 10 MB/s with a
          // new sample of 20 MB/s gives 12 MB/s.
          if (now - speedAt >= 1_000_000_000L) {
            double rate = (status.done - speedDone) * 1e9 / (now - speedAt);
            status.speed = status.speed == 0 ? rate : status.speed * 0.8 + rate * 0.2;
            speedDone = status.done;
            speedAt = now;
          }
        }
      } finally {
        // Cleared so stop() does not disconnect a finished connection.
        current = null;
        connection.disconnect();
      }
    }

    status.phase = Phase.VERIFYING;
    // A deflated member is read and inflated in memory, which inflate() caps at 64 MiB.
    if (member.method == 8) {
      byte[] raw = readAll(part);
      byte[] plain = inflate(raw, member.size);
      if (crc(plain) != member.crc) {
        part.delete();
        throw new Failed(member.name + ": wrong checksum", false);
      }
      // The inflated data replaces the deflated part file.
      try (OutputStream out = new FileOutputStream(part)) { out.write(plain); }
    } else if (crc(part) != member.crc) {
      // The part file goes, and the retry downloads the member again.
      status.done -= part.length();
      part.delete();
      // A plain IOException, so run() waits and downloads the member again; done was already
      // reduced by the deleted bytes.
      throw new IOException(member.name + ": wrong checksum, downloading it again");
    }

    // renameTo reports failure by returning false rather than throwing.
    if (!part.renameTo(final_)) throw new Failed("cannot rename " + part, false);
    Log.i(TAG, "firmware: " + member.name + " downloaded");
  }

  private long crc(File file) throws IOException {
    CRC32 crc = new CRC32();
    byte[] buffer = new byte[4 * 1024 * 1024];
    try (InputStream in = new FileInputStream(file)) {
      for (int read; (read = in.read(buffer)) > 0; ) {
        // Checked per 4 MiB chunk so a pause while verifying a multi-gigabyte member takes effect
        // quickly.
        if (stopped) throw new Stopped();
        crc.update(buffer, 0, read);
      }
    }
    return crc.getValue();
  }

  private static long crc(byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(data);
    return crc.getValue();
  }

  /** Inflates a raw deflate stream whose inflated size is known. */
  private static byte[] inflate(byte[] raw, long size) throws IOException {
    if (size > 64 * 1024 * 1024) throw new Failed("deflated member of " + size + " bytes", false);
    // nowrap mode reads raw deflate data without a zlib header, as ZIP stores it.
    Inflater inflater = new Inflater(true);
    try {
      inflater.setInput(raw);
      byte[] out = new byte[(int) size];
      int at = 0;
      while (at < out.length && !inflater.finished()) {
        int n = inflater.inflate(out, at, out.length - at);
        // Leaves the loop when the inflater needs input it will never get, instead of spinning.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
        at += n;
      }
      // Also rejects a stream that ends before the expected size.
      if (at != out.length) throw new Failed("short deflated member", false);
      return out;
    } catch (DataFormatException e) {
      throw new Failed("bad deflated member", false);
    } finally {
      inflater.end();
    }
  }

  private static byte[] readAll(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) { return readAll(in); }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[64 * 1024];
    for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
    return out.toByteArray();
  }

  /** Bounded GET; a negative offset asks for the last {@code length} bytes. */
  private byte[] get(long at, int length) throws IOException {
    // get(-1, 65536) sends "bytes=-65536"; get(100, 30) asks for bytes 100–129.
    long from = at < 0 ? -length : at;
    long to = at < 0 ? -1 : at + length - 1;
    HttpURLConnection connection = open(from, to);
    try (InputStream in = connection.getInputStream()) {
      return readAll(in);
    } finally {
      current = null;
      connection.disconnect();
    }
  }

  /**
   * Opens one range request and checks that the server answers it with a
   * partial response of the expected file.
   */
  private HttpURLConnection open(long from, long to) throws IOException {
    // A pause stops before any new connection is opened.
    if (stopped) throw new Stopped();
    HttpURLConnection connection = (HttpURLConnection) new URL(URL_IPSW).openConnection();
    // Published before connecting so stop() can cancel a hanging connect.
    current = connection;
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(30_000);
    // Identity encoding keeps byte offsets referring to the archive itself.
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("Range",
        from < 0 ? "bytes=" + from : "bytes=" + from + "-" + to);
    // With If-Range the server answers 206 only while the entity still matches; otherwise it sends
    // the whole file with 200.
    if (etag != null) connection.setRequestProperty("If-Range", etag);

    int code = connection.getResponseCode();
    if (code != 206) {
      connection.disconnect();
      current = null;
      // A 200 means the range was ignored or the If-Range tag no longer matched.
      if (code == 200) throw new Failed("the firmware on Apple's server has changed", false);
      if (code == 404 || code == 410)
        throw new Failed("the firmware is no longer on Apple's server (" + code + ")", false);
      // Other codes are retried by run() after a wait.
      throw new IOException("HTTP " + code);
    }

    String range = connection.getHeaderField("Content-Range");
    if (range != null && range.contains("/")) {
      String total = range.substring(range.indexOf('/') + 1).trim();
      // "*" means the server does not state the total, so no comparison is made.
      if (!total.equals("*") && Long.parseLong(total) != IPSW_SIZE) {
        connection.disconnect();
        current = null;
        throw new Failed("the firmware on Apple's server is not the expected one", false);
      }
    }
    // Only the first response's tag is kept until plan() clears it.
    if (etag == null) etag = connection.getHeaderField("ETag");
    return connection;
  }

  /**
   * WAITING is the pause between retries; PAUSED follows stop().
   */
  enum Phase { IDLE, CONNECTING, DOWNLOADING, WAITING, VERIFYING, PAUSED, DONE, FAILED }

  static final class Status {
    volatile Phase phase = Phase.IDLE;
    volatile long done;
    volatile double speed;
    volatile int retryIn;
    volatile String error;
    volatile boolean noSpace;
  }

  /**
   * header is the local header offset, data where the member's bytes start, size the inflated
   * length.
   */
  private static final class Member {
    String name;
    int method;
    long crc;
    long size;
    long compressedSize;
    long header;
    long data;
  }

  /**
   * An IOException subclass so it passes through stream code and reaches run() unwrapped.
   */
  private static final class Stopped extends IOException {}

  /**
   * Errors run() reports as FAILED without retrying.
   */
  private static final class Failed extends IOException {
    /** The disk is full; retrying will not help. */
    final boolean noSpace;

    Failed(String message, boolean noSpace) {
      super(message);
      this.noSpace = noSpace;
    }
  }
}
