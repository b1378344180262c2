/*
 * Checks the panel's rules under Robolectric: Setup's formatting and gating, the bytes PanelLink
 * exchanges with a guest socket, and PanelView's finger slots, back gesture and splash. The socket
 * tests open a loopback ServerSocket on PanelLink.PORT that plays the guest, start the link, then
 * compare raw little-endian messages. Time moves only through idle, and a panel gets touches only
 * after attached has laid it out and given it a surface.
 */
package dev.zalnetec.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class RulesTest {

    /**
     * Tag words that open each message on the link, read and written as little-endian ints; the
     * tests only compare them.
     */
    private static final int TOUCH = 1129595977, TIME = 1297368137, FRAME = 1111901257, KEY = 1498104905,
            POWER = 1464878153;
    private final Host host = new Host(8 * Host.GB, 64 * Host.GB);

    @After public void end() {
        // HostOs.release is static, so the kernel release forced by kernelAndPhantomDecideSetup is
        // cleared here or it would carry into later tests in the same JVM.
        HostOs.release = null;
        host.end();
    }

    private static ByteBuffer message(int size, int tag) {
        // The position is left after the tag so callers chain the body; array() returns all size
        // bytes, so message(16, 0x7777) is the tag and twelve zero bytes.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(tag);
    }

    /** Lets time go by a frame at a time. */
    private static void idle(long millis) {
        // One 16 ms step per started 16 ms rounds time up: idle(100) takes 7 steps, 112 ms, and
        // idle(600) takes 38, 608 ms.
        for (long frame = 0; frame < millis; frame += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A panel on screen in an activity, with its surface. */
    private PanelView attached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PanelView panel = new PanelView(activity);
        activity.setContentView(panel);
        idle(100);
        Screen.show(panel);
        return panel;
    }

    @Test public void bytesAndDurations() {
        // Units are decimal: 999,999,999 bytes round to 1000 MB rather than moving up to GB, and
        // 1,500 bytes round up to 2 KB.
        assertEquals("1.5 GB", Setup.bytes(1_500_000_000L));
        assertEquals("1000 MB", Setup.bytes(999_999_999L));
        assertEquals("2 KB", Setup.bytes(1_500));
        // Under a minute gives the seconds string; above it minutes round up: 61 s is 2 min, 3599
        // s becomes 60 min and so 1 h 0 min.
        assertEquals(host.app.getString(R.string.seconds), Setup.duration(host.app, 59));
        assertEquals("2 min", Setup.duration(host.app, 61));
        assertEquals("1 h 0 min", Setup.duration(host.app, 3599));
        assertEquals("2 h 5 min", Setup.duration(host.app, 7500));
    }

    @Test public void kernelAndPhantomDecideSetup() throws Exception {
        String[] releases = {"5.10.43-android12", "5.13.0", "6.1.25", "4.19", "custom"};
        // 5.10.43-android12 and 4.19 fail while 5.13.0, 6.1.25 and custom pass; each release is
        // its assertion's message, so a failure names it.
        boolean[] ok = {false, true, true, false, true};
        for (int i = 0; i < releases.length; i++) {
            HostOs.release = releases[i];
            assertEquals(releases[i], ok[i], Setup.kernelOk());
        }

        assertTrue(Setup.needed(host.app));
        host.firmware();
        Setup.markDone(host.app);
        // With firmware and the done mark the wizard is still needed while the phantom monitor
        // reads as on; the adb mark then lifts it.
        assertEquals(Setup.Phantom.ON, Setup.phantom(host.app));
        assertTrue(Setup.needed(host.app));
        Setup.phantomLiftedWithAdb(host.app);
        assertEquals(Setup.Phantom.ADB, Setup.phantom(host.app));
        assertFalse(Setup.needed(host.app));
        // Upper-case FALSE still reads as OFF, and the setting wins over the adb mark made just
        // before.
        Settings.Global.putString(host.app.getContentResolver(), "settings_enable_monitor_phantom_procs", "FALSE");
        assertEquals(Setup.Phantom.OFF, Setup.phantom(host.app));
    }

    @Test public void panelLinkSpeaksByteForByte() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        PanelLink link = new PanelLink(new PanelLink.Listener() {
            @Override public void onFrame(int width, int height, ByteBuffer rgba) {
                heard.add("frame " + width + "x" + height + " " + rgba.get(7));
            }
            @Override public void onConnection(boolean connected) {
                heard.add("connected " + connected);
            }
            @Override public void onPower(boolean on) {
                heard.add("power " + on);
            }
            @Override public void onRefreshRate(int hz) {
                heard.add("rate " + hz);
            }
        });
        try (ServerSocket guest = new ServerSocket(PanelLink.PORT, 1, InetAddress.getLoopbackAddress())) {
            link.start();
            Socket socket = guest.accept();
            assertEquals("connected true", heard.poll(5, TimeUnit.SECONDS));
            link.touch(500, 1, PanelLink.DOWN, 0.25f, 0.75f);
            link.touch(500, 1, PanelLink.MOVE, 0.5f, 0.75f);
            link.key(PanelLink.USAGE_VOLUME_UP, true);
            byte[] sent = new byte[80];
            new DataInputStream(socket.getInputStream()).readFully(sent);
            // Four 20-byte messages: a TIME with 500 and a zero long ahead of the first touch,
            // none before the second touch at the same time, each TOUCH as id, action (DOWN 0,
            // MOVE 1), x and y, then the KEY as 12, usage 0xE9, 1 and 0.
            ByteBuffer expected = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(TIME).putLong(500).putLong(0)
                    .putInt(TOUCH).putInt(1).putInt(0).putFloat(0.25f).putFloat(0.75f)
                    .putInt(TOUCH).putInt(1).putInt(1).putFloat(0.5f).putFloat(0.75f)
                    .putInt(KEY).putInt(12).putInt(0xE9).putInt(1).putInt(0);
            assertArrayEquals(expected.array(), sent);

            // One POWER message of 1 and 90 gives two events, rate 90 before power true.
            socket.getOutputStream().write(message(16, POWER).putInt(1).putInt(90).array());
            // The FRAME head is 16 bytes (tag, width 2, height 1, two zero ints), so the 2x1
            // pixels are the next 8; little-endian 0x09000000 puts 9 at pixel byte 7, which the
            // listener reports.
            socket.getOutputStream().write(message(24, FRAME).putInt(2).putInt(1).putInt(0)
                    .putInt(0).putInt(0x09000000).array());
            // The unknown tag ends the connection, heard as connected false before the test closes
            // its own socket.
            socket.getOutputStream().write(message(16, 0x7777).array());
            assertEquals("rate 90", heard.poll(5, TimeUnit.SECONDS));
            assertEquals("power true", heard.poll(5, TimeUnit.SECONDS));
            assertEquals("frame 2x1 9", heard.poll(5, TimeUnit.SECONDS));
            assertEquals("connected false", heard.poll(5, TimeUnit.SECONDS));
            socket.close();
        } finally {
            link.stop();
        }
    }

    /** Five fingers get slots, a sixth none; the back gesture borrows a free slot and slides back on cancel. */
    @Test public void fingerSlotsAndBackGesture() throws Exception {
        PanelView panel = attached();
        PanelLink link = new PanelLink(panel);
        panel.setLink(link);
        try (ServerSocket guest = new ServerSocket(PanelLink.PORT, 1, InetAddress.getLoopbackAddress())) {
            link.start();
            Socket socket = guest.accept();
            socket.setSoTimeout(5000);
            panel.onReady(true);
            assertTrue(host.runUntil(panel::showsIos, 5000));
            float y = panel.getHeight() / 2f;
            // Six separate one-pointer downs with ids 10 to 15 at x 0: the slots sent are 0 to 4,
            // not the pointer ids, and the sixth finger sends nothing.
            for (int id = 10; id < 16; id++) panel.dispatchTouchEvent(finger(MotionEvent.ACTION_DOWN, id, y));
            assertTrue(panel.backStart(0, y));
            // Lifting id 12 frees slot 2, sent as action 2; the second backStart then takes slot 2
            // with a down.
            panel.dispatchTouchEvent(finger(MotionEvent.ACTION_UP, 12, y));
            assertTrue(panel.backStart(0, y));
            // Cancelling gives five moves on slot 2, all at x 0, and then the up read after the
            // list.
            panel.backEnd(false);
            idle(100);

            List<String> touches = new ArrayList<>();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] bytes = new byte[20];
            // Every message here is read as 20 bytes; only TOUCH ones are kept, as slot, action
            // and x, so TIME messages are skipped.
            while (touches.size() < 12) {
                in.readFully(bytes);
                ByteBuffer m = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                if (m.getInt() == TOUCH) touches.add(m.getInt() + " " + m.getInt() + " " + m.getFloat());
            }
            assertEquals(List.of("0 0 0.0", "1 0 0.0", "2 0 0.0", "3 0 0.0", "4 0 0.0", "2 2 0.0",
                    "2 0 0.0", "2 1 0.0", "2 1 0.0", "2 1 0.0", "2 1 0.0", "2 1 0.0"), touches);
            // The message after the twelve touches is checked only by its second and third ints:
            // slot 2, action 2.
            in.readFully(bytes);
            assertEquals("2 2", ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(4) + " "
                    + ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(8));
            socket.close();
        } finally {
            link.stop();
        }
    }

    private static MotionEvent finger(int action, int id, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = id;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.y = y;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The boot animation starts while the guest is down and fades out once home shows, or at a tap. */
    @Test public void splashStartsAndFades() {
        // Frames come with the clock, one a vsync, rather than moving it on.
        ShadowChoreographer.setPaused(true);
        PanelView panel = attached();
        panel.setLink(new PanelLink(panel));
        panel.onConnection(true);
        idle(400);
        panel.onReady(true);
        panel.onFrame(1, 1, ByteBuffer.allocate(4));
        // 2000 ms after the first frame the splash still shows; 3008 ms later it has gone.
        idle(2000);
        assertFalse(panel.showsIos());
        idle(3000);
        assertTrue(panel.showsIos());

        panel.onConnection(false);
        idle(400);
        panel.onConnection(true);
        idle(100);
        assertFalse(panel.showsIos());
        long now = SystemClock.uptimeMillis();
        // After a reconnect the splash is back, and a tap at (10, 10) clears it within 608 ms.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(600);
        assertTrue(panel.showsIos());
    }
}
