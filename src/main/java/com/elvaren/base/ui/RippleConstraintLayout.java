package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.support.constraint.ConstraintLayout;

/**
 * ConstraintLayout with a touch ripple; its click goes to the OnClickRippleListener after the ripple.
 */
public class RippleConstraintLayout extends ConstraintLayout {

    /**
     * Field initialiser, so the ripple is bound to this view before any constructor body runs.
     */
    private final Ripple ripple = new Ripple(this);

    public RippleConstraintLayout(Context context) {
        super(context);
    }

    public RippleConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRippleColor(int color) {
        ripple.setColor(color);
    }

    /**
     * True (the default): the click is reported when the ripple ends; false: at once on release.
     */
    public void setRippleDelayClick(boolean delayClick) {
        ripple.setDelayClick(delayClick);
    }

    public void setOnClickRippleListener(OnClickRippleListener listener) {
        ripple.setListener(listener);
    }

    /**
     * Whether the last press was held at least the long-press time.
     */
    public boolean isLongPressed() {
        return ripple.isLongPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The ripple consumes every event while enabled, so super runs only for a disabled view.
        return ripple.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the ripple shows over them.
        super.dispatchDraw(canvas);
        ripple.draw(canvas);
    }
}
