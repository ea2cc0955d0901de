package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A StartPointSeekBar that shows its value as a number above the thumb, on the peek drawable when
 * one is set. At the start point the zero text (for example "OFF") is shown instead of "0"; the
 * suffix (for example "%") follows the number. A magnetic bar snaps to the start point when a
 * touch lands close to it.
 */
public class NumberSeekbar extends StartPointSeekBar {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable peekDrawable;
    private String zeroText;
    /**
     * Never null; setSuffix turns null into an empty string.
     */
    private String suffix = "";
    private boolean magnetic;

    public NumberSeekbar(Context context) {
        this(context, null);
    }

    public NumberSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 11 sp, so it follows the user's font size setting.
        textPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setFontSize(float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    public void setPeekDrawable(Drawable drawable) {
        peekDrawable = drawable;
        invalidate();
    }

    public Drawable getPeekDrawable() {
        return peekDrawable;
    }

    /** Text shown instead of the number while the value is at the start point. */
    public void setZero(String zeroText) {
        this.zeroText = zeroText;
        invalidate();
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix == null ? "" : suffix;
        invalidate();
    }

    public void setMagnetic(boolean magnetic) {
        this.magnetic = magnetic;
    }

    @Override
    protected double adjustTouchValue(double v) {
        // Within 3% of the range around the start point the value snaps onto it.
        if (magnetic && Math.abs(v - startValue) < (maxValue - minValue) * 0.03) {
            // Example: for a -100..100 range, touches within 6 of the start point land on it.
            return startValue;
        }
        return v;
    }

    private String valueText() {
        int shown = getProgress();
        // The start point is rounded to compare with the int progress. Example: a start value of
        // 0.4 matches 0.
        if (zeroText != null && shown == (int) Math.round(startValue)) {
            return zeroText;
        }
        return shown + suffix;
    }

    @Override
    protected void drawThumb(Canvas canvas, float x, float y) {
        super.drawThumb(canvas, x, y);
        String text = valueText();
        // With no peek drawable, the baseline sits half a text size above the thumb's top.
        float textY = y - thumbRadius - textPaint.getTextSize() / 2f;
        if (peekDrawable != null) {
            // A drawable with no intrinsic size is sized from the text. It is the text's width
            // plus one thumb radius wide and twice the text size high.
            int w = peekDrawable.getIntrinsicWidth() > 0 ? peekDrawable.getIntrinsicWidth() : (int) (textPaint.measureText(text) + thumbRadius);
            int h = peekDrawable.getIntrinsicHeight() > 0 ? peekDrawable.getIntrinsicHeight() : (int) (textPaint.getTextSize() * 2);
            // The drawable's bottom rests on the thumb's top edge, centred on x.
            int bottom = (int) (y - thumbRadius);
            peekDrawable.setBounds((int) (x - w / 2f), bottom - h, (int) (x + w / 2f), bottom);
            peekDrawable.draw(canvas);
            // The baseline goes a third of the text size below the drawable's middle, which
            // roughly centres the glyphs.
            textY = bottom - h / 2f + textPaint.getTextSize() / 3f;
        }
        canvas.drawText(text, x, textY, textPaint);
    }
}
