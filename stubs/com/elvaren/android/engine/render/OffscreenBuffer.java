// Stand-in for the GL camera engine's offscreen render target (com.elvaren.android.engine, a
// GPUImage PixelBuffer-style EGL pbuffer). The plain stand-in renders into a Bitmap.
package com.elvaren.android.engine.render;

import android.graphics.Bitmap;

import com.elvaren.android.engine.view.FilterRenderer;

public class OffscreenBuffer {

    private final int width;
    private final int height;
    private FilterRenderer renderer;

    public OffscreenBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(FilterRenderer renderer) {
        this.renderer = renderer;
    }

    public boolean isAvailable() {
        return width > 0 && height > 0 && renderer != null;
    }

    /** Renders into a new width x height bitmap. */
    public Bitmap getBitmap() {
        return getBitmap(null);
    }

    /**
     * Renders into reuse when it is a mutable bitmap of the buffer size, else into a new bitmap.
     * The image is read before the target is drawn, so reuse may be the renderer's own image
     * only when a copy is made first.
     */
    public Bitmap getBitmap(Bitmap reuse) {
        if (!isAvailable()) {
            return null;
        }
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (!renderer.drawInto(target)) {
            target.recycle();
            return null;
        }
        if (reuse != null && !reuse.isRecycled() && reuse.isMutable()
                && reuse.getWidth() == width && reuse.getHeight() == height) {
            reuse.eraseColor(0);
            new android.graphics.Canvas(reuse).drawBitmap(target, 0, 0, null);
            target.recycle();
            return reuse;
        }
        return target;
    }

    public void destroy() {
        renderer = null;
    }
}
