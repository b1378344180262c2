/*
 * Stand-in for the firmware tool (libfwprep.so), which can't be had here.
 *
 * install -firmware DIR -root STAGING -ikernel PATH: the images that FirmwareDownload puts in DIR
 * must be there, else it prints "error ..." and exits 1. It prints on standard output the lines
 * FirmwareInstall reads: "step NAME" for system, cryptex, cache, registry and data in that order,
 * "progress PART WHOLE" within a step (bytes of the image read so far for system and cryptex),
 * and "step done" at the end. Standing in for unpacking the images, it reads each one through and
 * builds a fresh STAGING root: sbin/launchd, System/Library/xpc/launchd.plist whose dict holds the
 * jobs, the guest folders the app uses, and firmware.txt, a record of the images it read (name,
 * size, CRC-32).
 *
 * job -root ROOT: adds the dev.zalnetec.installd job to ROOT/System/Library/xpc/launchd.plist;
 * fails without that file.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class FwPrep {

    static final String SYSTEM = "141-10327-223.dmg.aea";
    static final String CRYPTEX = "141-09773-235.dmg.aea";
    static final String DEVICE_TREE = "DeviceTree.d27ap.im4p";
    static final String PLIST = "System/Library/xpc/launchd.plist";
    static final String JOBS = "<key>LaunchDaemons</key>\n\t<dict>\n";
    static final String[] FOLDERS = {"Applications", "usr/libexec", "System/Library/Extensions",
            "Library/Audio/Plug-Ins/HAL", "private/var/mobile/Library/SpringBoard",
            "private/var/mobile/Media/zalneTecInbox", "private/var/Managed Preferences/mobile",
            "private/var/zalnetec", "private/var/tmp"};

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        String verb = args.length > 0 ? args[0] : "";
        if (verb.equals("install") && options.containsKey("-firmware") && options.containsKey("-root")) {
            install(new File(options.get("-firmware")), new File(options.get("-root")), options.get("-ikernel"));
        } else if (verb.equals("job") && options.containsKey("-root")) {
            job(new File(options.get("-root")));
        } else {
            fail("usage: install -firmware DIR -root STAGING -ikernel PATH | job -root ROOT");
        }
    }

    static void fail(String message) {
        System.out.println("error " + message);
        System.exit(1);
    }

    static void install(File firmware, File staging, String ikernel) throws IOException {
        for (String image : new String[] {SYSTEM, CRYPTEX, DEVICE_TREE})
            if (!new File(firmware, image).isFile()) fail("no " + image + " in " + firmware);
        delete(staging);
        StringBuilder record = new StringBuilder("ikernel " + ikernel + "\n");

        System.out.println("step system");
        record.append(read(new File(firmware, SYSTEM)));
        System.out.println("step cryptex");
        record.append(read(new File(firmware, CRYPTEX)));

        System.out.println("step cache");
        for (int i = 0; i < FOLDERS.length; i++) {
            File folder = new File(staging, FOLDERS[i]);
            if (!folder.mkdirs()) fail("cannot make " + folder);
            System.out.println("progress " + (i + 1) + " " + FOLDERS.length);
        }

        System.out.println("step registry");
        record.append(read(new File(firmware, DEVICE_TREE)));
        write(new File(staging, "firmware.txt"), record.toString());
        write(new File(staging, PLIST), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n\t"
                + JOBS + "\t\t<key>dev.zalnetec.springboard</key>\n\t\t<dict>\n"
                + "\t\t\t<key>Program</key>\n\t\t\t<string>/System/Library/CoreServices/SpringBoard</string>\n"
                + "\t\t</dict>\n\t</dict>\n</dict>\n</plist>\n");
        System.out.println("progress 1 1");

        System.out.println("step data");
        write(new File(staging, "sbin/launchd"), "guest init of the firmware " + firmware + "\n");
        new File(staging, "sbin/launchd").setExecutable(true, false);
        System.out.println("progress 1 1");
        System.out.println("step done");
    }

    /** Reads an image through, telling the progress, and gives its line of the record. */
    static String read(File image) throws IOException {
        long size = image.length(), done = 0, told = 0;
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[1 << 20];
        try (InputStream in = new FileInputStream(image)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                crc.update(buffer, 0, n);
                done += n;
                if (done - told >= 64 << 20 || done == size) {
                    System.out.println("progress " + done + " " + size);
                    told = done;
                }
            }
        }
        return String.format("%s %d %08x%n", image.getName(), size, crc.getValue());
    }

    static void job(File root) throws IOException {
        File plist = new File(root, PLIST);
        if (!plist.isFile()) fail("no " + plist);
        String text = Files.readString(plist.toPath(), StandardCharsets.ISO_8859_1);
        int at = text.indexOf(JOBS);
        if (at < 0) fail("no jobs in " + plist);
        if (!text.contains("dev.zalnetec.installd")) {
            at += JOBS.length();
            text = text.substring(0, at) + "\t\t<key>dev.zalnetec.installd</key>\n\t\t<dict>\n"
                    + "\t\t\t<key>Program</key>\n\t\t\t<string>/usr/libexec/installd</string>\n"
                    + "\t\t</dict>\n" + text.substring(at);
            write(plist, text);
        }
        System.out.println("job dev.zalnetec.installd in " + plist);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.ISO_8859_1);
    }

    static void delete(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
