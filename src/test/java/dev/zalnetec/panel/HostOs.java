/*
 * The host's part of android.system.Os under Robolectric, which leaves these three unanswered:
 * uname and readlink come from the JVM, and open of a FIFO for writing with O_NONBLOCK fails with
 * ENXIO while nobody reads it, as on Android, instead of blocking for good. write and close serve
 * the descriptors that open gives, which Robolectric's own leave untouched.
 */
package dev.zalnetec.panel;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructUtsname;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Implements(Os.class)
public class HostOs {

    /** The kernel release to report instead of this machine's; null for this machine's. */
    static String release;

    @Implementation
    protected static StructUtsname uname() {
        String node;
        try {
            node = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            node = "localhost";
        }
        return new StructUtsname(System.getProperty("os.name"), node,
                release != null ? release : System.getProperty("os.version"), "", System.getProperty("os.arch"));
    }

    @Implementation
    protected static String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Path.of(path)).toString();
        } catch (IOException | UnsupportedOperationException e) {
            throw new ErrnoException("readlink", OsConstants.EINVAL);
        }
    }

    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        Path file = Path.of(path);
        if (!Files.exists(file)) throw new ErrnoException("open", OsConstants.ENOENT);
        try {
            boolean write = (flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY;
            if (!fifo(file) || !write || (flags & OsConstants.O_NONBLOCK) == 0)
                return new RandomAccessFile(path, write ? "rw" : "r").getFD();
            // Opening a FIFO for writing waits for a reader: give one a moment, then give up as
            // Android does, letting the waiting open go by reading the FIFO once ourselves.
            CompletableFuture<FileOutputStream> opening = CompletableFuture.supplyAsync(() -> {
                try {
                    return new FileOutputStream(path);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            try {
                return opening.get(200, TimeUnit.MILLISECONDS).getFD();
            } catch (TimeoutException nobody) {
                new FileInputStream(path).close();
                opening.join().close();
                throw new ErrnoException("open", OsConstants.ENXIO);
            }
        } catch (IOException | InterruptedException | ExecutionException e) {
            throw new ErrnoException("open", OsConstants.EIO);
        }
    }

    @Implementation
    protected static int write(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException {
        try {
            new FileOutputStream(fd).write(bytes, offset, count);
            return count;
        } catch (IOException e) {
            throw new ErrnoException("write", OsConstants.EIO);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws ErrnoException {
        try {
            new FileOutputStream(fd).close();
        } catch (IOException e) {
            throw new ErrnoException("close", OsConstants.EIO);
        }
    }

    private static boolean fifo(Path file) throws IOException {
        return ((Integer) Files.getAttribute(file, "unix:mode") & 0170000) == 0010000;
    }
}
