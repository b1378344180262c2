/*
 * The glue to the panel's native display layer, which draws the guest's frames straight onto the
 * panel's surface when its JNI library is in the app. Every call passes to the native side only
 * when the library loaded; without it each one does nothing, frames() gives 0, and PanelLink keeps
 * receiving the frames as bitmaps for PanelView to draw.
 */
package dev.zalnetec.panel;

import android.util.Log;
import android.view.Surface;

final class DisplayLink {

    private static final String TAG = "zalneTec";

    /** Whether the native display layer is in this build and loaded. */
    static final boolean LOADED = load();

    private DisplayLink() {}

    private static boolean load() {
        try {
            System.loadLibrary("displaylink");
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.i(TAG, "no native display layer: frames come as bitmaps");
            return false;
        }
    }

    /** Hands the layer the surface it draws on; null when the surface is gone. */
    static void surface(Surface surface) {
        if (LOADED) nativeSurface(surface);
    }

    /** Places the guest's picture on the surface, and shows it only while the panel is on. */
    static void panel(int left, int top, int width, int height, boolean on) {
        if (LOADED) nativePanel(left, top, width, height, on);
    }

    /** How much of the guest's picture shows, from 0 to 1. */
    static void alpha(float alpha) {
        if (LOADED) nativeAlpha(alpha);
    }

    /** The refresh rate the guest draws at. */
    static void frameRate(int hz) {
        if (LOADED) nativeFrameRate(hz);
    }

    /** The number of frames the layer has shown. */
    static long frames() {
        return LOADED ? nativeFrames() : 0;
    }

    private static native void nativeSurface(Surface surface);
    private static native void nativePanel(int left, int top, int width, int height, boolean on);
    private static native void nativeAlpha(float alpha);
    private static native void nativeFrameRate(int hz);
    private static native long nativeFrames();
}
