/*
 * Drives the setup wizard through Host: launching, clicking buttons found by their string resource
 * and matching the screen's text against formatted resources. The GPU step runs whatever
 * libgpuhost.so sits in the app's native library folder, so heldGpuHost writes a shell script
 * there that waits for a go file before it answers, letting a test see the checking state first.
 * Firmware, storage, memory and system settings are set through Host and Robolectric shadows
 * before launch decides where the wizard opens.
 */
package dev.zalnetec.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private final Host host = new Host(8 * Host.GB, 64 * Host.GB);

    @After public void end() {
        host.end();
    }

    private String text(int id, Object... args) {
        return host.app.getString(id, args);
    }

    private void shows(int id, Object... args) {
        // The screen's text is the assertion message, so a failure prints what the wizard showed.
        assertTrue(host.screen(), host.screen().contains(text(id, args)));
    }

    private boolean nextOn() {
        // False both when there is no Next button and when it is disabled.
        return host.button(R.string.next) != null && host.button(R.string.next).isEnabled();
    }

    /**
     * A GPU host in a programs folder of the test's own that holds its answer until the file it
     * gives is made, takes that file away, then runs the given lines.
     */
    private File heldGpuHost(String then) throws Exception {
        // The folder is made and nativeLibraryDir points at it, so the probe finds this script; it
        // polls every 0.05 s for go, deletes it and runs then, so each run needs go created anew.
        File programs = new File(host.files(), "lib");
        programs.mkdirs();
        host.app.getApplicationInfo().nativeLibraryDir = programs.getPath();
        File go = new File(programs, "go"), gpuHost = new File(programs, "libgpuhost.so");
        Files.writeString(gpuHost.toPath(), "#!/bin/sh\nwhile [ ! -e '" + go + "' ]; do sleep 0.05; done\nrm '"
                + go + "'\n" + then);
        gpuHost.setExecutable(true);
        return go;
    }

    /** A fresh launch opens the wizard, which goes as far as the firmware allows. */
    @Test public void launchOpensTheWizardThatHoldsAtTheFirmware() throws Exception {
        // exec hands the waiting shell's arguments on to the stub GPU host, whose path is taken
        // from the working directory.
        File go = heldGpuHost("exec '" + new File("stubs/libgpuhost.so").getAbsolutePath() + "' \"$@\"\n");
        host.launch();
        // The launched MainActivity finishes at once and SetupActivity comes to the front at step
        // 1 of 7.
        assertTrue(host.history.get(0) instanceof MainActivity && host.history.get(0).isFinishing());
        assertTrue(host.front instanceof SetupActivity);
        shows(R.string.setup_step, 1, 7);
        shows(R.string.welcome_title);
        host.click(R.string.welcome_start);
        shows(R.string.device_title);
        host.click(R.string.next);
        // While the script waits the step shows checking with Next off; creating go lets it
        // answer, and the wait allows up to 20 s.
        shows(R.string.gpu_checking);
        assertFalse(nextOn());
        go.createNewFile();
        assertTrue(host.runUntil(() -> host.screen().contains(text(R.string.gpu_ok)), 20_000));
        host.click(R.string.next);
        // With the phantom monitor on, Next stays off until the user confirms the adb commands.
        shows(R.string.phantom_on);
        assertFalse(nextOn());
        host.click(R.string.phantom_did_adb);
        shows(R.string.phantom_adb_confirmed);
        host.click(R.string.next);
        shows(R.string.firmware_title);
        assertNotNull(host.button(R.string.firmware_download));
        assertFalse(nextOn());
        // Back from the firmware step lands on the background step, the one before it.
        host.front.onBackPressed();
        shows(R.string.background_title);
    }

    /** With the firmware in place the wizard opens at the background step and ends in the panel. */
    @Test public void wizardEndsInThePanel() throws Exception {
        host.firmware();
        // With firmware in place and the monitor off, launch skips to the background step.
        Settings.Global.putString(host.app.getContentResolver(), "settings_enable_monitor_phantom_procs", "false");
        host.launch();
        shows(R.string.background_title);
        shows(R.string.phantom_off);
        host.click(R.string.next);
        shows(R.string.firmware_installed);
        host.click(R.string.next);
        host.click(R.string.next);
        shows(R.string.first_boot_title);
        // Reaching the last step is not enough: only first_boot_start clears Setup.needed and
        // opens the panel.
        assertTrue(Setup.needed(host.app));
        host.click(R.string.first_boot_start);
        assertTrue(host.front instanceof MainActivity);
        assertFalse(host.front.isFinishing());
        assertFalse(Setup.needed(host.app));
    }

    /** Each row from Setup's probes, and the unsupported line when the CPU fails. */
    @Test public void deviceReportJudgesEachRow() throws Exception {
        host.storage(10 * Host.GB);
        org.robolectric.shadows.ShadowActivityManager activities =
                shadowOf(host.app.getSystemService(android.app.ActivityManager.class));
        android.app.ActivityManager.MemoryInfo little = new android.app.ActivityManager.MemoryInfo();
        little.totalMem = 4 * Host.GB;
        activities.setMemoryInfo(little);
        host.launch();
        host.click(R.string.welcome_start);
        // Robolectric's device is no arm64 one; its kernel is this machine's.
        shows(R.string.device_cpu_not64);
        // The kernel row depends on the machine running the test, so the expected text is chosen
        // by the same probe.
        shows(Setup.kernelOk() ? R.string.device_kernel_ok : R.string.device_kernel_bad, Setup.kernelRelease());
        shows(R.string.device_memory_low, "4.0 GB");
        shows(R.string.device_storage_low, "10.0 GB", "50.0 GB");
        shows(R.string.device_unsupported);
        // Low memory, low storage and an unsupported CPU are reported, yet Next stays on.
        assertTrue(nextOn());
    }

    /** Without a host the probe says so; a host that does not come up is refused, with a retry. */
    @Test public void gpuProbeReportsNoHostAndRefusal() throws Exception {
        // The folder named here is never made, so no host file exists and the probe reports that.
        host.app.getApplicationInfo().nativeLibraryDir = new File(host.files(), "lib").getPath();
        host.launch();
        host.click(R.string.welcome_start);
        host.click(R.string.next);
        assertTrue(host.runUntil(() -> host.screen().contains(text(R.string.gpu_no_host)), 20_000));
        File go = heldGpuHost("echo cannot open the GPU\nexit 1\n");
        // Back and Next again enter the GPU step anew, starting a probe of the script just
        // written.
        host.front.onBackPressed();
        host.click(R.string.next);
        go.createNewFile();
        assertTrue(host.runUntil(() -> host.screen().contains(text(R.string.gpu_refused)), 20_000));
        // A refusal still lets the wizard go on.
        assertTrue(nextOn());
        host.click(R.string.retry);
        shows(R.string.gpu_checking);
        // The first run deleted go, so the retried probe waits until it is made again.
        go.createNewFile();
        assertTrue(host.runUntil(() -> host.screen().contains(text(R.string.gpu_refused)), 20_000));
    }

    /** The battery exemption and the phantom monitor's ways out. */
    @Test public void backgroundStepOffersTheWaysOut() throws Exception {
        host.firmware();
        host.launch();
        shows(R.string.battery_off);
        host.click(R.string.battery_allow);
        // The battery request is checked as a started intent for this package; the exemption is
        // then granted through the PowerManager shadow.
        Intent asked = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:dev.zalnetec.panel", asked.getDataString());
        shadowOf(host.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("dev.zalnetec.panel", true);

        shows(R.string.phantom_how_settings);
        shows(R.string.phantom_how_devoptions);
        host.click(R.string.phantom_open_about);
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        shows(R.string.phantom_how_adb);
        host.click(R.string.phantom_copy);
        assertEquals(Setup.PHANTOM_ADB_COMMANDS, host.app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text(R.string.phantom_copied), ShadowToast.getTextOfLatestToast());

        // Back from the settings, the page reads the state again.
        host.comeBack();
        // The exemption granted earlier shows only once the page reads its state on coming back;
        // Next stays off because the phantom monitor is still on.
        shows(R.string.battery_on);
        assertNull(host.button(R.string.battery_allow));
        assertNotNull(host.button(R.string.phantom_open_devoptions));
        assertFalse(nextOn());
    }
}
