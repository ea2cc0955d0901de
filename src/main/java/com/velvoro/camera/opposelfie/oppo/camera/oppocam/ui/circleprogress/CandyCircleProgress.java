/*
 * Spins an arc by letting a repeating ValueAnimator raise angle from 0 to 360 each second and
 * redrawing on every update. updateSpinning starts the animator only when the view is attached and
 * visible and stops it otherwise. It is rerun on attach and on visibility changes, while detaching
 * stops the animator directly.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Indeterminate loading spinner: an arc turning round while the view is shown.
 */
public class CandyCircleProgress extends View {

    private static final long TURN_DURATION = 1000L;
    private static final float SWEEP = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private ValueAnimator spinner;
    private float angle = 0f;

    public CandyCircleProgress(Context context) {
        this(context, null);
    }

    public CandyCircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CandyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
        paint.setColor(Color.rgb(0x77, 0xcd, 0xc9));
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    private void updateSpinning() {
        boolean shouldSpin = isAttachedToWindow() && getVisibility() == VISIBLE;
        // The null check keeps a second animator from starting when visibility changes while
        // already spinning.
        if (shouldSpin && spinner == null) {
            spinner = ValueAnimator.ofFloat(0f, 360f);
            spinner.setDuration(TURN_DURATION);
            spinner.setRepeatCount(ValueAnimator.INFINITE);
            // A linear interpolator keeps the speed even, so the wrap from 360 back to 0 shows no
            // jump.
            spinner.setInterpolator(new LinearInterpolator());
            spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    angle = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            spinner.start();
        } else if (!shouldSpin && spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateSpinning();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping here ends the repeats so the animator no longer invalidates the detached view;
        // attaching again creates a new one.
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateSpinning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc is kept inside a centred square, inset by half the stroke so the stroke is not
        // clipped; e.g. a 100 by 60 view with a 6 px stroke gives bounds from 23 to 77 across and
        // 3 to 57 down.
        float inset = paint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        // Starting 90 degrees back puts the arc's start at the top when angle is 0; the 270 degree
        // sweep leaves a quarter gap.
        canvas.drawArc(bounds, angle - 90f, SWEEP, false, paint);
    }
}
