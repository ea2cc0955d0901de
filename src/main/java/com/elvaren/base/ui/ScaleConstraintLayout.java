package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.support.constraint.ConstraintLayout;

/**
 * A ConstraintLayout button that shrinks slightly while pressed.
 */
public class ScaleConstraintLayout extends ConstraintLayout {

    private final PressScale pressScale = new PressScale(this);

    public ScaleConstraintLayout(Context context) {
        super(context);
    }

    public ScaleConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scale of the view at rest; pressing shrinks it from there.
     */
    public void setDefaultScale(float scale) {
        // Applied at once, and restored after every release.
        pressScale.setDefaultScale(scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale runs alongside normal handling; super's result is returned so clicks still
        // work.
        pressScale.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
