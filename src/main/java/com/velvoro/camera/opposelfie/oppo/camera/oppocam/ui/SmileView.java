/*
 * Gives the area editor its smile settings: two default mouth-corner areas at the same height,
 * mirrored about the middle, a small radius, and a push through PixelWarp.shift.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;

/**
 * Smile: the two mouth corners are lifted and drawn a little outwards.
 */
public class SmileView extends AreaEditView {

    public SmileView(Context context) {
        super(context);
    }

    public SmileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected PointF[] defaultAreas() {
        return new PointF[]{new PointF(0.42f, 0.7f), new PointF(0.58f, 0.7f)};
    }

    @Override
    protected float defaultRadius() {
        return 0.07f;
    }

    @Override
    protected void applyArea(Bitmap original, Bitmap target, PointF c, float r, int side, float amount) {
        // A negative my makes shift read from below, so the corners rise; for r 40 and amount 1
        // the centre moves 14 px up and 6 px sideways, the side direction following the sign of
        // side.
        PixelWarp.shift(original, target, c.x, c.y, r, side * r * 0.15f * amount, -r * 0.35f * amount);
    }

    /** The mouth areas as drawn on the magnifier. */
    public class ManualImg extends AreaEditView.ManualImg {
    }
}
