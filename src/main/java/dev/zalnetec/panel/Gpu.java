/*
 * Starts the native GPU host that the guest draws through, and hands back the command-line options
 * that point the guest at it. start() first copies the graphics bundle from the APK into the guest
 * root, then launches the host with its output going to a log file. It polls that log for a
 * "listening on" banner before returning the options. The host is left running on success. probe()
 * launches the host the same way but on a separate socket name, waits for the same banner and
 * always kills it afterwards. Every failure path yields an empty option list or REFUSED, so the
 * caller draws on the CPU instead.
 */
package dev.zalnetec.panel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Starts the GPU host the guest draws through, and gives the options that point the guest at it.
 */
final class Gpu {

    private static final String TAG = "zalneTec";
    private static final String BUNDLE = "assets/gpu/reims-graphics.bundle/";
    /**
     * Passed to the host as its socket and to the guest with --gpu; probe() adds "-probe" to this
     * name so it does not collide with a running host.
     */
    private static final String SOCKET = "@dev.zalnetec.panel.gpu";

    /** The native programs of the GPU path. */
    static final String[] PROGRAMS = {"libgpuhost.so", "libreims_vgpu_compile.so", "libidroidrelay.so"};

    private Gpu() { }

    /** Returns the options for the guest, or none when the host is missing, disabled or does not start. */
    static List<String> start(Context context, File home) {
        ApplicationInfo app = context.getApplicationInfo();
        File host = new File(app.nativeLibraryDir, "libgpuhost.so");
        // A file named no-gpu in the home directory turns the GPU path off without removing the
        // program.
        if (!host.exists() || new File(home, "no-gpu").exists()) {
            return Collections.emptyList();
        }
        File gpu = new File(home, "gpu");
        File hostLog = new File(home, "gpu-host.log");
        new File(gpu, "tmp").mkdirs();
        Process started = null;
        try {
            // The bundle goes inside the guest root under home/root, the same tree FirmwareInstall
            // replaces, so it is checked again on every start.
            installBundle(context, new File(home, "root/System/Library/Extensions/reims-graphics.bundle"));
            // A stale banner from the last run would make the host look up.
            hostLog.delete();

            // Extra host arguments may come from gpu-host.args; without them just -v.
            List<String> command = new ArrayList<>();
            command.add(host.getPath());
            // When this yields no lines, -v is used instead; any lines given replace -v rather
            // than adding to it.
            List<String> args = Kernel.lines(new File(home, "gpu-host.args"));
            if (args.isEmpty()) {
                command.add("-v");
            } else {
                command.addAll(args);
            }
            // The display relay and socket always come after any user arguments.
            Collections.addAll(command, "--display",
                    app.nativeLibraryDir + "/libidroidrelay.so", SOCKET);
            ProcessBuilder spawn = new ProcessBuilder(command)
                    .directory(gpu).redirectErrorStream(true).redirectOutput(hostLog);
            spawn.environment().put("HOME", gpu.getPath());
            spawn.environment().put("TMPDIR", new File(gpu, "tmp").getPath());
            started = spawn.start();

            // Wait up to 15 s for the host to say it is listening.
            for (int i = 0; i < 150 && started.isAlive(); i++) {
                if (says(hostLog, "listening on")) {
                    Log.i(TAG, "the GPU's host is up");
                    // The Process object is dropped here, so the host keeps running with nothing
                    // in this class holding it.
                    return options(context);
                }
                Thread.sleep(100);
            }
            started.destroy();
            Log.w(TAG, "the GPU's host did not start (files/gpu-host.log): drawing on the CPU");
        } catch (IOException | InterruptedException e) {
            // An interrupt while waiting for the banner leaves the host running unless it ends here.
            if (started != null) started.destroy();
            Log.w(TAG, "no GPU's host: drawing on the CPU", e);
        }
        return Collections.emptyList();
    }

    /**
     * Starts the host alone on a socket of its own to see whether it comes up, then stops it.
     */
    static Probe probe(Context context) {
        File host = new File(context.getApplicationInfo().nativeLibraryDir, "libgpuhost.so");
        if (!host.exists()) {
            return Probe.NO_HOST;
        }
        File gpu = new File(Kernel.home(context), "gpu");
        File probeLog = new File(Kernel.home(context), "gpu-probe.log");
        new File(gpu, "tmp").mkdirs();
        // Deleted first so that a banner from an earlier probe cannot count.
        probeLog.delete();
        Process started = null;
        try {
            ProcessBuilder spawn = new ProcessBuilder(host.getPath(), "-v", SOCKET + "-probe")
                    .directory(gpu).redirectErrorStream(true).redirectOutput(probeLog);
            spawn.environment().put("HOME", gpu.getPath());
            spawn.environment().put("TMPDIR", new File(gpu, "tmp").getPath());
            started = spawn.start();
            for (int i = 0; i < 150 && started.isAlive(); i++) {
                if (says(probeLog, "listening on")) {
                    return Probe.YES;
                }
                Thread.sleep(100);
            }
            Log.w(TAG, "the GPU's host did not start (files/gpu-probe.log)");
            // The banner may have come as the wait ended.
            return says(probeLog, "listening on") ? Probe.YES : Probe.REFUSED;
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "the GPU's host did not start", e);
            return Probe.REFUSED;
        } finally {
            // Runs on every path, including YES, so the probe never leaves a host behind.
            if (started != null) {
                started.destroy();
            }
        }
    }

    private static List<String> options(Context context) {
        List<String> options = new ArrayList<>();
        Collections.addAll(options,
                "--gpu", SOCKET,
                "--gpu-not", "cameracaptured",
                "--guest-env", "CA_DISABLE_PRECOMPILED_PIPELINES=1",
                "--guest-env", "CA_DISABLE_COMPRESSED_CG_IMAGES=1",
                "--guest-env", "RB_DISABLE_GPU=1",
                "--guest-env", "CA_DISABLE_COMPUTE_BLUR=1");
        // Ask for the display's highest refresh rate when it is above 60 Hz.
        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        // Takes the highest refresh rate across all supported modes: modes of 60, 90 and 120 give
        // "--refresh 120". A highest rate of 59.94 rounds to 60 and adds nothing.
        float refresh = 0;
        if (display != null) {
            for (Display.Mode mode : display.getSupportedModes()) {
                refresh = Math.max(refresh, mode.getRefreshRate());
            }
        }
        if (Math.round(refresh) > 60) {
            Collections.addAll(options, "--refresh", String.valueOf(Math.round(refresh)));
        }
        return options;
    }

    /** Copies the GPU bundle out of the APK, rewriting only the files that differ. */
    private static void installBundle(Context context, File target) throws IOException {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            for (Enumeration<? extends ZipEntry> entries = apk.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Only files under the bundle prefix are copied; directory entries are skipped
                // because parents are made as files are written.
                if (entry.isDirectory() || !entry.getName().startsWith(BUNDLE)) {
                    continue;
                }
                File to = new File(target, entry.getName().substring(BUNDLE.length()));
                // Canonical paths resolve any ".." in the entry name, and the added separator
                // stops a sibling such as a name merely beginning with the bundle's own name from
                // matching.
                if (!to.getCanonicalPath()
                        .startsWith(target.getCanonicalPath() + File.separator)) {
                    continue;  // nothing the APK names may lead outside the bundle
                }
                to.getParentFile().mkdirs();
                byte[] bytes;
                try (InputStream in = apk.getInputStream(entry)) {
                    bytes = readAll(in);
                }
                // Leave a file that is already the same alone.
                if (to.exists() && to.length() == bytes.length && Arrays.equals(bytes, readAll(to))) {
                    continue;
                }
                // The whole file is written to the .new name first, so the bundle file is replaced
                // in one rename rather than truncated and rewritten in place.
                File staged = new File(to.getPath() + ".new");  // written beside it, then renamed into place
                try (OutputStream out = new FileOutputStream(staged)) {
                    out.write(bytes);
                }
                if (!staged.renameTo(to)) {
                    throw new IOException("cannot put " + to + " in place");
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int read;
        // Reads in 64 KiB chunks until end of stream.
        while ((read = in.read(buf)) > 0) {
            out.write(buf, 0, read);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    /** Looks for the banner in the first 64 KiB of the log. */
    private static boolean says(File log, String banner) {
        try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
            // At most the first 65,536 bytes are read, so a banner that appears later in the log
            // is never found.
            byte[] head = new byte[(int) Math.min(in.length(), 65536)];
            in.readFully(head);
            // ISO-8859-1 maps every byte to one character, so any log content decodes without
            // error.
            return new String(head, StandardCharsets.ISO_8859_1).contains(banner);
        } catch (IOException fresh) {
            return false;
        }
    }

    /**
     * NO_HOST means libgpuhost.so is absent; REFUSED means it was present but never printed its
     * banner or could not be started.
     */
    enum Probe { YES, NO_HOST, REFUSED }
}
