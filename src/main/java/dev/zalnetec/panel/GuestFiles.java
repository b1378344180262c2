/*
 * Copies folders out of the app's own APK into the guest's root, then edits two guest plists.
 * install runs three steps in order: the audio driver folder, the installer folder into
 * usr/libexec, and the framebuffer preference. The installer's launchd job is added only when the
 * installer copy reports at least one file. copy compares each entry with the file already on disk
 * and rewrites only changed files, through a ".new" file and a rename, so repeated boots leave
 * unchanged files alone. Failures are logged and never thrown to the caller.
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
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The files the guest gets from this side: an audio driver, the app installer and its
 * launchd job, and a framebuffer preference. They are copied from the APK into the
 * guest's root.
 */
final class GuestFiles {

    private static final String TAG = "zalneTec";

    private GuestFiles() {}

    /**
     * Installs or updates all the guest files. The installer's job is only added when the
     * APK contains the installer's files.
     */
    static void install(Context context, File root) {
        // The driver is a folder, so copy unpacks every APK entry under the asset prefix into it
        // and keeps the relative paths.
        File driver = new File(root, "Library/Audio/Plug-Ins/HAL/zalneTecAudio.driver");
        copy(context, "assets/audio/zalneTecAudio.driver/", driver);
        // copy returns 0 both when the build lacks the folder and when an IOException stopped it,
        // and in either case no job is added.
        if (copy(context, "assets/installer/", new File(root, "usr/libexec")) > 0) {
            installerJob(context, root);
        }
        // Runs whatever the two copies returned.
        shallowFramebuffer(root);
    }

    /**
     * Has fwprep add the installer's job to {@code launchd.plist}, unless the plist
     * already names it. fwprep gets 30 seconds; its output goes to fwprep-job.log.
     */
    private static void installerJob(Context context, File root) {
        File plist = new File(root, "System/Library/xpc/launchd.plist");
        Process p = null;
        try {
            // ISO_8859_1 maps each byte to one char, so a search for an ASCII name works on any
            // plist bytes without decoding errors. A missing plist makes readAll throw, and the
            // catch below only logs it.
            String current = new String(readAll(plist), StandardCharsets.ISO_8859_1);
            // The job is already named, so fwprep is not run again and repeated installs do not
            // add the job twice.
            if (current.contains("dev.zalnetec.installd")) return;
            File fwprep = new File(context.getApplicationInfo().nativeLibraryDir, "libfwprep.so");
            if (!fwprep.exists()) {
                Log.w(TAG, "no fwprep in this build: no app installer");
                return;
            }
            // Output and errors go together into one log in the root's parent directory, beside
            // the root rather than inside it.
            p = new ProcessBuilder(fwprep.getPath(), "job", "-root", root.getPath())
                    .redirectErrorStream(true)
                    .redirectOutput(new File(root.getParentFile(), "fwprep-job.log"))
                    .start();
            // A run that outlasts 30 seconds is destroyed and its exit status is not read, since
            // exitValue would throw on a live process.
            if (!p.waitFor(30, TimeUnit.SECONDS)) { p.destroy(); return; }
            if (p.exitValue() != 0)
                Log.w(TAG, "fwprep job failed (files/fwprep-job.log)");
        } catch (IOException e) {
            Log.w(TAG, "cannot add the installer's job", e);
        } catch (InterruptedException e) {
            // Only waitFor is interrupted, so fwprep has started and ends here.
            p.destroy();
            // Restores the interrupt flag so the caller's thread still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copies an APK folder onto a guest directory. A file is written again only if it has
     * changed.
     *
     * @return the number of files of the folder in the APK: 0 means that this build does
     * not contain this folder, or that the copy failed.
     */
    private static int copy(Context context, String folder, File target) {
        String apk = context.getApplicationInfo().sourceDir;
        int found = 0;
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> files = zip.entries();
            while (files.hasMoreElements()) {
                ZipEntry entry = files.nextElement();
                // Directory entries are skipped, because parent folders are made from each file's
                // path. Example: with folder "assets/installer/", the entry
                // "assets/installer/bin/x" gives out = target/bin/x.
                if (entry.isDirectory() || !entry.getName().startsWith(folder)) continue;
                // Counted before the path check and the compare, so the result is the number of
                // matching files in the APK, not the number written.
                found++;
                File out = new File(target, entry.getName().substring(folder.length()));
                // Canonical paths resolve ".." segments, so a name such as "../x" leaves the
                // target's prefix and fails this test. The separator is appended so that a sibling
                // such as "targetX" does not match.
                if (!out.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator))
                    continue; // an entry that would land outside the target is skipped
                out.getParentFile().mkdirs();
                byte[] content;
                try (InputStream in = zip.getInputStream(entry)) {
                    content = readAll(in);
                }
                // Lengths are compared first, so a file of a different size is rewritten without
                // being read.
                if (out.exists() && out.length() == content.length
                        && Arrays.equals(content, readAll(out))) continue;
                // Writing a sibling file and then renaming it means the final path never holds a
                // half-written file.
                File tmp = new File(out.getPath() + ".new");
                try (OutputStream w = new FileOutputStream(tmp)) { w.write(content); }
                if (!tmp.renameTo(out)) throw new IOException("cannot put " + out + " in place");
                // Every copied file, not only programs, is made executable for all users.
                out.setExecutable(true, false);
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot install " + folder, e);
            // Files written before the failure stay in place. The 0 only tells install to skip the
            // job.
            return 0;
        }
        return found;
    }

    /**
     * Writes a managed preference that sets {@code CAEnableDeepFramebuffer} to false.
     * <p>
     * The key is only added if it is not there already, so an existing setting wins.
     */
    private static void shallowFramebuffer(File root) {
        final String RELATIVE = "private/var/Managed Preferences/mobile/.GlobalPreferences.plist";
        final String KEY = "CAEnableDeepFramebuffer";
        File plist = new File(root, RELATIVE);
        try {
            // An existing key, whatever its value, leaves the file untouched. A plist that exists
            // without the key gets it before the end of its outer dict, below.
            String old = plist.exists() ? new String(readAll(plist), StandardCharsets.ISO_8859_1) : "";
            if (old.contains(KEY))
                return;
            // The directory name contains a space. mkdirs creates the whole chain when it is
            // missing.
            if (!plist.getParentFile().isDirectory() && !plist.getParentFile().mkdirs())
                throw new IOException("no " + plist.getParent());

            // The text is split around KEY. The first block ends without a newline and the second
            // starts at its next line, so the result holds "<key>CAEnableDeepFramebuffer</key>" on
            // one line, with a tab before each element inside the dict.
            String xml = """
                    <?xml version="1.0" encoding="UTF-8"?>
                    <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                    <plist version="1.0">
                    <dict>
                    \t<key>""" + KEY + """
                    </key>
                    \t<false/>
                    </dict>
                    </plist>
                    """;
            // The outer dict ends at the last "</dict>"; the other settings keep their bytes.
            int end = old.lastIndexOf("</dict>");
            byte[] bytes = end < 0 ? xml.getBytes(StandardCharsets.UTF_8)
                    : (old.substring(0, end) + "\t<key>" + KEY + "</key>\n\t<false/>\n" + old.substring(end))
                            .getBytes(StandardCharsets.ISO_8859_1);
            File tmp = new File(plist.getPath() + ".new");
            try (OutputStream w = new FileOutputStream(tmp)) {
                w.write(bytes);
            }
            // Readable by all users, not only by the app's own user id.
            tmp.setReadable(true, false);
            if (!tmp.renameTo(plist)) throw new IOException("cannot put " + plist + " in place");
        } catch (IOException e) {
            Log.w(TAG, "cannot set the framebuffer's depth", e);
        }
    }

    /**
     * Reads in 64 KiB chunks until read returns -1 and holds the whole stream in memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] chunk = new byte[64 * 1024];
        for (int n; (n = in.read(chunk)) > 0; ) all.write(chunk, 0, n);
        return all.toByteArray();
    }

    /**
     * The file is closed even when reading fails.
     */
    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }
}
