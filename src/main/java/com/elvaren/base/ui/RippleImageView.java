package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.support.v7.widget.AppCompatImageView;

/**
 * image with a touch ripple; its click goes to the OnClickRippleListener after the ripple.
 */
public class RippleImageView extends AppCompatImageView {

    /**
     * Field initialiser, so the ripple is bound to this view before any constructor body runs.
     */
    private final Ripple ripple = new Ripple(this);

    public RippleImageView(Context context) {
        super(context);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // The ripple consumes every event while enabled, so super runs only for a disabled view.
        return ripple.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the image so the ripple lies over it.
        ripple.draw(canvas);
    }
}
