package com.elvaren.base.ui.drawable;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable placed over a picture being edited (a date stamp or watermark): it keeps its own
 * alpha and colour filter, which resetState() clears before the drawable is shown again.
 */
public abstract class EditableDrawable extends Drawable {

    /**
     * Subclasses read these when drawing; 255 is fully opaque.
     */
    protected int alpha = 255;
    protected ColorFilter colorFilter;

    /** Puts alpha and colour filter back to their defaults. */
    public void resetState() {
        alpha = 255;
        colorFilter = null;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent whatever the alpha, so the picture underneath is always drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
