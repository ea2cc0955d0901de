package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.BeautyCallbacks;

import java.util.ArrayList;

/**
 * A tool view painted with a round brush (blemishes, dark circles, skin tone). Each finger
 * stroke is one step for undo and redo; the brush size comes from the screen's slider and is
 * shown as a circle in the middle of the view while the slider is held.
 */
public abstract class BrushEditView extends BeautyEditView {

    /** Brush radius in view pixels. */
    protected int brushSize = 40;
    /**
     * When set, the brush circle is drawn in the middle of the view as well as under the finger.
     */
    protected boolean showCircle;
    private Stroke stroke;
    /**
     * -1 means no finger position; drawMarks draws the finger circle only for touchX >= 0.
     */
    private float touchX = -1;
    private float touchY = -1;

    /** One stroke: its dabs relative to the picture, with the radius relative to its width. */
    private class Stroke implements Op {
        /**
         * Dab points are fractions of the picture (0..1), so the stroke can be replayed on a
         * bitmap of any size.
         */
        final ArrayList<PointF> dabs = new ArrayList<>();
        final float radius;
        final int mode;

        Stroke(float radius, int mode) {
            this.radius = radius;
            this.mode = mode;
        }

        @Override
        public void apply(Bitmap original, Bitmap target) {
            // Example: a dab at (0.5, 0.25) with radius 0.02 on a 1000x800 target paints at (500,
            // 200) with radius 20. The radius scales by width only.
            for (PointF p : dabs) {
                applyDab(original, target, p.x * target.getWidth(), p.y * target.getHeight(), radius * target.getWidth(), mode);
            }
        }
    }

    public BrushEditView(Context context) {
        super(context);
    }

    public BrushEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrushEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Paints one dab of the brush at (cx, cy) with radius r, all in target pixels; mode is the
     * brush mode the stroke was painted in.
     */
    protected abstract void applyDab(Bitmap original, Bitmap target, float cx, float cy, float r, int mode);

    /** The brush mode new strokes are painted in. */
    protected int brushMode() {
        // New strokes use mode 0 unless a subclass overrides this.
        return 0;
    }

    public void setData(Bitmap bitmap, int[] previewSize, ProgressBar progressBar, BeautyCallbacks callbacks) {
        setSource(bitmap, previewSize, progressBar, callbacks);
    }

    @Override
    protected void onDataReady() {
        showProgress(false);
        if (callbacks != null) {
            callbacks.onValueChanged(0, brushSize);
            callbacks.onStopDrag();
        }
    }

    /** Sets the brush radius (view pixels). */
    public void setProgress(int size) {
        // Clamped to at least 1, so a stroke never gets a zero radius.
        brushSize = Math.max(1, size);
        invalidate();
    }

    public void showCircle(boolean show) {
        showCircle = show;
        invalidate();
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        if (showCircle) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, brushSize, markPaint);
        }
        if (stroke != null && touchX >= 0) {
            canvas.drawCircle(touchX, touchY, brushSize, markPaint);
        }
    }

    protected void onStrokeStart() {
    }

    protected void onStrokeEnd() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means the view gets no more events of that gesture, so no
        // stroke starts while the picture moves or before both bitmaps exist.
        if (moving || sourceBitmap == null || editBitmap == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The radius becomes a fraction of the picture width: brushSize 40, drawScale 0.5
                // and a 2000 px wide source give 40 / 1000 = 0.04.
                stroke = new Stroke(brushSize / (drawScale * sourceBitmap.getWidth()), brushMode());
                // The stroke is added on touch-down, so it is one undo step even if all its dabs
                // fall outside the picture. A new stroke clears the redo steps.
                ops.add(stroke);
                redoOps.clear();
                onStrokeStart();
                if (callbacks != null) callbacks.onStartDrag();
                dab(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (stroke == null) return false;
                // dabs a third of the brush apart keep the stroke even
                float step = Math.max(2f, brushSize / 3f);
                // Example: brushSize 40 needs about 13.3 px of movement before the next dab. Small
                // brushes still need at least 2 px.
                if (Math.hypot(event.getX() - touchX, event.getY() - touchY) >= step) {
                    dab(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel with no stroke is not consumed.
                if (stroke == null) return false;
                stroke = null;
                touchX = touchY = -1;
                onStrokeEnd();
                if (callbacks != null) callbacks.onStartDrag();
                invalidate();
                return true;
            // Other actions, such as extra fingers, are consumed but do nothing.
            default:
                return true;
        }
    }

    /**
     * The finger position is stored before the bounds check, so the circle follows the finger even
     * off the picture.
     */
    private void dab(float x, float y) {
        touchX = x;
        touchY = y;
        PointF p = new PointF(toRelX(x), toRelY(y));
        // Points outside the picture are dropped, not clamped to its edge.
        if (p.x < 0 || p.y < 0 || p.x > 1 || p.y > 1) return;
        stroke.dabs.add(p);
        // Painted live with the same maths Stroke.apply uses on replay, so undo and redo give the
        // same result.
        applyDab(sourceBitmap, editBitmap, p.x * editBitmap.getWidth(), p.y * editBitmap.getHeight(),
                stroke.radius * editBitmap.getWidth(), stroke.mode);
        invalidate();
    }
}
