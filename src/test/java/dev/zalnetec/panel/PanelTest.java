/*
 * Robolectric tests that boot the guest through the scripted setup and check what reaches it by
 * reading the ikernel.log file in the app's files folder. Each test gets a fresh Host, and
 * host.end stops its activities and processes afterwards. boot installs the firmware, launches the
 * app, takes the panel view and gives it a Screen, then steps the looper until the panel shows the
 * guest. Input and sound are then checked by polling the log or an AudioTrack listener, because
 * the guest answers with a delay.
 */
package dev.zalnetec.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.AudioFormat;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Screen shadow and native graphics let the panel's frames be read back as pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelTest {

    /**
     * A phone with 8 GB of memory and 64 GB of free storage.
     */
    private final Host host = new Host(8 * Host.GB, 64 * Host.GB);
    private PanelView panel;
    private Screen screen;

    @After public void end() {
        host.end();
    }

    /**
     * A missing log reads as empty, so a runUntil condition keeps polling instead of throwing.
     */
    private String logged() {
        try {
            return Files.readString(new File(host.files(), "ikernel.log").toPath());
        } catch (IOException e) {
            return "";
        }
    }

    /** Launches the scripted setup and waits until the panel shows the guest. */
    private void boot() throws Exception {
        host.scripted();
        host.launch();
        // The panel is taken as the first child of the content view, so boot must run before any
        // test touches panel or screen.
        panel = (PanelView) ((ViewGroup) host.front.findViewById(android.R.id.content)).getChildAt(0);
        screen = Screen.show(panel);
        // The log is the failure message, so a boot that stalls shows how far the guest got.
        assertTrue(logged(), host.runUntil(panel::showsIos, 60_000));
    }

    private void touch(int action, float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the step afterwards lets the main looper pass the
        // event on.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        host.step();
    }

    /** The guest boots with its command line and guest files, and its frames fill the panel letterboxed. */
    @Test public void launchBootsTheGuestAndShowsItsFrames() throws Exception {
        // The expected command ends with "--trace --slow io /bin/sh -c", so the blank line is
        // dropped and the spaces around "--slow io" are trimmed.
        Files.writeString(new File(host.files(), "ikernel.args").toPath(), "--trace\n\n  --slow io \n");
        Files.writeString(new File(host.files(), "ikernel.run").toPath(), "/bin/sh\n-c\n");
        Display display = host.app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        Display.Mode mode = display.getMode();
        int w = mode.getPhysicalWidth(), h = mode.getPhysicalHeight();
        // The four modes share the display's size and differ only in rate; the test later expects
        // id 2, the 120 Hz mode.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, w, h, 30),
                new Display.Mode(2, w, h, 120), new Display.Mode(3, w, h, 60), new Display.Mode(4, w, h, 90));
        File prefs = new File(host.files(), "root/private/var/Managed Preferences/mobile/.GlobalPreferences.plist");
        prefs.getParentFile().mkdirs();
        Files.writeString(prefs.toPath(), "<plist version=\"1.0\">\n<dict>\n\t<key>AppleLocale</key>\n\t<string>de_DE</string>\n</dict>\n</plist>\n");
        boot();
        // The guest's own managed preference stays beside the framebuffer's.
        assertEquals("<plist version=\"1.0\">\n<dict>\n\t<key>AppleLocale</key>\n\t<string>de_DE</string>\n"
                + "\t<key>CAEnableDeepFramebuffer</key>\n\t<false/>\n</dict>\n</plist>\n", Files.readString(prefs.toPath()));
        // The command line is taken from the log's first line.
        String command = logged().lines().findFirst().orElse("");
        assertTrue(command, command.startsWith("ikernel --root " + new File(host.files(), "root")
                + " --gpu @dev.zalnetec.panel.gpu "));
        assertTrue(command, command.endsWith(" --trace --slow io /bin/sh -c"));

        // A middle pixel that is not black and a black one two pixels from the left edge show a
        // letterboxed frame.
        int middle = screen.pixels.getPixel(panel.getWidth() / 2, panel.getHeight() / 2);
        assertNotEquals(Color.BLACK, middle);
        assertEquals(Color.BLACK, screen.pixels.getPixel(2, panel.getHeight() / 2));
        // The guest draws at the 120 Hz it was given: the mode that keeps up.
        assertEquals(2, host.front.getWindow().getAttributes().preferredDisplayModeId);
    }

    /** Touches, volume keys, a touch on a dark panel and the back gesture reach the guest. */
    @Test public void inputReachesTheGuest() throws Exception {
        boot();
        float x = panel.getWidth() / 2f, y = panel.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 10, y);
        touch(MotionEvent.ACTION_UP, x + 10, y);
        host.front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        host.front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));

        // The back gesture is driven through the window's top callback, so its start, progress and
        // invocation reach the panel directly.
        OnBackAnimationCallback back = (OnBackAnimationCallback) host.front.getWindow().getDecorView()
                .getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        back.onBackStarted(new BackEvent(0, y, 0, BackEvent.EDGE_LEFT));
        back.onBackProgressed(new BackEvent(x, y, 0.5f, BackEvent.EDGE_LEFT));
        back.onBackInvoked();
        assertTrue(logged(), host.runUntil(() -> logged().contains("TOUCH 0 2 0.6 0.5"), 10_000));
        String log = logged();
        assertTrue(log, log.contains("TOUCH 0 0 0.4") && log.contains("TOUCH 0 1 0.5")
                && log.contains("TOUCH 0 2 0.5") && log.contains("KEY 12 233 1") && log.contains("KEY 12 233 0")
                && log.contains("TOUCH 0 0 0.0 0.5"));
        // While the panel is lit, the back gesture goes to the guest and the task stays in front.
        assertFalse(shadowOf(host.front).isTaskMovedToBack());

        // Dark: Back leaves the task, and a touch is the power key.
        panel.onPower(false);
        host.front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(host.front).isTaskMovedToBack());
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // The test waits for the second power key line, then checks that its partner is also in
        // the log.
        assertTrue(logged(), host.runUntil(() -> logged().contains("KEY 12 48 0"), 10_000));
        assertTrue(logged().contains("KEY 12 48 1"));
    }

    /** The guest's sound stream plays through an AudioTrack. */
    @Test public void soundPlays() throws Exception {
        // The counter and the one-slot array let the listener lambda hand its results back to the
        // test.
        AtomicLong played = new AtomicLong();
        AudioFormat[] format = new AudioFormat[1];
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, written) -> {
            played.addAndGet(bytes.length);
            format[0] = written;
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            host.scripted();
            host.launch();
            assertTrue(host.runUntil(() -> played.get() > 48_000, 30_000));
            assertEquals(48_000, format[0].getSampleRate());
            assertEquals(2, format[0].getChannelCount());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
