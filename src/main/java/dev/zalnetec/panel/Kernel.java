/*
 * Starts and stops the guest kernel as a child process and keeps its one handle in a static field
 * guarded by the class lock. boot checks, in order, that firmware is present, that its own process
 * is alive and whether something already answers on the panel port. Only then does it kill
 * leftover kernel and GPU processes, clear the ready signal and install the guest files. It builds
 * the command line from the GPU arguments, ikernel.args and ikernel.run. shutdown kills every
 * matching process and forgets the handle.
 */
package dev.zalnetec.panel;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts and stops the guest: ikernel, run from the app's native library directory with
 * the firmware under home/root. Starting is idempotent: if a kernel is already running,
 * nothing is done.
 */
final class Kernel {

    private static final String TAG = "zalneTec";

    enum State { NO_FIRMWARE, RUNNING, FAILED }

    /**
     * Set only by boot and cleared only by shutdown, both synchronized on the class.
     */
    private static Process process;

    private Kernel() {}

    /** The guest's home directory. */
    static File home(Context context) {
        // The app's private files directory. The firmware sits in its root subfolder.
        return context.getFilesDir();
    }

    static boolean hasFirmware(Context context) {
        // An unpacked firmware has sbin/launchd.
        return new File(home(context), "root/sbin/launchd").exists();
    }

    /**
     * Boots the guest if it is not already running. If the panel port already answers,
     * a kernel is running: it is not relaunched.
     */
    static synchronized State boot(Context context) {
        if (!hasFirmware(context)) return State.NO_FIRMWARE;
        if (process != null && process.isAlive()) return State.RUNNING;
        // A kernel that this field does not track already serves the port, so no second one is
        // launched.
        if (panelAnswers()) return State.RUNNING; // a kernel not started by this process

        // Runs only after the checks above, so boot never kills a kernel that answers.
        killAll(); // leftovers of an earlier run

        File home = home(context);
        HomeReady.forget(context); // the state to show is the one of this boot

        String ikernel = context.getApplicationInfo().nativeLibraryDir + "/libikernel.so";
        List<String> command = new ArrayList<>();
        command.add(ikernel);
        command.add("--root"); command.add(new File(home, "root").getPath());
        // Runs before the launch, so the guest sees the current files on its first start.
        GuestFiles.install(context, new File(home, "root"));
        // The arguments Gpu.start returns come after --root and before the extra arguments from
        // ikernel.args.
        command.addAll(Gpu.start(context, home));
        // Extra arguments, one per line.
        command.addAll(lines(new File(home, "ikernel.args")));
        // The command to run in the guest: the lines of ikernel.run, or /sbin/launchd.
        List<String> run = lines(new File(home, "ikernel.run"));
        // Example: an ikernel.run holding "/bin/sh" on one line and "-c" on the next replaces
        // /sbin/launchd with those two arguments.
        if (run.isEmpty()) command.add("/sbin/launchd"); else command.addAll(run);

        try {
            // A Redirect to a File truncates it, so ikernel.log holds only the output of this
            // boot.
            process = new ProcessBuilder(command)
                    .directory(home)
                    .redirectErrorStream(true)
                    .redirectOutput(new File(home, "ikernel.log"))
                    .start();
            Log.i(TAG, "booted: " + ikernel);
            return State.RUNNING;
        } catch (IOException e) {
            Log.e(TAG, "cannot start ikernel", e);
            return State.FAILED;
        }
    }

    /** The non-blank lines of a file, trimmed; none if the file does not exist. */
    static List<String> lines(File file) {
        List<String> result = new ArrayList<>();
        if (!file.exists()) return result;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            // Each line becomes one argument, so spaces inside a line are kept rather than split.
            for (String line; (line = in.readLine()) != null; )
                if (!line.trim().isEmpty()) result.add(line.trim());
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file, e);
        }
        return result;
    }

    /** Stops the guest. */
    static synchronized void shutdown() {
        killAll();
        // killAll also ends the child, since its executable is libikernel.so. The handle is then
        // dropped.
        process = null;
    }

    /** Whether something answers on the panel port, 127.0.0.1:27042, within 300 ms. */
    private static boolean panelAnswers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PanelLink.PORT), 300);
            return true;
        } catch (IOException e) {
            return false; // nobody answers
        }
    }

    /** Kills every other process whose executable is libikernel.so or one of the GPU
     * programs. */
    private static void killAll() {
        File[] entries = new File("/proc").listFiles();
        if (entries == null) return;
        int self = android.os.Process.myPid();
        for (File dir : entries) {
            int pid;
            // Only /proc entries with numeric names are processes.
            try { pid = Integer.parseInt(dir.getName()); } catch (NumberFormatException e) { continue; }
            // The app's own process is skipped, so killAll never ends the panel itself.
            if (pid == self) continue;
            try {
                // Matching by suffix finds the library whatever native library directory it runs
                // from.
                String exe = Os.readlink("/proc/" + pid + "/exe");
                boolean ours = exe.endsWith("/libikernel.so");
                for (String program : Gpu.PROGRAMS) ours |= exe.endsWith("/" + program);
                // killProcess can only end processes of the app's own user id, so others keep
                // running.
                if (ours) android.os.Process.killProcess(pid);
            } catch (ErrnoException e) {
                // Unreadable executable: skipped.
            }
        }
    }
}
