/*
 * Fits the panel's frames into a centred rectangle with the frame's aspect ratio and draws them on
 * this SurfaceView's canvas, while DisplayLink gets the same rectangle and an alpha for its own
 * layer. A boot animation runs as a small state machine driven by connection, readiness and frame
 * counts, and it crossfades back to iOS. Link callbacks (onFrame, onConnection, onReady, onPower)
 * update state shared under lock and then redraw. keepMoving keeps a Choreographer callback going
 * while something still changes. Touches are mapped onto five finger slots and sent as 0..1
 * positions. The back gesture borrows one of those slots under a synthetic pointer id and is
 * released in timed steps.
 */
package dev.zalnetec.panel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Shows the panel's frames fitted into this view, draws the boot animation
 * while iOS is not up, and forwards touches and the back gesture over the link.
 */
final class PanelView extends SurfaceView implements SurfaceHolder.Callback, PanelLink.Listener {

    /** Screen aspect used until the first frame tells the real one. */
    private static final float DEFAULT_ASPECT = 0.4620853f;
    /**
     * Guards frame, screen, surfaceReady and the boot-animation timing fields, which the link
     * callbacks write and draw, layout and touch handling read.
     */
    private final Object lock = new Object();
    private PanelLink link;
    /**
     * Volatile because showsIos and onTouchEvent read it outside the lock. It starts true so
     * frames show before the first power report.
     */
    private volatile boolean panelOn = true;

    private boolean surfaceReady;
    private Bitmap frame;
    private final RectF screen = new RectF();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Pointer id held by each finger slot sent over the link, -1 when free. */
    private static final int MAX_FINGERS = 5;
    /**
     * The index is the finger number sent to link.touch and the value is the pointer id. A sixth
     * simultaneous pointer gets no slot, and its events are dropped.
     */
    private final int[] pointerOfFinger = new int[MAX_FINGERS];

    /**
     * Volatile because setStatus writes these without the lock while drawSplash reads them under
     * it.
     */
    private volatile String status = "";
    private volatile String statusDetail = "";

    private final BootAnimation animation = new BootAnimation();
    /** Since when iOS has not been up. */
    private long downSince = SystemClock.uptimeMillis();
    private boolean connected;
    /** When the boot animation started, 0 while it is not shown. */
    private long splashStart;
    /** When the crossfade from it back to iOS started, 0 while not fading. */
    private long splashFade;
    /**
     * Reset on every onConnection call, connect or disconnect, so the 120 s fallback in up()
     * counts from the latest change.
     */
    private long connectedAt;
    /** After this long connected, iOS counts as up even without being ready. */
    private static final long READY_AT_LATEST_MS = 120_000;
    private boolean ready;
    /** Frame count at the moment the peer said it was ready. */
    private long framesAtReady;
    private long readyAt;
    private long lastFrameAt;

    private static final long QUIET_MS = 300;      /* no new frame for this long: the image has settled */
    private static final long MOVING_MS = 1500;    /* frames still coming after this long also count */
    private static final long NO_FRAMES_MS = 3000; /* no frame at all since ready for this long */
    /**
     * The last total of DisplayLink plus link frames that homeShown saw. A change in it marks a
     * new frame.
     */
    private long framesSeen;
    private long linkFrames;
    /**
     * The first time the total moved past framesAtReady, or 0 until then.
     */
    private long firstFrameAt;

    /** How long iOS has to be down before the boot animation starts. */
    private static final long SPLASH_AFTER_MS = 300;
    private static final long SPLASH_FADE_MS = 500;
    /** Width of the animation as a share of the screen width. */
    private static final float SPLASH_WIDTH = 0.22f;

    /**
     * True from a down on a dark panel until that gesture's up or cancel. Meanwhile touches drive
     * the key instead of fingers.
     */
    private boolean waking;

    /** Whether touches and the back gesture currently reach iOS. */
    boolean showsIos() {
        if (link == null) return false;
        if (!panelOn) return false;
        if (waking) return false;
        synchronized (lock) {
            return connected && splashStart == 0;
        }
    }

    /** The finger slot used by the back gesture, -1 while none is held. */
    private int backFinger = -1;
    private float backX;
    private float backY;

    /** Synthetic pointer ids live below anything MotionEvent can hand over, so
        a real finger can never be mistaken for this one. */
    private static final int SYNTHETIC = -2;

    /** Ending a back gesture slides the finger to its final x in a few steps. */
    private boolean backEnding;
    /**
     * Four steps 12 ms apart, so the finger is lifted 48 ms after backEnd.
     */
    private static final long BACK_END_STEP_MS = 12;
    private static final int BACK_END_STEPS = 4;
    /** The least x a committed back gesture is released at. */
    private static final float BACK_COMMIT_X = 0.6f;

    private final Choreographer.FrameCallback tick = frameTimeNanos -> {
        // Cleared before draw so the keepMoving call below can post the next callback. At most one
        // callback is pending at a time.
        ticking = false;
        draw();
        keepMoving();
    };
    private boolean ticking;

    PanelView(Context context) {
        super(context);
        getHolder().addCallback(this);
        textPaint.setColor(0xFFCCCCCC);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // All slots start free.
        Arrays.fill(pointerOfFinger, -1);
    }

    void setStatus(String status, String detail) {
        this.status = status;
        this.statusDetail = detail;
        // Redraws so new text appears at once if the animation is on screen.
        draw();
    }

    void setLink(PanelLink link) {
        this.link = link;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            surfaceReady = true;
            // The 300 ms delay before the animation counts from surface creation.
            downSince = SystemClock.uptimeMillis();
        }
        placeLayer();
        DisplayLink.surface(holder.getSurface());
        draw();
        // Starts the tick loop if iOS is not up yet, so the animation can begin without another
        // event.
        keepMoving();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        layoutScreen(width, height);
        draw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        DisplayLink.surface(null);
        synchronized (lock) {
            surfaceReady = false;
        }
    }

    /**
     * Letterboxes the frame. For example, a 1080x2400 view with the default aspect gives h*aspect
     * ≈ 1109 > 1080, so sw = 1080, sh ≈ 2337.2 and top ≈ 31.4, leaving bars above and below.
     */
    private void layoutScreen(int w, int h) {
        final float frameAspect;
        synchronized (lock) {
            frameAspect = frame != null
                    ? frame.getWidth() / (float) frame.getHeight() : DEFAULT_ASPECT;
        }
        float sw = Math.min(w, h * frameAspect);
        float sh = sw / frameAspect;
        float left = (w - sw) / 2;
        float top = (h - sh) / 2;
        synchronized (lock) {
            screen.set(left, top, left + sw, top + sh);
        }
        placeLayer();
    }

    /** Moves the display layer onto the screen rectangle and sets its alpha. */
    private void placeLayer() {
        int left, top, w, h; float a;
        synchronized (lock) {
            left = Math.round(screen.left); top = Math.round(screen.top);
            w = Math.round(screen.width()); h = Math.round(screen.height());
            // The same value draw uses, so the layer's alpha matches the canvas state.
            a = shown(SystemClock.uptimeMillis());
        }
        DisplayLink.alpha(a);
        DisplayLink.panel(left, top, w, h, panelOn);
    }

    private void draw() {
        float a;
        synchronized (lock) {
            // Without a surface nothing is drawn, so callbacks that arrive before surfaceCreated
            // only change state.
            if (!surfaceReady) return;
            Canvas canvas = getHolder().lockHardwareCanvas();
            // A null canvas is skipped, so unlockCanvasAndPost only runs for a canvas that was
            // locked.
            if (canvas == null) return;
            try {
                canvas.drawColor(0xFF000000);
                canvas.save();
                // The black fill covers the whole view; the clip keeps the frame and the animation
                // inside the screen rectangle, so the bars stay black.
                canvas.clipRect(screen);

                long now = SystemClock.uptimeMillis();
                // iosShown also advances the animation state, so any draw can start or end the
                // animation.
                float s = iosShown(now);
                if (frame != null && panelOn && s > 0) {
                    canvas.drawBitmap(frame, null, screen, bitmapPaint);
                }

                if (splashStart != 0) {
                    /* Over a frame the animation fades out as iOS fades in. */
                    drawSplash(canvas, splashTime(now), frame != null ? 1 - s : 1);
                }
                canvas.restore();
            } finally {
                getHolder().unlockCanvasAndPost(canvas);
            }
            // Read after iosShown updated the state, so the layer alpha follows the same step as
            // the canvas.
            a = shown(SystemClock.uptimeMillis());
        }
        DisplayLink.alpha(a);
    }

    /** Keeps redrawing every frame while something on screen is still changing. */
    private void keepMoving() {
        final boolean want;
        synchronized (lock) {
            long now = SystemClock.uptimeMillis();
            boolean up = up(now);
            // With no animation it ticks while iOS is down, so the 300 ms start delay gets
            // noticed. With the animation it ticks while fading, while up (waiting on homeShown),
            // or until the 4.3 s end. Past that, with iOS still down, ticking stops until
            // onConnection or onReady restarts it.
            want = surfaceReady && (splashStart == 0
                    ? !up
                    : splashFade != 0 || up || now - splashStart < 4300);
        }
        // The ticking flag stops a second callback being posted for the same frame.
        if (want && !ticking) {
            ticking = true;
            Choreographer.getInstance().postFrameCallback(tick);
        }
    }

    /** Seconds into the boot animation, held at its 4.3 s end. */
    private float splashTime(long now) {
        // For example, 5 s after the start gives 4.3.
        return Math.min(4.3f, (now - splashStart) / 1000f);
    }

    /** Starts and ends the boot animation as iOS goes down and up, and returns how much of iOS shows. */
    private float iosShown(long now) {
        // Trace: iOS goes down at 0, and a draw at 350 sets splashStart = 350. If iOS is up and
        // homeShown holds, the fade starts no earlier than 4650. It ends at 5150, both fields go
        // back to 0, and shown then returns 1.
        if (!up(now)) {
            // Going down in the middle of a fade cancels it and returns to the full animation.
            splashFade = 0;
            if (splashStart == 0 && now - downSince >= SPLASH_AFTER_MS) {
                splashStart = now;
            }
        } else if (splashStart != 0) {
            if (splashFade == 0 && homeShown(now) && now - splashStart >= 4300) {
                splashFade = now;
            }
            if (splashFade != 0 && now - splashFade >= SPLASH_FADE_MS) {
                splashFade = 0;
                splashStart = 0;
            }
        }
        return shown(now);
    }

    /** Whether iOS, once ready, has shown enough frames to take the screen. */
    private boolean homeShown(long now) {
        // When up only through the 120 s fallback, there is no frame check to wait for.
        if (!ready) return true;
        // Counts frames from both paths: DisplayLink's own and the bitmaps delivered to onFrame.
        long frames = DisplayLink.frames() + linkFrames;
        if (frames != framesSeen) {
            framesSeen = frames;
            lastFrameAt = now;
            // Only frames after the ready moment count as the first one.
            if (firstFrameAt == 0 && frames != framesAtReady) firstFrameAt = now;
        }
        // Example: ready at 1000 and no frame since, so it gives up waiting at 4000. If a frame
        // arrives at 1200 and frames keep coming, the quiet test never passes, but the moving test
        // does at 2700.
        if (firstFrameAt == 0) return now - readyAt >= NO_FRAMES_MS;
        return now - lastFrameAt >= QUIET_MS || now - firstFrameAt >= MOVING_MS;
    }

    private boolean up(long now) {
        // Up means connected, and either ready or connected for at least 120 s.
        return connected && (ready || now - connectedAt >= READY_AT_LATEST_MS);
    }

    /** How much of iOS shows, from 0 to 1. The layer alpha is set from here. */
    private float shown(long now) {
        // Without the animation, iOS shows fully or not at all. While the animation shows unfaded,
        // nothing of iOS shows. During the fade the share rises linearly, so 250 ms in gives 0.5.
        if (splashStart == 0) return up(now) ? 1 : 0;
        if (splashFade == 0) return 0;
        return Math.min(1, (now - splashFade) / (float) SPLASH_FADE_MS);
    }

    private void drawSplash(Canvas c, float t, float alpha) {
        // An offscreen layer is only needed for partial alpha; restoreToCount undoes either kind
        // of save.
        int layer = alpha < 1 ? c.saveLayerAlpha(screen, (int) (alpha * 255)) : c.save();
        // The black fill inside the layer hides the frame beneath, so the layer alpha blends
        // animation and background together over iOS.
        c.drawColor(0xFF000000);

        /* The animation is laid out on a 232 unit wide design. */
        float scale = screen.width() * SPLASH_WIDTH / 232f;
        // The animation's origin sits 38 design units below the screen centre.
        float oy = screen.centerY() + 38f * scale;

        animation.draw(c, screen.centerX(), oy, scale, t);

        /* The status text fades in over the last 0.6 s of the animation. */
        float show = Math.max(0, Math.min(1, (t - 4.3f + 0.6f) / 0.6f));

        if (show > 0) {
            // Example for the fade-in above: t = 4.0 gives (4.0 - 3.7) / 0.6 = 0.5, so text alpha
            // is 100 of at most 200.
            float ty = oy + scale * 74f + screen.width() * 0.14f;
            textPaint.setAlpha((int) (show * 200));
            textPaint.setTextSize(screen.width() * 0.045f);
            c.drawText(status, screen.centerX(), ty, textPaint);
            textPaint.setTextSize(screen.width() * 0.03f);
            c.drawText(statusDetail, screen.centerX(), ty + screen.width() * 0.07f, textPaint);
        }
        c.restoreToCount(layer);
    }

    @Override
    public void onFrame(int width, int height, ByteBuffer rgba) {
        boolean resized;
        synchronized (lock) {
            // A bitmap is only allocated when the size changes; otherwise it is overwritten in
            // place. With ARGB_8888, rgba must hold at least width*height*4 bytes.
            resized = frame == null || frame.getWidth() != width
                    || frame.getHeight() != height;
            if (resized) {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            frame.copyPixelsFromBuffer(rgba);
            // Read by homeShown together with DisplayLink.frames.
            linkFrames++;
        }
        if (resized) {
            // The layout depends on the frame's aspect, so it is redone only on a size change,
            // using the view's current size.
            layoutScreen(getWidth(), getHeight());
        }
        draw();
    }

    @Override
    public void onPower(boolean isOn) {
        panelOn = isOn;
        // placeLayer passes the new power state to DisplayLink; draw stops painting the bitmap
        // while the panel is off.
        placeLayer();
        draw();
    }

    /** Picks the display mode of the current size whose refresh rate best fits the panel's. */
    @Override
    public void onRefreshRate(int hz) {
        // The rate is forwarded at once. The mode change is posted because it touches the window.
        DisplayLink.frameRate(hz);
        post(() -> {
            Display display = getDisplay();
            // A window is only reachable through an Activity. getDisplay is null while the view is
            // detached.
            if (display == null || !(getContext() instanceof Activity)) return;
            Display.Mode current = display.getMode();
            Display.Mode best = null;
            for (Display.Mode mode : display.getSupportedModes()) {
                // Only modes with the current resolution are considered.
                if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
                // The floor of hz - 1 lets a 59.94 Hz mode count for 60. Example: for hz = 60 with
                // modes at 60, 90 and 120, 60 wins; with only 30 and 48, 48 wins.
                float floor = hz - 1;
                boolean fast = mode.getRefreshRate() > floor;
                boolean bestFast = best != null && best.getRefreshRate() > floor;
                /* The slowest mode that keeps up, else the fastest there is. */
                if (best == null || fast && !bestFast || fast == bestFast && (fast
                        ? mode.getRefreshRate() < best.getRefreshRate()
                        : mode.getRefreshRate() > best.getRefreshRate())) {
                    best = mode;
                }
            }
            if (best == null) return;
            Window window = ((Activity) getContext()).getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Skips setAttributes when the best mode is already preferred.
            if (attributes.preferredDisplayModeId == best.getModeId()) return;
            attributes.preferredDisplayModeId = best.getModeId();
            window.setAttributes(attributes);
        });
    }

    @Override
    public void onConnection(boolean connected) {
        synchronized (lock) {
            long now = SystemClock.uptimeMillis();
            // Read before connected changes, so downSince moves only when iOS was up until this
            // call.
            boolean up = up(now);
            this.connected = connected;
            connectedAt = now;
            if (up) downSince = now;
        }
        if (connected) {
            /* Redraw once iOS counts as up without having said it is ready. */
            postDelayed(() -> {
                draw();
                keepMoving();
            }, READY_AT_LATEST_MS);
        } else {
            // Frees every slot, the synthetic one included, so backHeld then drops the back finger
            // and pending end steps stop.
            Arrays.fill(pointerOfFinger, -1);
        }
        draw();
        // Choreographer.getInstance belongs to the calling thread, so keepMoving is posted to run
        // on the view's thread.
        post(this::keepMoving);
    }

    void onReady(boolean ready) {
        synchronized (lock) {
            long now = SystemClock.uptimeMillis();
            boolean up = up(now);
            // Only a false-to-true change sets a new baseline for homeShown's frame tracking.
            if (ready && !this.ready) {
                readyAt = now;
                framesAtReady = framesSeen = DisplayLink.frames() + linkFrames;
                firstFrameAt = 0;
            }
            this.ready = ready;
            // Losing readiness within 120 s of connecting makes iOS down, which restarts the
            // animation delay.
            if (up && !up(now)) downSince = now;
        }
        draw();
        post(this::keepMoving);
    }

    /** The finger slot of a pointer; with claim, a free slot is taken for a new one. -1 if none. */
    private int fingerOf(int pointerId, boolean claim) {
        for (int finger = 0; finger < MAX_FINGERS; finger++) {
            if (pointerOfFinger[finger] == pointerId) return finger;
        }
        if (claim) {
            for (int finger = 0; finger < MAX_FINGERS; finger++) {
                if (pointerOfFinger[finger] < 0) {
                    pointerOfFinger[finger] = pointerId;
                    return finger;
                }
            }
        }
        return -1;
    }

    private static long timeOf(MotionEvent event) {
        // Event times go out in nanoseconds. Before API 34 they come from milliseconds, so
        // sub-millisecond detail is lost.
        return Build.VERSION.SDK_INT >= 34 ? event.getEventTimeNanos() : event.getEventTime() * 1_000_000L;
    }

    private static long timeOf(MotionEvent event, int pos) {
        return Build.VERSION.SDK_INT >= 34 ? event.getHistoricalEventTimeNanos(pos)
                : event.getHistoricalEventTime(pos) * 1_000_000L;
    }

    /** Sends a touch with its position as a 0..1 share of the screen. */
    private void send(long time, int finger, int action, float x, float y) {
        float px, py;
        synchronized (lock) {
            // Positions are relative to the screen rectangle and then clamped, so touches in the
            // bars land on the nearest edge.
            px = (x - screen.left) / screen.width();
            py = (y - screen.top) / screen.height();
        }
        link.touch(time, finger, action, Math.max(0, Math.min(1, px)), Math.max(0, Math.min(1, py)));
    }

    /** Starts a back gesture as a synthetic finger from the left edge. */
    boolean backStart(float x, float y) {
        if (!showsIos()) return false;
        if (backFinger >= 0) return true;
        int finger = fingerOf(SYNTHETIC, true);
        // With all five slots busy, the gesture is still consumed but nothing is sent.
        if (finger < 0) return true;
        backFinger = finger;
        backEnding = false;
        backX = 0;
        backY = panelY(y);
        // Synthetic events carry time 0. The finger goes down at the left edge, then moves to the
        // real x.
        link.touch(0L, finger, PanelLink.DOWN, 0f, backY);
        backMove(x, y);
        return true;
    }

    void backMove(float x, float y) {
        // Moves are ignored while the release steps run.
        if (!backHeld() || backEnding) return;
        float px;
        synchronized (lock) {
            px = (x - screen.left) / screen.width();
        }
        backX = Math.max(0, Math.min(1, px));
        backY = panelY(y);
        link.touch(0L, backFinger, PanelLink.MOVE, backX, backY);
    }

    /** Slides the back finger to its end and lifts it: committed at least to BACK_COMMIT_X, else back to the edge. */
    void backEnd(boolean commit) {
        if (!backHeld() || backEnding) return;
        backEnding = true;
        int finger = backFinger;
        float fromX = backX;
        // Committing from backX 0.3 slides to 0.6 through 0.375, 0.45, 0.525 and 0.6, then lifts.
        // Cancelling from 0.3 goes through 0.225, 0.15, 0.075 and 0.
        float toX = commit ? Math.max(backX, BACK_COMMIT_X) : 0;
        for (int i = 1; i <= BACK_END_STEPS; i++) {
            int step = i;
            postDelayed(() -> {
                // Each step checks that the same slot is still held, so a slot freed in between
                // stops the remaining steps.
                if (backFinger != finger || !backHeld()) return;
                backX = (toX - fromX) * step / BACK_END_STEPS + fromX;
                link.touch(0L, finger, PanelLink.MOVE, backX, backY);
                if (step == BACK_END_STEPS) {
                    link.touch(0L, finger, PanelLink.UP, backX, backY);
                    pointerOfFinger[finger] = -1;
                    backFinger = -1;
                }
            }, step * BACK_END_STEP_MS);
        }
    }

    /** Whether the back finger still holds its slot. */
    private boolean backHeld() {
        // If the slot no longer holds SYNTHETIC, it was freed or reused, and the back finger is
        // forgotten.
        if (backFinger >= 0 && pointerOfFinger[backFinger] != SYNTHETIC) {
            backFinger = -1;
        }
        return backFinger >= 0;
    }

    private float panelY(float y) {
        synchronized (lock) {
            return Math.max(0, Math.min(1, (y - screen.top) / screen.height()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (link == null) return false;
        int action = event.getActionMasked();
        synchronized (lock) {
            // While the animation shows, every touch is consumed and none reaches the link.
            if (splashStart != 0) {
                /* A tap during the animation once iOS is up skips to it. */
                long now = SystemClock.uptimeMillis();
                if (up(now) && splashFade == 0 && action == MotionEvent.ACTION_DOWN) {
                    splashFade = now;
                    post(this::keepMoving);
                }
                return true;
            }
        }
        /* A touch on a dark panel holds down the power key instead, to wake it. */
        if (action == MotionEvent.ACTION_DOWN && !panelOn) {
            // The key goes down once per gesture and up on that gesture's up or cancel.
            waking = true;
            link.key(PanelLink.USAGE_POWER, true);
        }
        if (waking) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                waking = false;
                link.key(PanelLink.USAGE_POWER, false);
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = event.getActionIndex();
                // A pointer that finds no free slot here never gets one later, because moves and
                // ups look up without claiming.
                int finger = fingerOf(event.getPointerId(index), true);
                if (finger >= 0) {
                    send(timeOf(event), finger, PanelLink.DOWN, event.getX(index), event.getY(index));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                int finger = fingerOf(event.getPointerId(index), false);
                if (finger >= 0) {
                    send(timeOf(event), finger, PanelLink.UP, event.getX(index), event.getY(index));
                    // The slot is freed only after the up is sent with it.
                    pointerOfFinger[finger] = -1;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                /* Batched history first, then the current position. */
                for (int pos = 0; pos <= event.getHistorySize(); pos++) {
                    // A pos equal to the history size stands for the current sample. Each slotted
                    // pointer gets one move per sample, stamped with that sample's time.
                    boolean current = pos == event.getHistorySize();
                    long time = current ? timeOf(event) : timeOf(event, pos);
                    for (int index = 0; index < event.getPointerCount(); index++) {
                        int finger = fingerOf(event.getPointerId(index), false);
                        if (finger < 0) continue;
                        if (current) {
                            send(time, finger, PanelLink.MOVE, event.getX(index), event.getY(index));
                        } else {
                            send(time, finger, PanelLink.MOVE, event.getHistoricalX(index, pos),
                                    event.getHistoricalY(index, pos));
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel lifts every tracked pointer in the event and frees its slot.
                for (int index = 0; index < event.getPointerCount(); index++) {
                    int finger = fingerOf(event.getPointerId(index), false);
                    if (finger >= 0) {
                        send(timeOf(event), finger, PanelLink.UP, event.getX(index), event.getY(index));
                        pointerOfFinger[finger] = -1;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
