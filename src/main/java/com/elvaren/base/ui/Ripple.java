/*
 * Draws a filled circle that grows from the release point across a host view, then reports the
 * click to the listener or to the view's own performClick. The host passes touch events to
 * onTouchEvent and calls draw after its own drawing. The animator updates radius and invalidates
 * the host. Only a release inside the view's bounds starts a ripple and a click.
 */
package com.elvaren.base.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch ripple shared by the Ripple* views: a circle grows from the touch point over the view,
 * and the click is reported to the OnClickRippleListener when it has finished.
 */
class Ripple {

    private static final long DURATION = 250L;

    private final View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnClickRippleListener listener;
    private ValueAnimator animator;
    private float centerX;
    private float centerY;
    private float radius;
    private long downTime;
    private boolean longPressed;
    /**
     * When true, the click waits for the ripple to end; when false, it fires on release and the
     * ripple still plays.
     */
    private boolean delayClick = true;

    Ripple(View view) {
        this.view = view;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x33000000);
        // Layouts skip their own drawing by default; clearing that flag lets the host repaint the
        // circle on each invalidate.
        view.setWillNotDraw(false);
    }

    void setColor(int color) {
        paint.setColor(color);
    }

    void setDelayClick(boolean delayClick) {
        this.delayClick = delayClick;
    }

    void setListener(OnClickRippleListener listener) {
        this.listener = listener;
        // This only ever turns clickable on; passing null leaves the current setting.
        view.setClickable(listener != null || view.isClickable());
    }

    boolean isLongPressed() {
        return longPressed;
    }

    /**
     * Returns true when the event was used by the ripple.
     */
    boolean onTouchEvent(MotionEvent event) {
        if (!view.isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                longPressed = false;
                // Claiming the down event makes the rest of the gesture arrive here.
                return true;
            case MotionEvent.ACTION_UP:
                // Measured from the down time, even when the release falls outside the view, so no
                // ripple or click follows.
                longPressed = event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout();
                if (event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight()) {
                    start(event.getX(), event.getY());
                    if (!delayClick) {
                        performClick();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return true;
        }
    }

    private void start(float x, float y) {
        centerX = x;
        centerY = y;
        // This is the distance to the farthest corner, so the circle covers the whole view: in a
        // 100x60 view, a touch at (20,10) gives hypot(80, 50), about 94.
        float maxRadius = (float) Math.hypot(Math.max(x, view.getWidth() - x), Math.max(y, view.getHeight() - y));
        if (animator != null) {
            // Cancelling sets the old animation's own canceled flag, so its end handler clears the
            // circle but gives no click; only the newest ripple clicks.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, maxRadius);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (float) animation.getAnimatedValue();
                view.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This also runs after a cancel; radius goes back to 0, so draw stops painting the
                // circle.
                radius = 0f;
                view.invalidate();
                if (!canceled && delayClick) {
                    performClick();
                }
            }
        });
        animator.start();
    }

    private void performClick() {
        if (listener != null) {
            listener.onClickRipple(view);
        } else {
            view.performClick();
        }
    }

    void draw(Canvas canvas) {
        if (radius > 0f) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
