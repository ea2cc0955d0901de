/*
 * A RelativeLayout that forwards its touch events to a shared Ripple and paints the ripple over
 * its children. The ripple keeps its default of clicking only after the circle has grown.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout with a touch ripple; its click goes to the OnClickRippleListener after the ripple.
 */
public class RippleRelativeLayout extends RelativeLayout {

    private final Ripple ripple = new Ripple(this);

    public RippleRelativeLayout(Context context) {
        super(context);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRippleColor(int color) {
        ripple.setColor(color);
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
        // The ripple uses every event while the view is enabled, so the RelativeLayout handling
        // runs only when it is disabled.
        return ripple.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Painted after the children so the circle lies on top of them.
        super.dispatchDraw(canvas);
        ripple.draw(canvas);
    }
}
