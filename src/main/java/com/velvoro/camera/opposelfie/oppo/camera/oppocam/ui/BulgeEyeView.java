package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;

/**
 * Eye enlargement: two eye areas, magnified from their centre.
 */
public class BulgeEyeView extends AreaEditView {

    public BulgeEyeView(Context context) {
        super(context);
    }

    public BulgeEyeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BulgeEyeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected PointF[] defaultAreas() {
        // Both areas share one y and sit symmetrically around 0.5 on x.
        return new PointF[]{new PointF(0.36f, 0.42f), new PointF(0.64f, 0.42f)};
    }

    @Override
    protected float defaultRadius() {
        return 0.11f;
    }

    @Override
    protected void applyArea(Bitmap original, Bitmap target, PointF c, float r, int side, float amount) {
        PixelWarp.scale(original, target, c.x, c.y, r, -0.45f * amount, -0.45f * amount);
    }

    /** The eye areas as drawn on the magnifier. */
    public class EyeManualImg extends ManualImg {
    }

    /** Magnifies both eyes by the given strength (0..max); the screen is told when done. */
    public void processBulgeEye(double progress) {
        // The strength is cut toward zero, so 37.9 becomes 37.
        setProgress((int) progress);
    }
}
