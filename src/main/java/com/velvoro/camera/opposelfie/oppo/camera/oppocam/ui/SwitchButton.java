/*
 * Draws an on/off switch from one slider position between 0 and 1, which every drawing step reads,
 * so toggling only has to move that number. setChecked slides it with a ValueAnimator when the
 * view is attached and laid out and otherwise jumps; setCheckedNotAnimation always jumps.
 * onMeasure sizes the view from the frame image or a 48 by 28 dp default. onDraw takes the image
 * path when a frame image is set and the plain-shape path otherwise.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a slider that moves from the left (off) to the right (on) over a track; a tap
 * toggles it. By default it is drawn with plain shapes; setDrawableResIds gives it images: a
 * frame, a state image (as wide as two frames, its off half showing at the left position), a
 * mask the state image is limited to, and the slider.
 */
public class SwitchButton extends CompoundButton {

    private static final long ANIMATION_DURATION = 200L;
    private static final int COLOR_ON = Color.rgb(0x77, 0xcd, 0xc9);
    private static final int COLOR_OFF = Color.rgb(0xbd, 0xbd, 0xbd);

    private Drawable frameDrawable;
    private Drawable stateDrawable;
    private Drawable maskDrawable;
    private Drawable sliderDrawable;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /** Slider position, 0 at the off side and 1 at the on side. */
    private float position;
    /**
     * Running slide, or null; kept so a new slide or a jump can cancel it before it writes
     * position again.
     */
    private ValueAnimator animator;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setButtonDrawable(null);
        setClickable(true);
        // The super constructor may already have applied a checked state from XML attributes, so
        // the slider starts at the matching end instead of at 0.
        position = isChecked() ? 1f : 0f;
    }

    /**
     * Draws the switch with these images instead of plain shapes.
     */
    public void setDrawableResIds(int frameRes, int stateRes, int maskRes, int sliderRes) {
        // A resource id of 0 leaves that image null; with a null frame onDraw falls back to plain
        // shapes and ignores the other three images.
        frameDrawable = load(frameRes);
        stateDrawable = load(stateRes);
        maskDrawable = load(maskRes);
        if (maskDrawable instanceof BitmapDrawable) {
            // The mask keeps only the state image pixels it covers.
            ((BitmapDrawable) maskDrawable).getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }
        sliderDrawable = load(sliderRes);
        requestLayout();
        invalidate();
    }

    private Drawable load(int res) {
        return res != 0 ? ContextCompat.getDrawable(getContext(), res) : null;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // The change is measured before super updates the state. A slide needs a real change, a
        // window and a laid-out width; otherwise the slider jumps, which also cancels any running
        // slide.
        if (changed && isAttachedToWindow() && getWidth() > 0) {
            animateTo(checked ? 1f : 0f);
        } else {
            setPosition(checked ? 1f : 0f);
        }
    }

    /**
     * Sets the state with the slider jumping straight to its place.
     */
    public void setCheckedNotAnimation(boolean checked) {
        super.setChecked(checked);
        setPosition(checked ? 1f : 0f);
    }

    private void setPosition(float position) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        this.position = position;
        invalidate();
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current position, so reversing mid-slide, say at 0.4, goes back from 0.4
        // rather than from an end, still taking the full duration.
        animator = ValueAnimator.ofFloat(position, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a frame the default is 48 by 28 dp, e.g. 96 by 56 px at density 2, plus padding;
        // resolveSize then lets an exact or smaller limit from the parent win.
        float density = getResources().getDisplayMetrics().density;
        int w = frameDrawable != null ? frameDrawable.getIntrinsicWidth() : Math.round(48 * density);
        int h = frameDrawable != null ? frameDrawable.getIntrinsicHeight() : Math.round(28 * density);
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        if (frameDrawable != null) {
            drawImages(canvas, left, top, right, bottom);
        } else {
            drawShapes(canvas, left, top, width, height);
        }
    }

    private void drawImages(Canvas canvas, int left, int top, int right, int bottom) {
        int width = right - left;
        if (stateDrawable != null) {
            // The state image and mask go into their own layer, so DST_IN trims only the state
            // image, not what lies under the switch, before the layer is merged back.
            int saved = canvas.saveLayer(left, top, right, bottom, null);
            canvas.clipRect(left, top, right, bottom);
            // The state image slides with the slider: its off half shows at 0, its on half at 1.
            int stateWidth = Math.max(stateDrawable.getIntrinsicWidth(), width);
            // Example: a 200 px wide state image in a 100 px frame gives offset 100 at position 0,
            // showing the image's right half, and offset 0 at position 1, showing its left half;
            // an image narrower than the frame is stretched to it and never moves.
            int offset = Math.round((1f - position) * (stateWidth - width));
            stateDrawable.setBounds(left - offset, top, left - offset + stateWidth, bottom);
            stateDrawable.draw(canvas);
            if (maskDrawable instanceof BitmapDrawable) {
                maskDrawable.setBounds(left, top, right, bottom);
                maskDrawable.draw(canvas);
            }
            canvas.restoreToCount(saved);
        }
        frameDrawable.setBounds(left, top, right, bottom);
        frameDrawable.draw(canvas);
        if (sliderDrawable != null) {
            // Without an intrinsic width the slider is made square to the content height. Its left
            // edge runs from left to right minus its width, e.g. 100 px wide, 40 px slider,
            // position 0.5 gives left plus 30.
            int sliderWidth = sliderDrawable.getIntrinsicWidth() > 0 ? sliderDrawable.getIntrinsicWidth() : bottom - top;
            int x = left + Math.round(position * (width - sliderWidth));
            sliderDrawable.setState(getDrawableState());
            sliderDrawable.setBounds(x, top, x + sliderWidth, bottom);
            sliderDrawable.draw(canvas);
        }
    }

    private void drawShapes(Canvas canvas, int left, int top, int width, int height) {
        float radius = height / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(blend(COLOR_OFF, COLOR_ON, position));
        rect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, radius, radius, paint);
        float inset = height * 0.1f;
        // The knob's centre runs from one radius in from the left to one radius in from the right;
        // its radius is 10% of the height smaller, e.g. height 56 gives end radius 28 and knob
        // radius 22.4.
        float cx = left + radius + position * (width - 2 * radius);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, radius - inset, paint);
    }

    private static int blend(int from, int to, float t) {
        // Linear per channel; alpha is dropped and the result is opaque. Example at t 0.5: red
        // goes from 189 to 119, giving 154.
        int r = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t);
        int g = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t);
        int b = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
        return Color.rgb(r, g, b);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so the slider image picks up the new drawable state in drawImages.
        invalidate();
    }
}
