package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.BeautyCallbacks;

/**
 * A tool view that works on one or more round areas of the picture (eyes, nose, mouth, waist,
 * hips, bust, jaw). The areas start at the usual place of that body part in a portrait and are
 * dragged together with a finger; the strength comes from the screen's slider and the balance
 * slider shifts it between the left and the right area.
 */
public abstract class AreaEditView extends BeautyEditView {

    /** Area centres, relative to the picture (0..1). */
    protected PointF[] areas;
    /** Area radius, relative to the picture width. */
    protected float radius;
    /**
     * The slider value is 0..max, and 0 means no effect at all.
     */
    protected int strength;
    /**
     * Expected in -100..100; applyAreas clamps it to -1..1.
     */
    protected int balance;
    /**
     * While true, drawMarks shows the circles even though an effect is on.
     */
    private boolean dragging;
    private float lastX;
    private float lastY;

    /** Draws the area marks on the magnifier of MinimapView. */
    public class ManualImg {
        public void drawOnMinimap(Canvas canvas, Paint paint) {
            if (areas == null) return;
            for (PointF p : areas) {
                canvas.drawCircle(toViewX(p.x), toViewY(p.y), toViewLength(radius), paint);
            }
        }
    }

    public AreaEditView(Context context) {
        super(context);
    }

    public AreaEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AreaEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The start areas of this tool. */
    protected abstract PointF[] defaultAreas();

    protected abstract float defaultRadius();

    /**
     * Applies the effect of one area to target; side is -1 for a left, 1 for a right and 0 for a
     * middle area, amount is 0..1 after the balance.
     */
    protected abstract void applyArea(Bitmap original, Bitmap target, PointF centre, float radiusPx, int side, float amount);

    public void setData(Bitmap bitmap, int[] previewSize, ProgressBar progressBar, BeautyCallbacks callbacks) {
        // Each call starts again from the defaults. defaultAreas must return new PointF objects,
        // since dragging moves them in place.
        areas = defaultAreas();
        radius = defaultRadius();
        strength = 0;
        balance = 0;
        setSource(bitmap, previewSize, progressBar, callbacks);
    }

    public void setData(Bitmap bitmap, int[] previewSize, int max, ProgressBar progressBar, BeautyCallbacks callbacks) {
        // A max of 0 or less falls back to 100, so the division in applyAreas never divides by
        // zero.
        this.max = max > 0 ? max : 100;
        setData(bitmap, previewSize, progressBar, callbacks);
    }

    public void setData(Bitmap bitmap, int[] previewSize, int max, BeautyCallbacks callbacks) {
        setData(bitmap, previewSize, max, null, callbacks);
    }

    @Override
    protected void onDataReady() {
        if (callbacks != null && areas != null && areas.length > 0) {
            // This reports the first area's centre in view pixels.
            callbacks.onValueChanged((int) toViewX(areas[0].x), (int) toViewY(areas[0].y));
        }
    }

    @Override
    protected void render(Bitmap original, Bitmap target) {
        // The recorded ops run first, then the areas. The area effect is not an op, so undo leaves
        // it in place; only a strength of 0 drops it.
        super.render(original, target);
        applyAreas(original, target, strength, areas);
    }

    protected void applyAreas(Bitmap original, Bitmap target, int value, PointF[] at) {
        // At strength 0, no copies are made.
        if (at == null || value == 0) return;
        // the effect of each area reads what the areas before it left
        Bitmap work = target.copy(Bitmap.Config.ARGB_8888, false);
        // For example, balance 40 gives b 0.4: the left weight becomes 0.6, while the right and
        // middle stay at 1. Balance -40 lowers only the right weight, to 0.6.
        float b = Math.max(-1f, Math.min(1f, balance / 100f));
        for (PointF p : at) {
            // An area left of 0.45 is a left area, one right of 0.55 is a right area, and one in
            // between is a middle area.
            int side = p.x < 0.45f ? -1 : (p.x > 0.55f ? 1 : 0);
            float weight = side < 0 ? 1f - Math.max(0f, b) : (side > 0 ? 1f + Math.min(0f, b) : 1f);
            // For example, value 50, max 100 and weight 0.6 give an amount of 0.3.
            float amount = value / (float) max * weight;
            PointF c = new PointF(p.x * target.getWidth(), p.y * target.getHeight());
            // The radius is relative to the width: 0.1 on a 1080-px-wide picture is 108 px.
            applyArea(work, target, c, radius * target.getWidth(), side, amount);
            // After each area, the old snapshot is freed and a new one taken, so the next area
            // reads this result. The last snapshot is freed after the loop.
            work.recycle();
            work = target.copy(Bitmap.Config.ARGB_8888, false);
        }
        work.recycle();
    }

    /** Sets the strength and redraws; the screen is told when the job is done. */
    public void setProgress(int progress) {
        // The value is not clamped here; it is used as given.
        strength = progress;
        process();
    }

    public void setBalance(int balance) {
        // There is no redraw here; the new balance takes effect on the next setProgress.
        this.balance = balance;
    }

    protected void process() {
        // The rebuild runs on the calling thread, so the progress bar is hidden only when it is
        // done.
        refresh();
        showProgress(false);
        if (callbacks != null && areas != null && areas.length > 0) {
            // The width and height reported are the circle's diameter in view pixels.
            callbacks.onRectChanged((int) toViewX(areas[0].x), (int) toViewY(areas[0].y),
                    (int) toViewLength(radius * 2), (int) toViewLength(radius * 2));
        }
    }

    /** Puts the areas back to their start and drops the effect. */
    @Override
    public void reset() {
        // The radius is kept; only setData sets it back.
        areas = defaultAreas();
        strength = 0;
        balance = 0;
        super.reset();
    }

    /**
     * Unlike reset(), this skips the base reset and redraws only when asked.
     */
    public void reset(boolean redraw) {
        areas = defaultAreas();
        strength = 0;
        balance = 0;
        ops.clear();
        redoOps.clear();
        if (redraw) refresh();
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        // Once an effect is on, the circles hide, except while dragging.
        if (areas == null || (strength != 0 && !dragging)) return;
        for (PointF p : areas) {
            canvas.drawCircle(toViewX(p.x), toViewY(p.y), toViewLength(radius), markPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves these touches to the parent, for example in move mode.
        if (moving || sourceBitmap == null || areas == null || processingFlag) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                lastX = event.getX();
                lastY = event.getY();
                if (callbacks != null) callbacks.onStartDrag();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                float dx = toRelX(event.getX()) - toRelX(lastX);
                float dy = toRelY(event.getY()) - toRelY(lastY);
                for (PointF p : areas) {
                    // Each centre is clamped on its own. When one reaches an edge, the others keep
                    // moving and the spacing between them changes.
                    p.x = Math.max(0f, Math.min(1f, p.x + dx));
                    p.y = Math.max(0f, Math.min(1f, p.y + dy));
                }
                lastX = event.getX();
                lastY = event.getY();
                areaMoved = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                // The hook runs before the screen hears onStopDrag.
                onAreaDropped();
                if (callbacks != null) callbacks.onStopDrag();
                invalidate();
                return true;
            default:
                // Other actions, such as a second finger, are consumed without effect.
                return true;
        }
    }

    /** The areas were dragged to a new place. */
    protected void onAreaDropped() {
    }
}
