package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * Skin tone: the brush tans the skin under it (default), whitens it, or as an eraser brings the
 * untouched picture back.
 */
public class SkintoneView extends BrushEditView {

    private static final int TAN = 0xff8d5524;
    private static final int WHITE = 0xfffff4ec;

    private boolean whitening;
    private boolean eraser;

    public SkintoneView(Context context) {
        super(context);
    }

    public SkintoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkintoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWhiteningMode(boolean whitening) {
        this.whitening = whitening;
    }

    public void setEraserMode(boolean eraser) {
        this.eraser = eraser;
    }

    @Override
    protected int brushMode() {
        // Eraser wins over whitening. The code comes back to applyDab as mode.
        return eraser ? 2 : (whitening ? 1 : 0);
    }

    @Override
    protected void applyDab(Bitmap original, Bitmap target, float cx, float cy, float r, int mode) {
        if (mode == 2) {
            // a strong gain brings the untouched picture back all over the brush but its very rim
            PixelWarp.tint(target, target, original, cx, cy, r, 0, 4f);
        } else {
            // 0.25 gives 0.375 at the centre per dab, so going over a spot again builds the tint
            // up.
            PixelWarp.tint(target, target, null, cx, cy, r, mode == 1 ? WHITE : TAN, 0.25f);
        }
    }
}
