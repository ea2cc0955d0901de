package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line TextView with a little letter spacing that shrinks its text size until the text
 * fits its width.
 */
public class LetterSpacingAutoFitTextView extends TextView {

    /**
     * Chains to the three-argument constructor with the platform TextView style, so the spacing
     * and single-line setup always run.
     */
    public LetterSpacingAutoFitTextView(Context context) {
        this(context, null);
    }

    public LetterSpacingAutoFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LetterSpacingAutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLetterSpacing(0.05f);
        setSingleLine(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int available = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        CharSequence text = getText();
        // With no room or no text there is nothing to fit, and the size is left as it is.
        if (available <= 0 || text == null || text.length() == 0) {
            return;
        }
        // Shrinks one pixel at a time down to 8 px until the text fits on its line.
        float size = getTextSize();
        boolean shrunk = false;
        // The paint already carries the letter spacing, so measureText counts it. Nothing here
        // raises the size again, so text that shrank stays small.
        while (size > 8 && getPaint().measureText(text.toString()) > available) {
            size -= 1;
            getPaint().setTextSize(size);
            shrunk = true;
        }
        if (shrunk) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // Measures again so the height follows the smaller text.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
