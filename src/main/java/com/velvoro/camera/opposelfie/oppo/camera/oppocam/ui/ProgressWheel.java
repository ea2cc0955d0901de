/*
 * Draws a round progress indicator: a faint full ring with a coloured arc on top whose sweep in
 * degrees is the stored progress, starting at the top. setProgress and setBarColor change state
 * and ask for a redraw; onDraw fits the largest centred square inside the padding and draws both
 * arcs in it.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to 360 (degrees).
 */
public class ProgressWheel extends View {

    private static final int MAX_PROGRESS = 360;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both strokes are 4 dp, turned into pixels by the screen density.
        float width = 4f * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(0x44FFFFFF);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.rgb(0x77, 0xcd, 0xc9));
    }

    /**
     * @param progress degrees of the ring to fill, 0 to 360
     */
    public void setProgress(int progress) {
        // Values out of range are clamped, so 400 becomes 360 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = barPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square along the longer side: a 200 by 100 content area gives a 100 px
        // square that starts 50 px in.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        // A stroke is centred on its path, so insetting by half its width keeps the ring inside
        // the square.
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // Angle -90 is the top, and a positive sweep runs clockwise.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
