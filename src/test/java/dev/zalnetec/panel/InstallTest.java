package dev.zalnetec.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private final Host host = new Host(8 * Host.GB, 64 * Host.GB);

    @After public void end() {
        host.end();
    }

    /** A zip holding the given entries, each with its name as content. */
    private Uri zip(String name, String... entries) throws Exception {
        File file = new File(host.files(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
        return Uri.fromFile(file);
    }

    private Intent share(Uri file) {
        return new Intent(Intent.ACTION_SEND).setClass(host.app, InstallActivity.class)
                .putExtra(Intent.EXTRA_STREAM, file);
    }

    /** MainActivity's install intent, as InstallActivity hands it on. */
    private void handle(Uri file) {
        Intent intent = new Intent(Installer.ACTION);
        intent.setClipData(ClipData.newRawUri(null, file));
        Installer.handle(host.app, intent);
    }

    private boolean toasted(int id, Object... args) {
        return host.app.getString(id, args).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * A shared IPA's Payload is unpacked into the guest's inbox and the installer that the
     * boot registers installs it: one shared before the panel runs once the guest is up, one
     * shared while it runs when woken.
     */
    @Test public void sharedIpaIsInstalledInTheGuest() throws Exception {
        host.scripted();
        File root = new File(host.files(), "root");
        File inbox = new File(root, "private/var/mobile/Media/zalneTecInbox");
        host.start(share(zip("Demo.ipa", "iTunesMetadata.plist", "Payload/Demo.app/Info.plist", "Payload/Demo.app/Demo")));
        File app = new File(root, "Applications/Demo.app/Demo");
        // The guest moves the app, then removes its folder from the inbox, leaving the FIFO.
        assertTrue(host.runUntil(() -> app.exists() && Arrays.equals(inbox.list(), new String[] {".wake"}), 30_000));
        assertEquals("Payload/Demo.app/Demo", Files.readString(app.toPath()));
        host.start(share(zip("Next.ipa", "Payload/Next.app/Next")));
        assertTrue(host.runUntil(() -> new File(root, "Applications/Next.app/Next").exists(), 30_000));
    }

    /** Refusals: setup needed, not an IPA by name, not a zip, no Payload. */
    @Test public void installerRefusals() throws Exception {
        Uri ipa = zip("Demo.ipa", "Payload/Demo.app/Demo");
        host.start(share(ipa));
        assertTrue(toasted(R.string.ipa_no_ios));

        host.scripted();
        host.start(share(zip("notes.zip", "Payload/Demo.app/Demo")));
        assertTrue(toasted(R.string.ipa_not_ipa, "notes.zip"));

        File text = new File(host.files(), "Text.ipa");
        Files.writeString(text.toPath(), "not a zip");
        handle(Uri.fromFile(text));
        assertTrue(host.runUntil(() -> toasted(R.string.ipa_not_zip, "Text.ipa"), 10_000));

        handle(zip("Empty.ipa", "META-INF/x"));
        assertTrue(host.runUntil(() -> toasted(R.string.ipa_no_payload, "Empty.ipa"), 10_000));
        File inbox = new File(host.files(), "root/private/var/mobile/Media/zalneTecInbox");
        assertEquals(0, inbox.list().length);
    }
}
