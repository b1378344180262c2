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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class Host {

    static final long GB = 1_000_000_000L;

    final Application app = RuntimeEnvironment.getApplication();
    /** The activity in front, as the app's last start left it. */
    Activity front;
    /** Every activity the app started, in order. */
    final List<Activity> history = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** A phone with the given memory and free storage, bytes. */
    Host(long memory, long free) {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // What the manifest's enableOnBackInvokedCallback gives on a phone; Debian's aapt (API 29)
        // cannot write that attribute.
        app.getApplicationInfo().setEnableOnBackInvokedCallback(true);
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

    /** An installed firmware, as Kernel.hasFirmware sees it, with the jobs dict of its launchd.plist. */
    void firmware() throws IOException {
        new File(files(), "root/sbin").mkdirs();
        Files.writeString(new File(files(), "root/sbin/launchd").toPath(), "");
        File plist = new File(files(), "root/System/Library/xpc/launchd.plist");
        plist.getParentFile().mkdirs();
        Files.writeString(plist.toPath(), "<plist version=\"1.0\">\n<dict>\n\t<key>LaunchDaemons</key>\n\t<dict>\n"
                + "\t</dict>\n</dict>\n</plist>\n");
    }

    /** The firmware in place and setup done by script, as Setup.needed honours it. */
    void scripted() throws IOException {
        firmware();
        Files.writeString(new File(files(), "setup-by-script").toPath(), "");
    }

    /** Starts an activity from an intent, then follows the ones it hands on to. */
    Activity start(Intent intent) throws ClassNotFoundException {
        // REORDER_TO_FRONT brings the running panel forward with the new intent.
        for (ActivityController<? extends Activity> running : started)
            if (running.get() instanceof MainActivity && !running.get().isFinishing()
                    && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                running.newIntent(intent);
                return front = running.get();
            }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        history.add(controller.get());
        // An activity that finishes in onCreate goes no further.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            started.add(controller);
        } else {
            controller.destroy();
        }
        front = controller.get();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && next.getComponent() != null ? start(next) : front;
    }

    /** The user leaves the activity in front for a while and comes back to it. */
    void comeBack() {
        for (ActivityController<? extends Activity> controller : started)
            if (controller.get() == front) controller.pause().stop().restart().start().resume();
    }

    /** The launcher's start of the app. */
    Activity launch() throws ClassNotFoundException {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The texts that show in front, a line each. */
    String screen() {
        StringBuilder texts = new StringBuilder();
        collect(front.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text) texts.append(text.getText()).append('\n');
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }

    /** The button in front that shows a text, or null. */
    Button button(int text) {
        return find(front.getWindow().getDecorView(), app.getString(text));
    }

    private static Button find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof Button button && text.contentEquals(button.getText())) return button;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    void click(int text) throws Exception {
        Button button = button(text);
        if (button == null || !button.isEnabled()) throw new AssertionError("no button " + app.getString(text) + " in\n" + screen());
        button.performClick();
        step();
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
        // The system's own pages are left for the caller to see.
        Intent activity = shadowOf(app).peekNextStartedActivity();
        if (activity != null && activity.getComponent() != null) start(shadowOf(app).getNextStartedActivity());
        Thread.sleep(20);
    }

    private static Process server;
    private static int serverPort;

    /** Starts the firmware server's stand-in and points the JVM's https at it, as its proxy. */
    static synchronized void firmwareServer() throws IOException {
        if (server != null && server.isAlive()) return;
        File keys = new File("target/firmware-server");
        server = new ProcessBuilder("java", "stubs/FirmwareServer.java", String.valueOf(serverPort), keys.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            if (!line.startsWith("proxy on 127.0.0.1:")) continue;
            serverPort = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
            break;
        }
        if (serverPort == 0) throw new IOException("the firmware server did not start");
        Thread drain = new Thread(() -> out.lines().forEach(line -> { }));
        drain.setDaemon(true);
        drain.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(serverPort));
        System.setProperty("javax.net.ssl.trustStore", new File(keys, "trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    static synchronized void stopFirmwareServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /** Stops the activities that still run, then ends every process the app started. */
    void end() {
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        for (ProcessHandle process : ProcessHandle.current().descendants().toList()) {
            process.destroy();
            process.onExit().orTimeout(10, TimeUnit.SECONDS).exceptionally(e -> null).join();
        }
    }
}
