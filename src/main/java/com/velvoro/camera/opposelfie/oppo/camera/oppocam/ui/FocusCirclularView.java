/*
 * Draws a touch-focus mark as a circle with a small inner ring at a view-pixel point.
 * setFocusState with coordinates shows it and posts hideRunnable one second later. Every state
 * change cancels that pending hide first, so a new tap restarts the one-second timer.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the touch-focus circle on the preview. State 301 shows the circle at the given point,
 * state 300 hides it; the circle also goes away by itself a second after it was shown.
 */
public class FocusCirclularView extends View {

    public static final int STATE_HIDE = 300;
    public static final int STATE_FOCUS = 301;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = STATE_HIDE;
    private int focusX;
    private int focusY;
    private final float radius;
    /**
     * Uses the single-argument setter, which hides without posting another hide.
     */
    private final Runnable hideRunnable = () -> setFocusState(STATE_HIDE);

    public FocusCirclularView(Context context) {
        this(context, null);
    }

    public FocusCirclularView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusCirclularView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        // 36 dp in pixels, e.g. 108 px at density 3.0, with an inner ring of 13.5 px.
        radius = 36 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xffffffff);
    }

    public void setFocusState(int state) {
        this.state = state;
        // A state set by hand, including a hide, cancels any pending automatic hide.
        removeCallbacks(hideRunnable);
        invalidate();
    }

    public void setFocusState(int state, int x, int y) {
        focusX = x;
        focusY = y;
        setFocusState(state);
        if (state == STATE_FOCUS) {
            postDelayed(hideRunnable, 1000);
        }
    }

    public int getFocusState() {
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state == STATE_FOCUS) {
            canvas.drawCircle(focusX, focusY, radius, paint);
            canvas.drawCircle(focusX, focusY, radius / 8f, paint);
        }
    }
}
