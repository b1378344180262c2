/*
 * The host's screen for a SurfaceView, which gets no surface under Robolectric: its holder draws
 * on a Bitmap, and show() gives the view its surface at the size it was laid out to and calls the
 * holder's callbacks, as the window system does on a phone.
 */
package dev.zalnetec.panel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {

    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();
    /** What the view's surface shows; null until show(). */
    volatile Bitmap pixels;

    @Implementation
    @Override protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Gives the view a surface of its laid-out size and tells its callbacks. */
    static Screen show(SurfaceView view) {
        Screen screen = Shadow.extract(view);
        screen.pixels = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : screen.holder.getCallbacks()) {
            callback.surfaceCreated(screen.holder);
            callback.surfaceChanged(screen.holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        return screen;
    }

    private final class Holder extends FakeSurfaceHolder {
        @Override public Canvas lockCanvas() {
            Bitmap target = pixels;
            return target == null ? null : new Canvas(target);
        }

        @Override public Canvas lockHardwareCanvas() {
            return lockCanvas();
        }

        @Override public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
