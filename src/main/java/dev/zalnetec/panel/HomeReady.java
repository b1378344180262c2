/*
 * Reports to the panel whether the guest has written its home-ready file. start replaces any
 * earlier observer and watches the directory for a file of that name being created, moved in or
 * closed after writing, then checks once right away. stop ends the watch. forget deletes the file
 * before a boot so that an old signal is not shown.
 */
package dev.zalnetec.panel;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;

/**
 * Detects the "iPad is ready" signal file that the guest writes in
 * root/private/var/zalnetec.
 *
 * It watches the directory with FileObserver, not in a loop: it calls back when the
 * file appears, and once at start in case it had already appeared.
 */
final class HomeReady {

    private static final String NAME = "home-ready"; // written by the guest

    private static File dir(Context context) {
        return new File(Kernel.home(context), "root/private/var/zalnetec");
    }

    /** Removes the signal left by a previous boot. */
    static void forget(Context context) {
        new File(dir(context), NAME).delete();
    }

    private final File dir;
    private final PanelView panel;
    private FileObserver observer;

    HomeReady(Context context, PanelView panel) {
        this.dir = dir(context);
        this.panel = panel;
    }

    synchronized void start() {
        stop();
        // FileObserver needs an existing path to watch.
        dir.mkdirs(); // observable even before the guest creates it
        observer = new FileObserver(dir.getPath(), FileObserver.CREATE | FileObserver.MOVED_TO | FileObserver.CLOSE_WRITE) {
            @Override public void onEvent(int event, String name) {
                // Events for other files in the directory are ignored.
                if (NAME.equals(name)) check();
            }
        };
        observer.startWatching();
        check(); // the file may have appeared before watching started
    }

    synchronized void stop() {
        if (observer != null) observer.stopWatching();
        observer = null;
    }

    private void check() {
        // Reports whether the file exists now, so a file deleted between the event and this check
        // gives false.
        panel.onReady(new File(dir, NAME).exists());
    }
}
