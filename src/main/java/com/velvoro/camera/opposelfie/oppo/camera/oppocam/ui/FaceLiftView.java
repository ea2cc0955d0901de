/*
 * Adds a face-lift effect on top of AreaEditView's area editing, rendering the jaw effect from the
 * original bitmap and then replaying the recorded liquify strokes over it. The TOGGLE mode decides
 * the role of the slider and touches. In AUTO the slider sets the base class's jaw strength and
 * touches are not handled here. In MANUAL the slider sets brushStrength, and each finger stroke is
 * turned on release into an Op added through addOp. Stroke points are kept relative to the bitmap,
 * so an Op works at any bitmap size.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.BeautyCallbacks;

/**
 * Face lift. In AUTO mode the two sides of the jaw are pushed inwards by the slider strength and
 * the balance slider favours one side; in MANUAL (liquify) mode each finger stroke pushes the
 * skin where it starts along the stroke, and the strokes can be undone and redone.
 */
public class FaceLiftView extends AreaEditView {

    public enum TOGGLE {AUTO, MANUAL}

    private TOGGLE mode = TOGGLE.AUTO;
    private boolean notified;
    /** Push strength of the liquify strokes (0..max); strength is the jaw effect's. */
    private int brushStrength = 30;
    private PointF strokeStart;
    private PointF strokeEnd;

    public FaceLiftView(Context context) {
        super(context);
    }

    public FaceLiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceLiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(Bitmap bitmap, int[] previewSize, int max, ProgressBar progressBar, boolean notified, BeautyCallbacks callbacks) {
        this.notified = notified;
        setData(bitmap, previewSize, max, progressBar, callbacks);
    }

    @Override
    protected PointF[] defaultAreas() {
        // Relative centers of the two jaw areas: 30% and 70% across, 62% down.
        return new PointF[]{new PointF(0.3f, 0.62f), new PointF(0.7f, 0.62f)};
    }

    @Override
    protected float defaultRadius() {
        return 0.15f;
    }

    @Override
    protected void applyArea(Bitmap original, Bitmap target, PointF c, float r, int side, float amount) {
        // Pushes horizontally by 30% of the radius times amount against the sign of side, and up
        // by 5% of the radius; e.g. r = 100 px, amount 1, side 1 gives a shift of -30 px across
        // and -5 px down.
        PixelWarp.shift(original, target, c.x, c.y, r, -side * r * 0.3f * amount, -r * 0.05f * amount);
    }

    /** True while in manual (liquify) mode. */
    public boolean getStatus() {
        return mode == TOGGLE.MANUAL;
    }

    public void setImageSelectStatus(TOGGLE toggle, boolean redraw) {
        mode = toggle;
        if (redraw) refresh();
        else invalidate();
    }

    @Override
    public void setProgress(int progress) {
        // The push strength is stored for the next strokes and the base progress isn't updated, so
        // the jaw strength stays as it was.
        if (mode == TOGGLE.MANUAL) {
            // in liquify mode the slider sets the push strength of the next strokes
            brushStrength = progress;
            return;
        }
        super.setProgress(progress);
    }

    @Override
    protected void render(Bitmap original, Bitmap target) {
        // the jaw effect first, then the liquify strokes over it
        applyAreas(original, target, strength, areas);
        for (Op op : ops) {
            op.apply(original, target);
        }
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        if (mode == TOGGLE.AUTO) {
            super.drawMarks(canvas);
        } else if (strokeStart != null && strokeEnd != null) {
            // The preview circle uses 0.7 of radius, the same size the finished stroke's Op uses.
            canvas.drawCircle(toViewX(strokeStart.x), toViewY(strokeStart.y), toViewLength(radius * 0.7f), markPaint);
            canvas.drawLine(toViewX(strokeStart.x), toViewY(strokeStart.y), toViewX(strokeEnd.x), toViewY(strokeEnd.y), markPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In AUTO touches are not consumed here, and the base class's touch handling is not called
        // either.
        if (mode == TOGGLE.AUTO) return false;
        // No stroke starts while the base class reports the image moving, no bitmap is loaded, or
        // a render is running.
        if (moving || sourceBitmap == null || processingFlag) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                strokeStart = new PointF(toRelX(event.getX()), toRelY(event.getY()));
                strokeEnd = new PointF(strokeStart.x, strokeStart.y);
                if (callbacks != null) callbacks.onStartDrag();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (strokeEnd == null) return false;
                strokeEnd.set(toRelX(event.getX()), toRelY(event.getY()));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (strokeStart != null && strokeEnd != null) {
                    final float sx = strokeStart.x, sy = strokeStart.y;
                    final float ex = strokeEnd.x, ey = strokeEnd.y;
                    final float r = radius * 0.7f;
                    // Strength maps to a factor from 0.3 to 1.0 of the stroke length; e.g.
                    // brushStrength 30 with max 100 gives k = 0.51, so a stroke of 0.1 of a 1000
                    // px width pushes by 51 px.
                    final float k = 0.3f + 0.7f * Math.max(0, brushStrength) / (float) max;
                    addOp((original, target) -> {
                        int w = target.getWidth(), h = target.getHeight();
                        // The warp reads from a snapshot of the current result, because reading
                        // from the bitmap being written would sample pixels already moved by this
                        // stroke.
                        Bitmap from = target.copy(Bitmap.Config.ARGB_8888, false);
                        PixelWarp.shift(from, target, sx * w, sy * h, r * w, (ex - sx) * w * k, (ey - sy) * h * k);
                        from.recycle();
                    });
                }
                strokeStart = null;
                strokeEnd = null;
                if (callbacks != null) callbacks.onStartDrag();
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                strokeStart = null;
                strokeEnd = null;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
