/*
 * Draws the boot animation on a design 232 units wide whose origin lies 38 units below the
 * design's centre: it spans 150 units above the origin and 74 below, where the status text
 * starts. A ring of dots appears one by one and turns, a disc grows in its middle and a bar fills
 * beneath; everything comes to rest at 4.3 s, which the caller holds for the final picture.
 */
package dev.zalnetec.panel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

final class BootAnimation {

    /** When the animation has reached its final picture. */
    private static final float END = 4.3f;
    private static final int DOTS = 12;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();

    /**
     * Draws the picture at t seconds, centred on cx, with its origin at oy and scale pixels a
     * design unit.
     */
    void draw(Canvas c, float cx, float oy, float scale, float t) {
        float done = Math.max(0, Math.min(1, t / END));
        // Eases out, so the motion slows to a stop at the end.
        float eased = 1 - (1 - done) * (1 - done);
        float cy = oy - 38 * scale;

        // The ring: a dot appears every 0.2 s, and the ring turns a full round by the end.
        double turn = 2 * Math.PI * eased;
        for (int i = 0; i < DOTS; i++) {
            float shown = Math.max(0, Math.min(1, (t - i * 0.2f) / 0.4f));
            if (shown == 0) continue;
            double angle = turn + i * 2 * Math.PI / DOTS - Math.PI / 2;
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha((int) (shown * 255));
            c.drawCircle(cx + (float) Math.cos(angle) * 70 * scale,
                    cy + (float) Math.sin(angle) * 70 * scale, 8 * scale * shown, paint);
        }

        // The disc in the middle grows over the first three seconds.
        paint.setColor(0xFF3D7BD9);
        c.drawCircle(cx, cy, 40 * scale * Math.min(1, t / 3), paint);

        // The bar beneath fills over the whole animation.
        paint.setColor(0xFF444444);
        bar.set(cx - 100 * scale, oy + 60 * scale, cx + 100 * scale, oy + 66 * scale);
        c.drawRoundRect(bar, 3 * scale, 3 * scale, paint);
        paint.setColor(0xFFFFFFFF);
        bar.right = bar.left + 200 * scale * eased;
        c.drawRoundRect(bar, 3 * scale, 3 * scale, paint);
    }
}
