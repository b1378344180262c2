/*
 * The first-use setup wizard: welcome, the device's report, the GPU probe, the background
 * settings, the firmware's download and install, and the first boot. Views are made in code: a
 * scrolling column with the step counter, a title, a body and the step's rows and buttons, and Back
 * and Next beneath it. What changes while a step shows (the download, the install, the GPU probe)
 * is read from the static status objects and drawn again every second while the activity is
 * visible, and on onResume when the user returns from the system settings.
 */
package dev.zalnetec.panel;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Walks the user through the checks and the firmware that the panel needs, one step a page.
 */
public final class SetupActivity extends Activity {

    /**
     * Step numbers are in page order; enter, Back and Next move by one, and STEPS is the total in
     * the counter. show's default branch draws FIRST_BOOT, so any value past INSTALL lands there.
     */
    private static final int WELCOME = 0, DEVICE = 1, GPU = 2, BACKGROUND = 3, FIRMWARE = 4,
            INSTALL = 5, FIRST_BOOT = 6, STEPS = 7;
    /**
     * The Bundle key for the current step, written in onSaveInstanceState and read in onCreate
     * when the activity is recreated.
     */
    private static final String STEP = "step";
    /**
     * Verdict colours; text() treats 0 as keeping the default colour, and neither value is 0.
     */
    private static final int OK = 0xFF2E7D32, BAD = 0xFFC62828;

    /** The last answer of the GPU probe; null while it runs or before it ran. */
    private static volatile Gpu.Probe probe;
    /**
     * True from the start of probeGpu until its thread ends. Being static, it lasts across a
     * recreated activity, so enter does not start a second probe while one runs.
     */
    private static volatile boolean probing;

    /**
     * Refresh ticks and the probe thread's result are both posted here, so views are only touched
     * on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The page now shown; set only by enter.
     */
    private int step;
    private LinearLayout column;
    private Button back;
    private Button next;
    /**
     * Set in onResume and cleared in onPause; refresh checks it so a tick queued before the pause
     * does not post itself again.
     */
    private boolean visible;

    /** Redraws the page about once a second while it is visible. */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            // A tick that was already queued when the activity paused ends here, which ends the
            // chain.
            if (!visible) return;
            show();
            // Posts itself again for one redraw a second; onResume removes any pending copy first
            // so only one chain runs.
            main.postDelayed(this, 1000);
        }
    };

    /** The name of the install's current step, for the wizard and the notification. */
    static String installStep(Context context) {
        String name = FirmwareInstall.stepName();
        // A null name, before the install reports a step, reads as starting; the four named steps
        // have their own text and any other name gets install_data.
        int text = name == null ? R.string.install_starting : switch (name) {
            case "system" -> R.string.install_system;
            case "cryptex" -> R.string.install_cryptex;
            case "cache" -> R.string.install_cache;
            case "registry" -> R.string.install_registry;
            default -> R.string.install_data;
        };
        return context.getString(text);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // 16 dp in pixels, shared by the column and the button bar.
        int pad = dp(16);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        // The column scrolls on its own, so a long page never pushes Back and Next off screen.
        scroll.addView(column);

        back = new Button(this);
        back.setText(R.string.back);
        back.setOnClickListener(v -> onBackPressed());
        next = new Button(this);
        next.setOnClickListener(v -> forward());
        LinearLayout bar = new LinearLayout(this);
        bar.setPadding(pad, 0, pad, pad);
        // Zero width with weight 1 each splits the bar into two equal halves.
        bar.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the scroll view all the height the bar leaves.
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        page.addView(bar);
        setContentView(page);

        // A recreated activity returns to its saved step; a fresh one lets opening() choose from
        // the work under way.
        enter(state != null ? state.getInt(STEP) : opening());
    }

    /** A fresh wizard opens where the work stands: at a running install or download, or past the firmware. */
    private int opening() {
        // Checked before running(), so an install under way opens the install page rather than the
        // download page.
        if (DownloadService.installing()) return INSTALL;
        if (DownloadService.running()) return FIRMWARE;
        // With the firmware installed only the done flag or the phantom monitor is missing.
        if (Kernel.hasFirmware(this)) return BACKGROUND;
        // Nothing started and no firmware: the wizard begins at the start.
        return WELCOME;
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt(STEP, step);
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // Dropping a pending tick before running one keeps a second onResume from starting a
        // second chain; run() draws at once and schedules the next.
        main.removeCallbacks(refresh);
        refresh.run();
    }

    @Override protected void onPause() {
        visible = false;
        // Clearing visible and the pending tick stops redraws while the activity is hidden.
        main.removeCallbacks(refresh);
        super.onPause();
    }

    @Override public void onBackPressed() {
        // Back on the first step leaves as usual.
        if (step == WELCOME) super.onBackPressed();
        else enter(step - 1);
    }

    private void forward() {
        // Below the last step Next only moves one page; the firmware and install steps rely on
        // show disabling it until their work is done.
        if (step < FIRST_BOOT) {
            enter(step + 1);
            return;
        }
        // On the last step setup is marked done before the main screen opens, and finish() keeps
        // Back from returning to the wizard.
        Setup.markDone(this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void enter(int step) {
        // Every page change goes through here, and entering GPU while no probe runs starts a fresh
        // one, so coming back to that step probes again.
        this.step = step;
        // The probe can take 15 s, so it runs off the main thread while the step says so.
        if (step == GPU && !probing) probeGpu();
        show();
    }

    private void probeGpu() {
        // Gpu.probe is given the application context, which outlives this activity.
        Context app = getApplicationContext();
        probing = true;
        // Cleared before the thread starts so gpu() shows the checking text instead of the
        // previous answer.
        probe = null;
        new Thread(() -> {
            // The answer is stored before probing is cleared, so a reader that sees probing false
            // also sees the new answer.
            probe = Gpu.probe(app);
            probing = false;
            // Posted to the main thread; if the user has moved on, show simply redraws whatever
            // step is current.
            main.post(this::show);
        }, "gpu probe").start();
    }

    /** Draws the current step from the state it reads now. */
    private void show() {
        // Every call rebuilds the page from nothing, which is why refresh can call it each second.
        // Each step's method adds its views and returns whether Next may be pressed.
        column.removeAllViews();
        // The counter is one-based: FIRMWARE, step 4, reads 5 of 7.
        text(getString(R.string.setup_step, step + 1, STEPS), 14, 0);
        boolean forward;
        switch (step) {
            case WELCOME:
                page(R.string.welcome_title, getString(R.string.welcome_body));
                forward = true;
                break;
            case DEVICE:
                forward = device();
                break;
            case GPU:
                forward = gpu();
                break;
            case BACKGROUND:
                forward = background();
                break;
            case FIRMWARE:
                forward = firmware();
                break;
            case INSTALL:
                forward = install();
                break;
            default:
                forward = firstBoot();
                break;
        }
        // INVISIBLE rather than GONE keeps Back's half of the bar, so Next stays on the right.
        back.setVisibility(step == WELCOME ? View.INVISIBLE : View.VISIBLE);
        next.setText(step == WELCOME ? R.string.welcome_start
                : step == FIRST_BOOT ? R.string.first_boot_start : R.string.next);
        // On the last step a blocked Next is hidden; on the others it shows greyed out.
        next.setVisibility(step == FIRST_BOOT && !forward ? View.INVISIBLE : View.VISIBLE);
        next.setEnabled(forward);
    }

    private boolean device() {
        page(R.string.device_title, getString(R.string.device_body));
        // null means the CPU passes; an empty string gets the not-64-bit text, and any other
        // string is shown as the missing features.
        String missing = Setup.missingCpuFeatures();
        boolean cpu = missing == null;
        row(R.string.device_cpu, cpu ? getString(R.string.device_cpu_ok) : missing.isEmpty()
                ? getString(R.string.device_cpu_not64) : getString(R.string.device_cpu_bad, missing), cpu);
        boolean kernel = Setup.kernelOk();
        row(R.string.device_kernel, getString(kernel ? R.string.device_kernel_ok
                : R.string.device_kernel_bad, Setup.kernelRelease()), kernel);
        long memory = Setup.totalMemory(this);
        boolean enough = memory >= Setup.MEMORY_RECOMMENDED;
        row(R.string.device_memory, getString(enough ? R.string.device_memory_ok
                : R.string.device_memory_low, Setup.bytes(memory)), enough);
        // With the firmware installed the free-space check is skipped and the row shows as fine.
        if (Kernel.hasFirmware(this)) {
            row(R.string.device_storage, getString(R.string.device_storage_installed), true);
        } else {
            boolean room = Setup.storageOk(this);
            row(R.string.device_storage, getString(room ? R.string.device_storage_ok
                    : R.string.device_storage_low, Setup.bytes(Setup.freeStorage(this)),
                    Setup.bytes(Setup.STORAGE_NEEDED)), room);
        }
        // Only a failed CPU or kernel check adds this warning; low memory or storage only turns
        // its own row red.
        if (!cpu || !kernel) text(getString(R.string.device_unsupported), 16, BAD);
        // The step reports; the download refuses a short disk by itself.
        return true;
    }

    private boolean gpu() {
        page(R.string.gpu_title, getString(R.string.gpu_body));
        Gpu.Probe answer = probe;
        // While checking, Next is off; the probe thread's posted show, or the next refresh tick,
        // draws the answer.
        if (probing || answer == null) {
            text(getString(R.string.gpu_checking), 16, 0);
            return false;
        }
        if (answer == Gpu.Probe.YES) {
            text(getString(R.string.gpu_ok), 16, OK);
        } else if (answer == Gpu.Probe.NO_HOST) {
            text(getString(R.string.gpu_no_host), 16, BAD);
        } else {
            text(getString(R.string.gpu_refused), 16, BAD);
            button(R.string.retry, v -> {
                probeGpu();
                show();
            });
        }
        // The panel draws on the CPU without a GPU, so any answer lets the user go on.
        return true;
    }

    private boolean background() {
        page(R.string.background_title, getString(R.string.background_body));
        text(getString(R.string.vendor_hint), 14, 0);

        // The battery row only reports; the button opens the system's own request for this
        // package.
        boolean battery = Setup.batteryUnrestricted(this);
        row(R.string.battery_item, getString(battery ? R.string.battery_on : R.string.battery_off), battery);
        // The system's settings pages answer; the state is read again on onResume.
        if (!battery) button(R.string.battery_allow, v -> startActivity(new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()))));

        Setup.Phantom phantom = Setup.phantom(this);
        // Only ON blocks the step; NONE, OFF and ADB all show the row in green.
        boolean on = phantom == Setup.Phantom.ON;
        row(R.string.phantom_item, getString(phantom == Setup.Phantom.NONE ? R.string.phantom_not_needed
                : phantom == Setup.Phantom.OFF ? R.string.phantom_off
                : phantom == Setup.Phantom.ADB ? R.string.phantom_adb_confirmed
                : R.string.phantom_on), !on);
        if (on) {
            boolean switchable = Build.VERSION.SDK_INT >= 34;
            // From Android 14 on, the developer options have a switch for it.
            if (switchable) {
                text(getString(R.string.phantom_how_settings), 16, 0);
                // Until developer options are on, the button opens the device info page instead of
                // the developer settings.
                if (!Setup.developerOptions(this)) {
                    text(getString(R.string.phantom_how_devoptions), 16, 0);
                    button(R.string.phantom_open_about, v -> startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)));
                } else {
                    button(R.string.phantom_open_devoptions,
                            v -> startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)));
                }
            }
            // The adb route shows whenever the monitor is on; below Android 14 it is the only one,
            // with its own text.
            text(getString(switchable ? R.string.phantom_how_adb : R.string.phantom_how_adb_fallback), 16, 0);
            // Monospace keeps the commands readable; text() returns the view so it can be styled
            // here.
            text(Setup.PHANTOM_ADB_COMMANDS, 12, 0).setTypeface(Typeface.MONOSPACE);
            text(getString(R.string.phantom_adb_note), 14, 0);
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER))
                text(getString(R.string.phantom_adb_xiaomi), 14, 0);
            button(R.string.phantom_copy, v -> {
                getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("adb", Setup.PHANTOM_ADB_COMMANDS));
                Toast.makeText(this, R.string.phantom_copied, Toast.LENGTH_SHORT).show();
            });
            // The user's word that adb was run is recorded, and the redraw reads the monitor state
            // again.
            button(R.string.phantom_did_adb, v -> {
                Setup.phantomLiftedWithAdb(this);
                show();
            });
        }
        // Setup.needed reopens the wizard while the monitor is on, so going on would only loop.
        return !on;
    }

    private boolean firmware() {
        page(R.string.firmware_title, getString(R.string.firmware_body, FirmwareDownload.VERSION,
                FirmwareDownload.BUILD, FirmwareDownload.DEVICE_NAME, Setup.bytes(FirmwareDownload.TOTAL)));
        // Installed firmware ends the step early with Next enabled, skipping the download
        // controls.
        if (Kernel.hasFirmware(this)) {
            text(getString(R.string.firmware_installed), 16, OK);
            return true;
        }
        // A metered network only adds a warning; it does not disable the download.
        if (getSystemService(ConnectivityManager.class).isActiveNetworkMetered())
            text(getString(R.string.firmware_metered), 14, BAD);

        FirmwareDownload.Status status = FirmwareDownload.status;
        boolean running = DownloadService.running();
        boolean all = FirmwareDownload.downloaded(this);
        long have = FirmwareDownload.have(this);
        // While the service runs the bar follows the live count; otherwise it shows the bytes on
        // disk, so a paused download still shows how far it got.
        progress(running ? status.done : have, FirmwareDownload.TOTAL);

        String state = null;
        switch (status.phase) {
            case CONNECTING:
                state = getString(R.string.firmware_connecting);
                break;
            case DOWNLOADING:
                // As the notification writes it.
                state = getString(R.string.firmware_progress,
                        Setup.bytes(status.done), Setup.bytes(FirmwareDownload.TOTAL));
                // The time left is the bytes still to come divided by the speed; checking for a
                // speed above 0 keeps that division from running on zero.
                if (status.speed > 0)
                    state += " · " + getString(R.string.firmware_speed, Setup.bytes((long) status.speed),
                            Setup.duration(this, (long) ((FirmwareDownload.TOTAL - status.done) / status.speed)));
                break;
            case WAITING:
                state = getString(R.string.firmware_waiting, status.retryIn);
                break;
            case VERIFYING:
                state = getString(R.string.firmware_verifying);
                break;
            case PAUSED:
                state = getString(R.string.firmware_paused);
                break;
            case FAILED:
                state = status.noSpace ? getString(R.string.firmware_no_space)
                        : getString(R.string.firmware_error, status.error);
                break;
            default:
                break;
        }
        // Complete files or a DONE phase replace any phase text, so a finished download never
        // shows a stale phase.
        if (all || status.phase == FirmwareDownload.Phase.DONE) state = getString(R.string.firmware_downloaded);
        // Only a FAILED phase is drawn in red.
        if (state != null) text(state, 16, status.phase == FirmwareDownload.Phase.FAILED ? BAD : 0);

        if (!running && !all) {
            // Download shows only with nothing on disk and no paused or failed phase; otherwise,
            // for example after a failure at 0 bytes, it reads Resume.
            boolean fresh = have == 0 && status.phase != FirmwareDownload.Phase.PAUSED
                    && status.phase != FirmwareDownload.Phase.FAILED;
            button(fresh ? R.string.firmware_download : R.string.firmware_resume,
                    v -> { DownloadService.start(this); show(); });
        }
        // Pause shows only while the download itself runs, not while the service installs.
        if (running && !DownloadService.installing())
            button(R.string.firmware_pause, v -> DownloadService.pause(this));
        // Delete is offered only when stopped, so files are never removed under a running
        // download.
        if (!running && have > 0)
            button(R.string.firmware_delete, v -> { FirmwareDownload.delete(this); show(); });
        // Next waits until every member is downloaded.
        return all;
    }

    private boolean install() {
        page(R.string.notification_title_install, getString(R.string.install_body));
        text(getString(R.string.install_keep_open), 14, 0);
        FirmwareInstall.Status status = FirmwareInstall.status;
        // Step name, bar and time left show only during an install; the same weighting as the
        // download gives time left as remaining over rate.
        if (DownloadService.installing()) {
            text(installStep(this), 16, 0);
            progress(status.done, FirmwareInstall.TOTAL);
            if (status.rate > 0)
                text(getString(R.string.time_left, Setup.duration(this,
                        (long) ((FirmwareInstall.TOTAL - status.done) / status.rate))), 14, 0);
        } else if (!Kernel.hasFirmware(this)) {
            // A failure is reported only while no firmware is in place, and Install is offered
            // only with complete files and the service idle.
            if (status.phase == FirmwareInstall.Phase.FAILED)
                text(getString(R.string.install_failed, status.error), 16, BAD);
            // With the files downloaded the service skips the download and installs.
            if (FirmwareDownload.downloaded(this) && !DownloadService.running())
                button(R.string.install_start, v -> { DownloadService.start(this); show(); });
        }
        // Next stays off until the firmware is in place, whatever the phase says.
        return Kernel.hasFirmware(this);
    }

    private boolean firstBoot() {
        page(R.string.first_boot_title, getString(R.string.first_boot_body));
        boolean firmware = Kernel.hasFirmware(this);
        if (!firmware) text(getString(R.string.first_boot_no_firmware), 16, BAD);
        return firmware;
    }

    private void page(int title, String body) {
        // Titles are 24 sp and bodies 16 sp, and both go through text() for the shared padding.
        text(getString(title), 24, 0);
        text(body, 16, 0);
    }

    /** A label and its verdict, green when ok, red when not. */
    private void row(int label, String verdict, boolean ok) {
        LinearLayout row = new LinearLayout(this);
        TextView name = new TextView(this);
        name.setText(label);
        name.setTextSize(16);
        TextView value = new TextView(this);
        value.setText(verdict);
        value.setTextSize(16);
        value.setTextColor(ok ? OK : BAD);
        row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Weights 1 and 2 give the label a third of the width and the verdict two thirds.
        row.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        row.setPadding(0, dp(4), 0, dp(4));
        column.addView(row);
    }

    private TextView text(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        // 0 means no colour given, so the theme's default stays.
        if (color != 0) view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(4));
        column.addView(view);
        return view;
    }

    private void button(int text, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(click);
        column.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void progress(long done, long total) {
        // The horizontal style is passed as the style attribute; without it the bar would be the
        // default spinner.
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        // A max of 1000 gives tenths of a percent; the product is taken in long before the cast,
        // so 5.4e9 done of 10.8e9 gives 500. total must not be 0.
        bar.setProgress((int) (done * 1000 / total));
        column.addView(bar);
    }

    private int dp(int value) {
        // Rounded to whole pixels: 16 dp at density 2.75 gives 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
