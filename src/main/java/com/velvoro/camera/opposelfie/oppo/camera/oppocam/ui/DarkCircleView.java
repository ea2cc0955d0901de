package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * Dark-circle removal: the brush softens the skin under it and lifts it a little towards white.
 */
public class DarkCircleView extends BrushEditView {

    public DarkCircleView(Context context) {
        super(context);
    }

    public DarkCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DarkCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void applyDab(Bitmap original, Bitmap target, float cx, float cy, float r, int mode) {
        // Source and destination are both target, so dabs over the same spot stack on each other.
        PixelWarp.smooth(target, target, cx, cy, r, 0.6f, 0.12f);
    }
}
