/*
 * Hosts the full-screen panel and wires it to the panel server, or hands off to SetupActivity and
 * finishes when setup is still needed. onCreate builds a PanelView, a PanelLink that reports to
 * it, and a HomeReady, then routes back gestures, the Back key, volume keys and launch intents to
 * them. onStart boots Kernel on a background thread and starts the link and an AudioLink. onStop
 * stops all three and installs a fresh, unstarted PanelLink, since a stopped link keeps its
 * running flag false and cannot be started again.
 */
package dev.zalnetec.panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedDispatcher;

public final class MainActivity extends Activity {

    private PanelView panel;
    private PanelLink link;
    private HomeReady homeReady;
    private AudioLink sound;
    /** True from onStart to onStop; read and written on the main thread. */
    private boolean started;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (Setup.needed(this)) {
            // Setup runs first; the panel starts once it is done.
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The panel draws under the status bar and the camera housing.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(params);
        // setDecorFitsSystemWindows exists from API 30; with false the panel lays out under the
        // system bars instead of being inset by them.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        panel = new PanelView(this);
        // The panel is the link's Listener for frames, power and connection state, and gets the
        // link back so its touches reach the server.
        link = new PanelLink(panel);
        panel.setLink(link);
        homeReady = new HomeReady(this, panel);
        setContentView(panel);
        // Newer systems hand the back gesture's progress to the panel; older ones only report Back.
        if (Build.VERSION.SDK_INT >= 34) followBackGestures();
        else if (Build.VERSION.SDK_INT >= 33) takeBack();
        // The launch intent is only handled on a fresh start, not on recreation.
        if (state == null) Installer.handle(this, getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Installer.handle(this, intent);
    }

    // Back that the panel does not follow: leave the task unless the panel shows iOS.
    private void backWithoutGesture() {
        // moveTaskToBack(true) sends the whole task to the background rather than finishing the
        // activity.
        if (!panel.showsIos()) moveTaskToBack(true);
    }

    private void followBackGestures() {
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackAnimationCallback() {
                // Records whether the panel accepted the gesture at its start; a gesture it
                // declined, or one from the right edge, ends as plain Back.
                private boolean following;

                // Swipes from the right edge are not followed; the panel decides for the rest.
                @Override public void onBackStarted(BackEvent event) {
                    following = event.getSwipeEdge() != BackEvent.EDGE_RIGHT &&
                        panel.backStart(event.getTouchX(), event.getTouchY());
                }
                @Override public void onBackProgressed(BackEvent event) {
                    if (following) panel.backMove(event.getTouchX(), event.getTouchY());
                }
                @Override public void onBackCancelled() {
                    if (following) panel.backEnd(false);
                    following = false;
                }
                @Override public void onBackInvoked() {
                    // The flag is cleared before dispatch so the next gesture always starts from
                    // false.
                    boolean tracked = following;
                    following = false;
                    if (tracked) panel.backEnd(true);
                    else backWithoutGesture();
                }
            });
    }

    private void takeBack() {
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::backWithoutGesture);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is always consumed; volume keys are passed on to the panel.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only an uncanceled release acts, so one press gives one Back; the down event and
            // repeats are still consumed so the system never handles Back itself.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                backWithoutGesture();
            return true;
        }
        int usage;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                usage = PanelLink.USAGE_VOLUME_UP;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                usage = PanelLink.USAGE_VOLUME_DOWN;
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        // Held repeats come through as repeat > 0; only the first press and release are sent.
        if (event.getRepeatCount() == 0
                && (event.getAction() == KeyEvent.ACTION_DOWN
                || event.getAction() == KeyEvent.ACTION_UP))
            link.key(usage, event.getAction() == KeyEvent.ACTION_DOWN);
        return true;
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The panel must own every pixel; bars reappear transiently on swipes. getInsetsController
        // exists from API 30.
        if (!focused || Build.VERSION.SDK_INT < 30) return;
        WindowInsetsController controller = getWindow().getInsetsController();
        // With no controller available the bars are left as they are.
        if (controller == null) return;
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override protected void onStart() {
        super.onStart();
        Context app = getApplicationContext();
        started = true;
        // Runs off the main thread. firstBoot is read before Kernel.boot, homeReady starts on the
        // main thread whatever the boot result unless onStop came first, and the panel status is
        // set only on failure or on a first boot.
        new Thread(() -> {
            boolean first = Setup.firstBoot(app);
            Kernel.State state = Kernel.boot(app);
            runOnUiThread(() -> { if (started) homeReady.start(); });
            if (state == Kernel.State.FAILED)
                panel.setStatus(app.getString(R.string.status_failed),
                    app.getString(R.string.status_failed_detail));
            else if (first)
                panel.setStatus(app.getString(R.string.status_first_boot),
                    app.getString(R.string.status_first_boot_detail));
        }, "boot").start();
        // The link starts with no socket, so touches and keys sent before it connects are dropped.
        link.start();
        sound = new AudioLink();
        sound.start();
    }

    @Override protected void onStop() {
        started = false;
        sound.stop();
        link.stop();
        homeReady.stop();
        // A fresh link is needed because the stopped one keeps running false; pointing the panel
        // at it means the next onStart has an unstarted link to start.
        link = new PanelLink(panel);
        panel.setLink(link);
        super.onStop();
    }
}
