/*
 * The phone's part under Robolectric, which starts nothing by itself: it installs the app with its
 * native programs in stubs/, gives the device memory and storage, starts the activities and
 * services that the app asks for, and keeps the main looper going with the clock in step.
 */
package dev.zalnetec.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.StatFs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

final class Host {

    static final long GB = 1_000_000_000L;

    final Application app = RuntimeEnvironment.getApplication();
    /** The activity in front, as the app's last start left it. */
    Activity front;

    /** A phone with the given memory and free storage, bytes. */
    Host(long memory, long free) {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = memory;
        info.availMem = memory / 2;
        ShadowActivityManager activities = shadowOf(app.getSystemService(ActivityManager.class));
        activities.setMemoryInfo(info);
        storage(free);
    }

    void storage(long free) {
        int blocks = (int) (free / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(app.getFilesDir(), blocks * 2, blocks, blocks);
    }

    File files() {
        return app.getFilesDir();
    }

    /** Starts an activity from an intent, then follows the ones it hands on to. */
    Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finishes in onCreate goes no further.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        front = controller.get();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && next.getComponent() != null ? start(next) : front;
    }

    /** The launcher's start of the app. */
    Activity launch() throws ClassNotFoundException {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Runs the main looper for a while as time goes by, starting what the app asks for. */
    boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        Intent activity = shadowOf(app).getNextStartedActivity();
        if (activity != null && activity.getComponent() != null) start(activity);
        Thread.sleep(20);
    }

    /** Ends every process the app started. */
    static void end() {
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }
}
