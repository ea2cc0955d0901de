package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Straighten and perspective tool. Each mode keeps its own value (-45..45): straighten rotates the
 * picture by that many degrees and zooms in just enough to leave no empty corners; horizontal and
 * vertical tilt the picture's plane around the vertical or horizontal axis. The same transform is
 * drawn on the preview and applied to the full-size copy by saveBitmap.
 */
public class TiltView extends BeautyEditView {

    public enum Mode {
        STRAIGHTEN,
        HORIZONTAL,
        VERTICAL
    }

    /** Largest value of each mode; at it the far edge of a tilted picture shrinks by MAX_TILT. */
    private static final int MAX_VALUE = 45;
    private static final float MAX_TILT = 0.3f;

    private int mode = Mode.STRAIGHTEN.ordinal();
    private int straightenProgress;
    private int horizontalProgress;
    private int verticalProgress;
    private final Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public TiltView(Context context) {
        super(context);
    }

    public TiltView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TiltView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(Bitmap bitmap, int[] previewSize, ProgressBar progressBar, int mode) {
        // mode is an ordinal of Mode. It is set before the source, so later setProgress calls go
        // to the right value.
        this.mode = mode;
        setSource(bitmap, previewSize, progressBar, null);
    }

    @Override
    protected void onDataReady() {
        showProgress(false);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Sets the value of the current mode and redraws the preview. */
    public void setProgress(int progress) {
        // Clamped to -45..45. Each mode keeps its own value, so switching modes leaves the others
        // as they were.
        progress = Math.max(-MAX_VALUE, Math.min(MAX_VALUE, progress));
        // Compared by ordinal; any other number sets the straighten value.
        if (mode == Mode.HORIZONTAL.ordinal()) {
            horizontalProgress = progress;
        } else if (mode == Mode.VERTICAL.ordinal()) {
            verticalProgress = progress;
        } else {
            straightenProgress = progress;
        }
        refresh();
    }

    public int getStraightenProgress() {
        return straightenProgress;
    }

    public int getHorizontalProgress() {
        return horizontalProgress;
    }

    public int getVerticalProgress() {
        return verticalProgress;
    }

    @Override
    protected void render(Bitmap original, Bitmap target) {
        // With all values 0 the target is left as it is.
        if (straightenProgress == 0 && horizontalProgress == 0 && verticalProgress == 0) {
            return;
        }
        float w = target.getWidth(), h = target.getHeight();
        Matrix m = new Matrix();
        // perspective: the far side of the tilted plane gets shorter
        float th = MAX_TILT * horizontalProgress / MAX_VALUE;
        float tv = MAX_TILT * verticalProgress / MAX_VALUE;
        float[] src = {0, 0, w, 0, w, h, 0, h};
        float[] dst = {
                w * Math.max(0, tv) / 2f, h * Math.max(0, th) / 2f,
                w - w * Math.max(0, tv) / 2f, h * Math.max(0, -th) / 2f,
                w - w * Math.max(0, -tv) / 2f, h - h * Math.max(0, -th) / 2f,
                w * Math.max(0, -tv) / 2f, h - h * Math.max(0, th) / 2f};
        m.setPolyToPoly(src, 0, dst, 0, 4);
        // straighten: rotate around the center and zoom so the rotated picture covers the frame
        double rad = Math.toRadians(Math.abs(straightenProgress));
        // Cover zoom for a rotated rectangle: 10 degrees on a 4:3 picture gives 0.985 + 0.174 *
        // 1.333 ≈ 1.216.
        float zoom = (float) (Math.cos(rad) + Math.sin(rad) * Math.max(w / h, h / w));
        // a tilted picture is zoomed as well, so its shortened edge still reaches the frame
        float t = Math.abs(th) + Math.abs(tv);
        // t is at most 0.6, so this factor stays between 1 and 2.6 / 1.4 ≈ 1.86; t = 0.3 gives 2.3
        // / 1.7 ≈ 1.35.
        zoom *= (2f + t) / (2f - t);
        // post- calls apply the rotation and zoom after the perspective, both around the center.
        m.postRotate(straightenProgress, w / 2f, h / 2f);
        m.postScale(zoom, zoom, w / 2f, h / 2f);
        Canvas canvas = new Canvas(target);
        // Black shows wherever the transformed picture does not reach.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(original, m, drawPaint);
    }
}
