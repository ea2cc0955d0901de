/*
 * Draws a round shutter as a white ring, a red shape chosen by the mode and a white label over it.
 * setMode swaps the mode at once and runs a 200 ms animator that raises modeFraction from 0 to 1.
 * onDraw uses that value as the red shape's opacity, so only the red shape fades in. Touches set a
 * shrink factor read by onDraw and then go on to View.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The video shutter. NORMAL shows the red record dot (start recording), PAUSE shows the pause bars
 * (recording is running and can be paused) and RESUME shows the record dot on a ring (recording is
 * paused and can go on). A mode change is a short cross-fade, during which isAnimating() is true;
 * with touch animation on, the button shrinks a little while pressed.
 */
public class VideoShutterView extends View {

    public enum ModeVideoShutter {
        NORMAL, PAUSE, RESUME
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private ModeVideoShutter mode = ModeVideoShutter.NORMAL;
    private ValueAnimator modeAnimator;
    /**
     * Starts at 1 so the first mode is drawn fully opaque without an animation.
     */
    private float modeFraction = 1f;
    private boolean touchAnimation;
    private float pressScale = 1f;

    public VideoShutterView(Context context) {
        this(context, null);
    }

    public VideoShutterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoShutterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(0xffffffff);
        fillPaint.setColor(0xffe53935);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);
    }

    public ModeVideoShutter getMode() {
        return mode;
    }

    public void setMode(ModeVideoShutter mode) {
        // A null or unchanged mode keeps the current drawing and starts no fade.
        if (mode == null || this.mode == mode) {
            return;
        }
        this.mode = mode;
        // A fade already running is cancelled, and the new one restarts from transparent.
        if (modeAnimator != null) {
            modeAnimator.cancel();
        }
        modeAnimator = ValueAnimator.ofFloat(0f, 1f);
        modeAnimator.setDuration(200);
        modeAnimator.addUpdateListener(animation -> {
            modeFraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        modeAnimator.start();
    }

    public boolean isAnimating() {
        return modeAnimator != null && modeAnimator.isRunning();
    }

    public void setTouchAnimation(boolean touchAnimation) {
        this.touchAnimation = touchAnimation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The press scale only changes with touch animation on and the view enabled; the event
        // goes on to View either way, so clicks still work.
        if (touchAnimation && isEnabled()) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pressScale = 0.9f;
                invalidate();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                pressScale = 1f;
                invalidate();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke is subtracted so the ring stays inside the view: a 100 by 80 px view with a 4
        // dp stroke at density 2 gives r = 40 - 8 = 32.
        float r = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
        if (r <= 0) {
            return;
        }
        canvas.save();
        // Scaling about the centre shrinks the whole button in place, e.g. to 90% while pressed;
        // restore undoes it.
        canvas.scale(pressScale, pressScale, cx, cy);
        canvas.drawCircle(cx, cy, r, ringPaint);
        // Opacity follows the fade, e.g. 127 when modeFraction is 0.5; the ring and label keep
        // full opacity.
        fillPaint.setAlpha((int) (255 * modeFraction));
        String label;
        switch (mode) {
            case PAUSE:
                float barW = r * 0.22f;
                float barH = r * 0.8f;
                // Each bar is 0.22 r wide and 0.8 r tall, with a gap of 1.2 bar widths between
                // them; at r = 32 that is about 7 px wide and 25.6 px tall.
                rect.set(cx - barW * 1.6f, cy - barH / 2f, cx - barW * 0.6f, cy + barH / 2f);
                canvas.drawRect(rect, fillPaint);
                rect.set(cx + barW * 0.6f, cy - barH / 2f, cx + barW * 1.6f, cy + barH / 2f);
                canvas.drawRect(rect, fillPaint);
                label = "PAUSE";
                break;
            case RESUME:
                canvas.drawCircle(cx, cy, r * 0.5f, fillPaint);
                label = "RESUME";
                break;
            case NORMAL:
            default:
                canvas.drawCircle(cx, cy, r * 0.75f, fillPaint);
                label = "REC";
                break;
        }
        // Lowering the baseline by a third of the text size roughly centres the label vertically
        // over the shape.
        canvas.drawText(label, cx, cy + textPaint.getTextSize() / 3f, textPaint);
        canvas.restore();
    }
}
