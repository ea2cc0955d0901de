package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.support.v7.widget.AppCompatImageView;

/**
 * A image button that shrinks slightly while pressed.
 */
public class ScaleImageView extends AppCompatImageView {

    private final PressScale pressScale = new PressScale(this);

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scale of the view at rest; pressing shrinks it from there.
     */
    public void setDefaultScale(float scale) {
        // Applied at once, and restored after every release.
        pressScale.setDefaultScale(scale);
    }

    /**
     * Scale of the view while pressed.
     */
    public void setTargetScale(float scale) {
        // Zero or less returns to the default of 90% of the rest scale.
        pressScale.setTargetScale(scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale runs alongside normal handling; super's result is returned so clicks still
        // work.
        pressScale.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
