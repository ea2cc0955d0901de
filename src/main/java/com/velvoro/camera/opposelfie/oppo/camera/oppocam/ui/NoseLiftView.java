/*
 * Gives the area editor its nose settings: one default area and radius, and a warp through
 * PixelWarp.scale whose positive factors shrink the picture inside the circle, five times more
 * across than down.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;

/**
 * Nose slimming: one nose area, narrowed towards its middle line.
 */
public class NoseLiftView extends AreaEditView {

    public NoseLiftView(Context context) {
        super(context);
    }

    public NoseLiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoseLiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected PointF[] defaultAreas() {
        return new PointF[]{new PointF(0.5f, 0.55f)};
    }

    @Override
    protected float defaultRadius() {
        return 0.1f;
    }

    @Override
    protected void applyArea(Bitmap original, Bitmap target, PointF c, float r, int side, float amount) {
        // At amount 1, a pixel near the centre reads from about 1.5 dx and 1.1 dy away, which
        // narrows the nose; side is unused because there is only one area.
        PixelWarp.scale(original, target, c.x, c.y, r, 0.5f * amount, 0.1f * amount);
    }

    /** The nose area as drawn on the magnifier. */
    public class NoseManualImg extends ManualImg {
    }
}
