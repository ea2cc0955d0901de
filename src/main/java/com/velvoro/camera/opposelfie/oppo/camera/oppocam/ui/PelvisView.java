/*
 * Gives the area editor its hip settings: two default areas at the same height, mirrored about the
 * middle, and a sideways push through PixelWarp.shift.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;

/**
 * Hips: the two hips are pushed outwards.
 */
public class PelvisView extends AreaEditView {

    public PelvisView(Context context) {
        super(context);
    }

    public PelvisView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PelvisView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected PointF[] defaultAreas() {
        return new PointF[]{new PointF(0.3f, 0.66f), new PointF(0.7f, 0.66f)};
    }

    @Override
    protected float defaultRadius() {
        return 0.16f;
    }

    @Override
    protected void applyArea(Bitmap original, Bitmap target, PointF c, float r, int side, float amount) {
        // The push is 0.4 of the radius times amount, full at the centre and none at the rim; for
        // r 100 and amount 1 the centre moves 40 px, in a direction set by the sign of side.
        PixelWarp.shift(original, target, c.x, c.y, r, side * r * 0.4f * amount, 0);
    }

    /** The hip areas as drawn on the magnifier. */
    public class ManualImg extends AreaEditView.ManualImg {
    }
}
