/*
 * Takes the URIs of an install intent and, on one background thread, unpacks the Payload folder of
 * each IPA into a new folder of the guest inbox. It then signals the guest's installer through a
 * FIFO. Each file first gets a ".part" folder named from the current time, and only a complete
 * unpack is renamed to the bare name, so the guest sees only finished folders. Space is checked
 * before unpacking. Every failure is logged, the partial folder is removed, and a toast is posted
 * on the main thread.
 */
package dev.zalnetec.panel;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the IPAs shared with the panel into the guest's inbox, where the installer
 * inside the guest picks them up.
 */
final class Installer {

    private static final String TAG = "zalneTec";

    /** The action MainActivity receives with the IPAs to install. */
    static final String ACTION = "dev.zalnetec.panel.INSTALL";

    /**
     * The single thread runs installs one at a time, in the order handle queued them, so this
     * class never has two unpacks running together.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private Installer() {}

    /** The file's display name, or null when the provider does not give one. */
    static String displayName(Context context, Uri uri) {
        // A file: URI has no provider to ask, so its last path segment serves as the name.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getLastPathSegment();
        try (Cursor c = context.getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A provider that returns no row, or a null value, leaves the name unknown.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (RuntimeException e) {
            Log.w(TAG, "no name for " + uri, e);
        }
        return null;
    }

    /** Installs the files of an install intent; any other intent is ignored. */
    static void handle(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())
                || intent.getClipData() == null) return;

        // The application context is kept because the queued tasks can outlive the activity that
        // called handle.
        Context app = context.getApplicationContext();
        ClipData sent = intent.getClipData();
        // One task per file, run one after another on the worker.
        for (int i = 0; i < sent.getItemCount(); i++) {
            Uri uri = sent.getItemAt(i).getUri();
            // Items without a URI, such as plain text, are skipped.
            if (uri != null) worker.execute(() -> install(app, uri));
        }
    }

    /**
     * Unpacks one IPA into a ".part" folder of the inbox, renames it to its final name
     * and wakes the installer.
     */
    private static void install(Context context, Uri uri) {
        File inbox = new File(Kernel.home(context), "root/private/var/mobile/Media/zalneTecInbox");
        String name = displayName(context, uri);
        // String.valueOf turns a missing segment into the text "null", so name is never null in
        // the toasts below.
        if (name == null) name = String.valueOf(uri.getLastPathSegment());
        // The id has millisecond precision and is the folder's final name in the inbox.
        String id = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
        File part = new File(inbox, id + ".part"); // renamed to its final name once complete
        try {
            if (!inbox.isDirectory() && !inbox.mkdirs()) throw new IOException("cannot make " + inbox);

            // Room for twice the IPA's size is asked for, when the size is known.
            long needed = size(context, uri);
            long free = new StatFs(inbox.getPath()).getAvailableBytes();
            // Example: a 300 MB IPA needs 600 MB free, so with 500 MB free it is refused. An
            // unknown size (-1) or a reported 0 skips the check.
            if (needed > 0 && needed * 2 > free) {
                toast(context, context.getString(R.string.ipa_no_space,
                        Setup.bytes(needed * 2), Setup.bytes(free)));
                return;
            }

            // Zero means a Payload was found. Any other value means the folder holds nothing worth
            // keeping.
            int payloads = unpack(context, uri, part);
            if (payloads != 0) {
                deleteAll(part);
                // -1 gives the not-a-zip message and 1 gives the no-payload message.
                toast(context, context.getString(payloads < 0 ? R.string.ipa_not_zip : R.string.ipa_no_payload, name));
                return;
            }
            if (!part.renameTo(new File(inbox, id)))
                throw new IOException("cannot rename " + part);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "cannot unpack " + uri, e);
            deleteAll(part);
            toast(context, context.getString(R.string.ipa_read_failed, name));
            return;
        }
        // Reached only after a successful rename, because every failure path returns before it.
        wake(new File(inbox, ".wake"));
    }

    /**
     * Unpacks what is under Payload/ and only that.
     *
     * @return 0 if there was a Payload, -1 if the stream had no zip entries, 1 if it had
     * entries but none under Payload/.
     */
    private static int unpack(Context context, Uri uri, File to) throws IOException {
        boolean payload = false;
        boolean zip = false;
        // Closing the zip stream also ends its inflater; a null stream has nothing to close.
        try (InputStream raw = context.getContentResolver().openInputStream(uri);
             ZipInputStream in = raw == null ? null
                     : new ZipInputStream(new BufferedInputStream(raw, 64 * 1024))) {
            if (raw == null) throw new IOException("no stream");
            byte[] buffer = new byte[64 * 1024];
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip = true;
                // Only Payload/ entries are written. Everything else in the IPA is read past.
                if (!e.getName().startsWith("Payload/")) continue;
                payload = true;
                // Entry names keep the Payload/ prefix, so the files land under to/Payload/.
                File out = new File(to, e.getName());
                // Entries that would land outside the target are skipped.
                if (!out.getCanonicalPath().startsWith(to.getCanonicalPath() + File.separator)) continue;
                // Directory entries only create folders. Files create their own parents, since a
                // zip need not list its directories.
                if (e.isDirectory()) { out.mkdirs(); continue; }
                out.getParentFile().mkdirs();
                try (OutputStream w = new FileOutputStream(out)) {
                    // read on a ZipInputStream stops at the end of the current entry, so this loop
                    // copies exactly one entry.
                    for (int n; (n = in.read(buffer)) > 0; ) w.write(buffer, 0, n);
                }
            }
        }
        // Example: an empty or non-zip stream yields no entries and gives -1, and a zip holding
        // only META-INF gives 1.
        return !zip ? -1 : payload ? 0 : 1;
    }

    /** The size the provider reports, or -1 when it is unknown. */
    private static long size(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver()
                .query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (RuntimeException e) {
            Log.w(TAG, "no size for " + uri, e);
        }
        return -1;
    }

    /** Writes a newline to the installer's FIFO. With O_NONBLOCK the open fails instead
     * of blocking when nobody reads at the other end. */
    private static void wake(File fifo) {
        try {
            // Without O_NONBLOCK, opening a FIFO for writing waits until a reader opens it. With
            // it, the open fails with ENXIO when there is no reader, or with ENOENT when the FIFO
            // does not exist, and the catch only logs that.
            FileDescriptor fd = Os.open(fifo.getPath(), OsConstants.O_WRONLY | OsConstants.O_NONBLOCK, 0);
            // The descriptor is closed even when the write fails.
            try { Os.write(fd, new byte[]{'\n'}, 0, 1); } finally { Os.close(fd); }
        } catch (ErrnoException | IOException e) {
            Log.i(TAG, "installer not running (" + e.getMessage() + "): it looks when iOS starts");
        }
    }

    private static void toast(Context context, String text) {
        Log.w(TAG, text);
        // Toasts are shown from the main thread, while install runs on the worker.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    private static void deleteAll(File path) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and delete removes files and emptied folders alike.
        File[] children = path.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        path.delete();
    }
}
