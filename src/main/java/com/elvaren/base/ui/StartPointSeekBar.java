package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvaren.base.R;

/**
 * A horizontal slider whose filled range starts at a start point (0 by default) instead of at the
 * left end, so a range of -100..100 fills to the left for negative values and to the right for
 * positive ones. The range comes from the spsbMinValue / spsbMaxValue attributes (0..100 when
 * absent). setValue(v) moves the thumb quietly; setValue(v, true) also tells the listener.
 */
public class StartPointSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(StartPointSeekBar seekBar, double value);

        void onStartTrackingTouch(StartPointSeekBar seekBar);

        void onStopTrackingTouch(StartPointSeekBar seekBar);
    }

    /**
     * Bounds of the value; startValue is where the filled range begins and value is the thumb.
     */
    protected double minValue = 0;
    protected double maxValue = 100;
    protected double startValue = 0;
    protected double value = 0;

    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Drawable thumb;
    protected int lrPadding;
    protected float lineHeight;
    protected float thumbRadius;

    private OnSeekBarChangeListener listener;
    private boolean tracking;

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        lineHeight = 2 * density;
        thumbRadius = 9 * density;
        // The margin is the thumb radius plus 4dp so a thumb at either end stays inside; at
        // density 2 that is 18 + 8 = 26px.
        lrPadding = (int) (thumbRadius + 4 * density);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StartPointSeekBar);
            minValue = a.getFloat(R.styleable.StartPointSeekBar_spsbMinValue, 0f);
            maxValue = a.getFloat(R.styleable.StartPointSeekBar_spsbMaxValue, 100f);
            a.recycle();
        }
        // The start point is 0 when the range spans it, otherwise the lower end.
        startValue = (minValue <= 0 && maxValue >= 0) ? 0 : minValue;
        // Starting on the start point means nothing is filled at first.
        value = startValue;
        // a grey track shows on the white bars as on the dark preview
        linePaint.setColor(0x80a0a0a0);
        linePaint.setStrokeWidth(lineHeight);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        rangePaint.setColor(0xff1ed8c5);
        rangePaint.setStrokeWidth(lineHeight);
        rangePaint.setStrokeCap(Paint.Cap.ROUND);
        // the thumb takes the range's colour, so it shows on the white tool bars too
        thumbPaint.setColor(0xff1ed8c5);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb to the value (clamped to the range) without telling the listener. */
    public void setValue(double value) {
        setValue(value, false);
    }

    /** Moves the thumb to the value; with notify the listener's onProgressChanged runs too. */
    public void setValue(double value, boolean notify) {
        // Clamped, then reported even when the value did not change.
        this.value = clamp(value);
        invalidate();
        if (notify && listener != null) {
            listener.onProgressChanged(this, this.value);
        }
    }

    public double getValue() {
        return value;
    }

    /** The current value rounded to a whole number. */
    public int getProgress() {
        // Math.round rounds halves up, so -2.5 gives -2 and 2.5 gives 3.
        return (int) Math.round(value);
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        // Only a thumb with an intrinsic width changes the radius; lrPadding is not recomputed
        // from it.
        if (thumb != null && thumb.getIntrinsicWidth() > 0) {
            thumbRadius = thumb.getIntrinsicWidth() / 2f;
        }
        invalidate();
    }

    public Drawable getThumb() {
        return thumb;
    }

    /** Colour of the part of the line between the start point and the thumb. */
    public void setRangeColor(int color) {
        rangePaint.setColor(color);
        invalidate();
    }

    /** Space kept free at the left and right end of the line, in pixels. */
    public void setLRPadding(int padding) {
        lrPadding = padding;
        invalidate();
    }

    /**
     * Also keeps a touch beyond either end of the line on the nearest bound.
     */
    protected double clamp(double v) {
        return Math.max(minValue, Math.min(maxValue, v));
    }

    protected float lineLeft() {
        return getPaddingLeft() + lrPadding;
    }

    protected float lineRight() {
        return getWidth() - getPaddingRight() - lrPadding;
    }

    protected float lineY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    /**
     * Linear map from value to pixel; e.g. range -100..100 on a line from 20 to 220 puts 0 at 120.
     */
    protected float valueToX(double v) {
        // An empty range draws everything at the left end rather than dividing by zero.
        if (maxValue == minValue) return lineLeft();
        return (float) (lineLeft() + (v - minValue) / (maxValue - minValue) * (lineRight() - lineLeft()));
    }

    /**
     * Not clamped; an x left of the line gives a value below min, so callers clamp.
     */
    protected double xToValue(float x) {
        float w = lineRight() - lineLeft();
        // Before layout the line has no width, so the current value is kept.
        if (w <= 0) return value;
        return minValue + (x - lineLeft()) / w * (maxValue - minValue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = lineY();
        canvas.drawLine(lineLeft(), y, lineRight(), y, linePaint);
        float startX = valueToX(startValue);
        float x = valueToX(value);
        // Ordered by min/max so the range fills to the left of the start point as well as to the
        // right.
        canvas.drawLine(Math.min(startX, x), y, Math.max(startX, x), y, rangePaint);
        drawThumb(canvas, x, y);
        drawThumbString(canvas, x, y);
    }

    protected void drawThumb(Canvas canvas, float x, float y) {
        if (thumb != null) {
            // Without an intrinsic size the thumb is sized from thumbRadius.
            int w = thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() : (int) (thumbRadius * 2);
            int h = thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() : (int) (thumbRadius * 2);
            thumb.setBounds((int) (x - w / 2f), (int) (y - h / 2f), (int) (x + w / 2f), (int) (y + h / 2f));
            thumb.draw(canvas);
        } else {
            canvas.drawCircle(x, y, thumbRadius, thumbPaint);
        }
    }

    /** Text drawn centered on the thumb (for example the signed value of a tilt); null draws none. */
    protected String thumbString;
    protected final Paint thumbTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Typeface, size in pixels and colour of the thumb text. */
    public void setTextInfo(Typeface typeface, float textSize, int color) {
        thumbTextPaint.setTypeface(typeface);
        thumbTextPaint.setTextSize(textSize);
        thumbTextPaint.setColor(color);
        thumbTextPaint.setTextAlign(Paint.Align.CENTER);
        invalidate();
    }

    public void setThumbString(String text) {
        thumbString = text;
        invalidate();
    }

    protected void drawThumbString(Canvas canvas, float x, float y) {
        if (thumbString == null || thumbString.isEmpty()) return;
        // Re-set each draw so the text centres on x even if the alignment was changed; the
        // baseline sits radius + descent + 2px above the line so descenders clear the thumb.
        thumbTextPaint.setTextAlign(Paint.Align.CENTER);
        // drawn just above the thumb
        canvas.drawText(thumbString, x, y - thumbRadius - thumbTextPaint.descent() - 2, thumbTextPaint);
    }

    /** Lets subclasses adjust a value picked by touch (for example to snap it) before it is set. */
    protected double adjustTouchValue(double v) {
        return v;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                // Stops a scrolling parent from taking over the drag for the rest of the gesture.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The listener hears onStartTrackingTouch before the first onProgressChanged of
                // the gesture.
                setValue(adjustTouchValue(clamp(xToValue(event.getX()))), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A MOVE without a DOWN seen here does nothing.
                if (tracking) {
                    setValue(adjustTouchValue(clamp(xToValue(event.getX()))), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onStopTrackingTouch runs once per gesture, whether it ends in UP or CANCEL.
                if (tracking) {
                    tracking = false;
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                return true;
        }
        // Other actions, such as extra pointers, go to View's default handling.
        return super.onTouchEvent(event);
    }
}
