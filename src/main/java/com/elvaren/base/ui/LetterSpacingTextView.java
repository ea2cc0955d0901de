/*
 * A TextView that widens the gap between its letters.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with a little extra space between letters.
 */
public class LetterSpacingTextView extends TextView {

    public LetterSpacingTextView(Context context) {
        this(context, null);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        // Passing textViewStyle keeps the platform TextView styling when the view is inflated from
        // XML.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The spacing is in ems, so 0.05 adds a twentieth of the text size between characters.
        setLetterSpacing(0.05f);
    }
}
