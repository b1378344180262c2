/*
 * Robolectric tests for the firmware flow: some drive SetupActivity through Host's screen, button
 * and click helpers, and others call FirmwareDownload and FirmwareInstall directly on a thread.
 * The download tests fetch from the server that Host.firmwareServer starts and watch progress
 * through the sizes of the ".part" files and the static status objects. The install tests either
 * use the wizard's Install button or point the app's native library directory at a shell script
 * that plays fwprep. Status is static and outlives a test, so start() resets both phases to IDLE
 * before each one.
 */
package dev.zalnetec.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Notification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    /**
     * Each test gets its own Host, built from two sizes in Host.GB units and ended in end().
     */
    private final Host host = new Host(8 * Host.GB, 64 * Host.GB);
    private File deviceTree, cryptex, system;

    @Before public void start() throws Exception {
        deviceTree = FirmwareDownload.file(host.app, FirmwareDownload.DEVICE_TREE);
        cryptex = FirmwareDownload.file(host.app, FirmwareDownload.CRYPTEX);
        system = FirmwareDownload.file(host.app, FirmwareDownload.SYSTEM);
        // The status objects are static and keep the last test's phase; without this reset, a
        // FAILED or PAUSED phase would change which buttons the firmware step offers.
        FirmwareDownload.status.phase = FirmwareDownload.Phase.IDLE;
        FirmwareInstall.status.phase = FirmwareInstall.Phase.IDLE;
    }

    @After public void end() {
        host.end();
    }

    /**
     * A member still being fetched is written beside its final name with ".part" added, so the
     * tests read progress from that file's length.
     */
    private static File part(File file) {
        return new File(file.getPath() + ".part");
    }

    private void shows(int id, Object... args) {
        // The whole screen text is the failure message, so a missing string shows what was on
        // screen instead.
        assertTrue(host.screen(), host.screen().contains(host.app.getString(id, args)));
    }

    /** From the launch to the wizard's firmware step. */
    private void toFirmwareStep() throws Exception {
        // Marking the monitor as lifted lets the background step enable Next. The clicks then pass
        // welcome and device, wait up to 20 s for the GPU probe to enable Next, and pass
        // background to reach the firmware step.
        Setup.phantomLiftedWithAdb(host.app);
        host.launch();
        host.click(R.string.welcome_start);
        host.click(R.string.next);
        assertTrue(host.runUntil(() -> host.button(R.string.next).isEnabled(), 20_000));
        host.click(R.string.next);
        host.click(R.string.next);
    }

    /** Download fetches and checks the first member, shows it, and pauses, resumes and deletes. */
    @Test public void downloadFetchesPausesResumesAndDeletes() throws Exception {
        Host.firmwareServer();
        toFirmwareStep();
        host.click(R.string.firmware_download);
        // Waits until the first member is complete and the second has begun, so the download has
        // moved past a member boundary.
        assertTrue(host.runUntil(() -> deviceTree.exists() && part(cryptex).length() > 0, 60_000));
        // 51_588 is the device tree's size as the test server sends it.
        assertEquals(51_588, deviceTree.length());
        // " of 10.8 GB" is the total in the progress text, which appears once a redraw shows the
        // DOWNLOADING phase.
        assertTrue(host.runUntil(() -> host.screen().contains(" of 10.8 GB"), 10_000));
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(host.app.getString(R.string.notification_title), shown.extras.getString(Notification.EXTRA_TITLE));

        host.click(R.string.firmware_pause);
        // Resume shows once the service has let the download go.
        assertTrue(host.runUntil(() -> host.button(R.string.firmware_resume) != null, 10_000));
        shows(R.string.firmware_paused);
        assertFalse(DownloadService.running());
        // The length at the pause; after Resume the same ".part" file must grow past it rather
        // than start again.
        long kept = part(cryptex).length();
        host.click(R.string.firmware_resume);
        // Past a read of 1 MiB that may be on disk before it is counted.
        assertTrue(host.runUntil(() -> part(cryptex).length() > kept + 2_000_000
                && host.button(R.string.firmware_pause) != null, 60_000));
        // done counts the whole device tree plus at least the cryptex bytes kept from before the
        // pause.
        assertTrue(FirmwareDownload.status.done >= 51_588 + kept);
        host.click(R.string.firmware_pause);
        assertTrue(host.runUntil(() -> host.button(R.string.firmware_delete) != null, 10_000));
        host.click(R.string.firmware_delete);
        assertFalse(deviceTree.exists() || part(cryptex).exists());
        assertNotNull(host.button(R.string.firmware_download));
    }

    /** A corrupt part is fetched again; a lost connection is waited out and the member resumed. */
    @Test public void downloadRecoversFromBadPartsAndLostConnections() throws Exception {
        Host.firmwareServer();
        byte[] junk = new byte[51_588];
        Arrays.fill(junk, (byte) 7);
        FirmwareDownload.dir(host.app).mkdirs();
        Files.write(part(deviceTree).toPath(), junk);
        FirmwareDownload download = new FirmwareDownload(host.app);
        Thread worker = new Thread(download::run);
        worker.start();
        // The flag collects WAITING across polls, because the phase can pass between two polls and
        // be gone before the loop's condition holds.
        boolean[] waited = new boolean[1];
        assertTrue(host.runUntil(() -> {
            waited[0] |= FirmwareDownload.status.phase == FirmwareDownload.Phase.WAITING;
            return part(cryptex).length() > 10_000_000;
        }, 60_000));
        assertTrue(waited[0]);
        assertFalse(Arrays.equals(junk, Files.readAllBytes(deviceTree.toPath())));

        // Stopping the server cuts the connection mid-member; after the restart the same part must
        // grow by another 10 MB, proving it resumed.
        Host.stopFirmwareServer();
        assertTrue(host.runUntil(() -> FirmwareDownload.status.phase == FirmwareDownload.Phase.WAITING, 30_000));
        long kept = part(cryptex).length();
        Host.firmwareServer();
        assertTrue(host.runUntil(() -> part(cryptex).length() > kept + 10_000_000, 60_000));
        download.stop();
        worker.join();
        // A stop ends in PAUSED with done equal to what is on disk, which is what the firmware
        // step's progress bar reads once the download has stopped.
        assertEquals(FirmwareDownload.Phase.PAUSED, FirmwareDownload.status.phase);
        assertEquals(FirmwareDownload.have(host.app), FirmwareDownload.status.done);
    }

    /** Without room for a member the download stops at once as no space. */
    @Test public void downloadRefusesAShortDisk() throws Exception {
        Host.firmwareServer();
        // The free space is set below what the download needs, and run() is called on the test
        // thread, so the asserts see its final state.
        host.storage(100_000_000);
        new FirmwareDownload(host.app).run();
        assertEquals(FirmwareDownload.Phase.FAILED, FirmwareDownload.status.phase);
        assertTrue(FirmwareDownload.status.noSpace);
        assertFalse(deviceTree.exists());
    }

    /** The wizard's install runs fwprep on the images, and its root replaces the old one. */
    @Test public void installBuildsTheRootFromTheImages() throws Exception {
        FirmwareDownload.dir(host.app).mkdirs();
        // With all three files in place, downloaded() holds, so the firmware step reports them as
        // downloaded and Next opens the install step with its Install button.
        Files.writeString(deviceTree.toPath(), "tree");
        Files.writeString(cryptex.toPath(), "cryptex image");
        Files.writeString(system.toPath(), "system image");
        // A file left under root from before must not survive the install.
        File stale = new File(host.files(), "root/stale");
        stale.getParentFile().mkdirs();
        Files.writeString(stale.toPath(), "");
        toFirmwareStep();
        shows(R.string.firmware_downloaded);
        host.click(R.string.next);
        host.click(R.string.install_start);
        // The root is in place a moment before the service lets go.
        assertTrue(host.runUntil(() -> host.button(R.string.next).isEnabled() && !DownloadService.running(), 60_000));
        assertFalse(stale.exists());
        // firmware.txt lists each image by name, byte length and CRC32 in eight hex digits;
        // "system image" is 12 bytes.
        CRC32 crc = new CRC32();
        crc.update("system image".getBytes());
        assertTrue(Files.readString(new File(host.files(), "root/firmware.txt").toPath())
                .contains(String.format("%s 12 %08x", system.getName(), crc.getValue())));
        assertTrue(new File(host.files(), "root/System/Library/xpc/launchd.plist").exists());
        host.click(R.string.next);
        shows(R.string.first_boot_title);
    }

    /** Finished steps count whole and later ones by their share; a failure keeps fwprep's error and the old root. */
    @Test public void installWeighsStepsAndReportsFailure() throws Exception {
        // A script named as fwprep's library is put in a directory that becomes nativeLibraryDir,
        // so FirmwareInstall runs it and parses its step, progress and error lines.
        File programs = new File(host.files(), "lib");
        programs.mkdirs();
        File fwprep = new File(programs, "libfwprep.so");
        Files.writeString(fwprep.toPath(), "#!/bin/sh\necho step system\necho progress 100 1000\n"
                + "echo step cryptex\necho step cache\necho progress 3 4\necho error the disk is gone\nexit 3\n");
        fwprep.setExecutable(true);
        host.app.getApplicationInfo().nativeLibraryDir = programs.getPath();
        assertFalse(new FirmwareInstall(host.app).run());
        // system and cryptex count whole once a later step starts, even though system reported
        // only 100 of 1000; cache reports 3 of 4, and 1_125_000_000 is three quarters of a
        // 1_500_000_000 weight.
        assertEquals(14_487_942_246L + 7_641_786_443L + 1_125_000_000L, FirmwareInstall.status.done);
        assertEquals("the disk is gone", FirmwareInstall.status.error);
        assertEquals(FirmwareInstall.Phase.FAILED, FirmwareInstall.status.phase);

        // This run points at another directory, and no system image was written in this test, so
        // the install fails on the missing file and must leave the old launchd alone.
        host.app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        new File(host.files(), "root/sbin").mkdirs();
        File launchd = new File(host.files(), "root/sbin/launchd");
        Files.writeString(launchd.toPath(), "old");
        assertFalse(new FirmwareInstall(host.app).run());
        assertTrue(FirmwareInstall.status.error, FirmwareInstall.status.error.startsWith("no " + system.getName()));
        assertArrayEquals("old".getBytes(), Files.readAllBytes(launchd.toPath()));
    }
}
