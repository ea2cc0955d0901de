package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.BeautyCallbacks;

/**
 * Mosaic brush: every cell of a fixed grid whose center lies under the brush is filled with the
 * mean colour of that cell in the original picture, so painting twice over a spot gives the same
 * result. Each stroke is one undo step.
 */
public class MosaicImageView extends BrushEditView {

    /** Told when a stroke starts (true) and ends (false), so the editor can hide its controls. */
    public interface OnHideListener {
        void onHide(boolean hide);
    }

    /** Number of mosaic cells across the picture's width. */
    private static final int CELLS_ACROSS = 40;

    private OnHideListener hideListener;

    public MosaicImageView(Context context) {
        super(context);
    }

    public MosaicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MosaicImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener is stored before the shared setup runs.
     */
    public void setData(Bitmap bitmap, int[] previewSize, ProgressBar progressBar, BeautyCallbacks callbacks, OnHideListener listener) {
        hideListener = listener;
        setData(bitmap, previewSize, progressBar, callbacks);
    }

    public void setBubbleSize(int size) {
        setProgress(size);
    }

    @Override
    protected void applyDab(Bitmap original, Bitmap target, float cx, float cy, float r, int mode) {
        // The cell size follows the target, so the preview and the full-size result look alike.
        int cell = Math.max(2, target.getWidth() / CELLS_ACROSS);
        int w = target.getWidth();
        int h = target.getHeight();
        // Rounds down to a grid line, so every dab hits the same cells. With cx = 100, r = 30 and
        // cell = 25 the scan starts at 50.
        int firstX = Math.max(0, (int) ((cx - r) / cell)) * cell;
        int firstY = Math.max(0, (int) ((cy - r) / cell)) * cell;
        for (int y = firstY; y < h && y <= cy + r; y += cell) {
            for (int x = firstX; x < w && x <= cx + r; x += cell) {
                float mx = x + cell / 2f;
                float my = y + cell / 2f;
                // A cell is filled only if its centre lies inside the brush circle.
                if ((mx - cx) * (mx - cx) + (my - cy) * (my - cy) > r * r) {
                    continue;
                }
                // Cells on the right and bottom edges are cut to the bitmap, so they may be
                // narrower than cell.
                fillCell(original, target, x, y, Math.min(cell, w - x), Math.min(cell, h - y));
            }
        }
    }

    private void fillCell(Bitmap original, Bitmap target, int x, int y, int cw, int ch) {
        // original and target have the same size (the preview copy or the full-size copy)
        int[] pixels = new int[cw * ch];
        original.getPixels(pixels, 0, cw, x, y, cw, ch);
        long a = 0, red = 0, green = 0, blue = 0;
        for (int p : pixels) {
            a += Color.alpha(p);
            red += Color.red(p);
            green += Color.green(p);
            blue += Color.blue(p);
        }
        int n = pixels.length;
        int mean = Color.argb((int) (a / n), (int) (red / n), (int) (green / n), (int) (blue / n));
        java.util.Arrays.fill(pixels, mean);
        target.setPixels(pixels, 0, cw, x, y, cw, ch);
    }

    @Override
    protected void onStrokeStart() {
        if (hideListener != null) hideListener.onHide(true);
    }

    @Override
    protected void onStrokeEnd() {
        if (hideListener != null) hideListener.onHide(false);
    }

    @Override
    public void destory() {
        hideListener = null;
        // The listener is cleared first, so it gets no more calls.
        super.destory();
    }
}
