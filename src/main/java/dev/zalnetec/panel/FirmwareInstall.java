/*
 * Runs the native fwprep program to build a fresh guest root in a staging directory and, only once
 * it succeeds, swaps that directory in for the old root. run() reads fwprep's stdout line by line,
 * turning "step", "progress" and "error" lines into the shared static status, which other threads
 * poll for phase, progress and rate. stop() may be called from another thread at any time: it
 * flags the run and kills the process, and run() then reports idle rather than failure.
 */
package dev.zalnetec.panel;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * Runs fwprep to build a new root in a staging directory, then puts it in place of the old root.
 */
final class FirmwareInstall {

    private static final String TAG = "zalneTec";
    /**
     * Each name's index here is also its index into WEIGHTS, so the two arrays must stay in the
     * same order and length.
     */
    private static final String[] STEPS = {"system", "cryptex", "cache", "registry", "data"};
    /** Rough size of each step, in bytes: their sum is the whole of the progress bar. */
    private static final long[] WEIGHTS = {14_487_942_246L, 7_641_786_443L, 1_500_000_000L,
            10_000_000L, 300_000_000L};

    /**
     * Sum of WEIGHTS, 23,939,728,689, which is the value status.done reaches when the install
     * ends.
     */
    static final long TOTAL;

    static {
        long total = 0;
        for (long weight : WEIGHTS) {
            total += weight;
        }
        TOTAL = total;
    }

    /**
     * Static, so every instance and every reader share one status.
     */
    static final Status status = new Status();

    private final Context context;
    /**
     * Volatile because stop() reads it from another thread while run() writes it.
     */
    private volatile Process process;
    private volatile boolean stopped;

    FirmwareInstall(Context context) {
        this.context = context.getApplicationContext();
    }

    static File staging(Context context) {
        return new File(Kernel.home(context), "root.new");
    }

    static String stepName() {
        int step = status.step;
        return (step >= 0 && step < STEPS.length) ? STEPS[step] : null;
    }

    /** Kills fwprep; run() then returns false with the phase back to idle. */
    void stop() {
        // The flag is set before the process is read: if run() has not yet stored the process, it
        // sees the flag right after starting fwprep and kills it there.
        stopped = true;
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    boolean run() {
        status.phase = Phase.RUNNING;
        status.step = -1;
        status.done = 0;
        status.rate = 0;
        status.error = null;
        File home = Kernel.home(context);
        File root = new File(home, "root");
        File staging = staging(context);
        String lib = context.getApplicationInfo().nativeLibraryDir;
        try {
            Process started = process = new ProcessBuilder(lib + "/libfwprep.so", "install",
                    "-firmware", FirmwareDownload.dir(context).getPath(),
                    "-root", staging.getPath(),
                    "-ikernel", lib + "/libikernel.so")
                    .directory(home)
                    .redirectError(new File(home, "fwprep.log"))
                    .start();
            if (stopped) {
                started.destroy();
            }
            boolean done = false;
            int step = -1;
            long finished = 0;
            long lastDone = 0;
            long lastAt = System.nanoTime();
            String error = null;
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(started.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    String[] words = line.split(" ", 3);
                    if (words[0].equals("step") && words.length > 1) {
                        // When a new step begins, the previous step counts as fully done at its
                        // whole weight, whatever its last progress line said.
                        if (step >= 0) {
                            finished += WEIGHTS[step];
                        }
                        // The name "done" and any unknown name give -1, so later progress lines
                        // are ignored until a known step starts.
                        step = indexOf(words[1]);
                        status.step = step;
                        if (words[1].equals("done")) {
                            done = true;
                        }
                        status.done = finished;
                    } else if (words[0].equals("progress") && words.length > 2 && step >= 0) {
                        long part = Long.parseLong(words[1]);
                        // The third word may carry more text after the total, so only its first
                        // word is parsed.
                        long whole = Long.parseLong(words[2].split(" ")[0]);
                        long span = WEIGHTS[step];
                        // For the first two steps the part is capped at the step's weight; the
                        // others are scaled, so cache at 3 of 4 gives 1,500,000,000 × 3 / 4 =
                        // 1,125,000,000.
                        long within = step <= 1 ? Math.min(part, span)   // the first two steps report bytes done
                                : whole > 0 ? span * part / whole : 0;
                        status.done = finished + within;
                    } else if (words[0].equals("error") && words.length > 1) {
                        // Drops the six characters of "error " and keeps the rest; only the last
                        // error line is kept.
                        error = line.substring(6);
                    }
                    long now = System.nanoTime();
                    long spanned = now - lastAt;
                    // The rate is updated at most every 2 s and smoothed, so 100 MB/s followed by
                    // a measured 200 MB/s shows 0.7×100 + 0.3×200 = 130 MB/s.
                    if (spanned >= 2_000_000_000L) {
                        double rate = (status.done - lastDone) * 1e9 / spanned;
                        status.rate = status.rate == 0 ? rate : 0.7 * status.rate + 0.3 * rate;
                        lastDone = status.done;
                        lastAt = now;
                    }
                }
            }
            int exit = started.waitFor();
            // Checked before the exit code, so a process killed by stop() is not reported as a
            // failure.
            if (stopped) {
                status.phase = Phase.IDLE;
                return false;
            }
            // A zero exit without a "step done" line still counts as failure.
            if (exit != 0 || !done) {
                throw new IOException(error != null ? error : "fwprep exited with " + exit);
            }
            // Replace the old root only after fwprep has succeeded
            if (root.exists() && !deleteTree(root)) {
                throw new IOException("cannot remove the old " + root);
            }
            if (!staging.renameTo(root)) {
                throw new IOException("cannot rename " + staging);
            }
            status.done = TOTAL;
            status.phase = Phase.DONE;
            Log.i(TAG, "firmware installed");
            return true;
        } catch (IOException | InterruptedException | RuntimeException e) {
            Log.e(TAG, "firmware install failed (files/fwprep.log)", e);
            // fwprep may still run when reading its output or waiting for it failed.
            if (process != null) process.destroy();
            status.error = e.getMessage();
            status.phase = Phase.FAILED;
            return false;
        } finally {
            // Cleared so that a later stop() cannot destroy a process that has already finished.
            process = null;
        }
    }

    private static int indexOf(String step) {
        for (int i = 0; i < STEPS.length; i++) {
            if (STEPS[i].equals(step)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does not follow symbolic links, so nothing outside the tree is deleted.
     */
    private static boolean deleteTree(File file) {
        // Failures on children are ignored here; the final delete of the directory itself decides
        // the result.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        // Also true when the file is already gone.
        return file.delete() || !file.exists();
    }

    enum Phase { IDLE, RUNNING, DONE, FAILED }

    /**
     * The fields are volatile one by one, so a reader may see a phase and a done value from
     * different moments.
     */
    static final class Status {
        volatile Phase phase = Phase.IDLE;
        volatile int step = -1;
        volatile long done;
        volatile double rate;
        volatile String error;
    }
}
