package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal tool strip. It reports every scroll with the scroll range and position, may draw a
 * small arrow at the right edge while more tools lie to the right, and may bounce a little past
 * its ends.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    public interface OnCustomScrollListener {
        /**
         * maxWidth/maxHeight: how far the strip can scroll; currentWidth/currentHeight: where it
         * is now (both in pixels).
         */
        void onCustomScroll(int maxWidth, int maxHeight, int currentWidth, int currentHeight);
    }

    private OnCustomScrollListener scrollListener;
    private boolean showArrow = true;
    private boolean bounceOverScroll = false;
    private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrowPath = new Path();

    public CustomHorizontalScrollView(Context context) {
        this(context, null);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(3f);
        arrowPaint.setColor(0xFF888888);
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
        invalidate();
    }

    public void setEnableBounceOverScroll(boolean enable) {
        // No redraw is needed, because the limit is read at the next overscroll.
        this.bounceOverScroll = enable;
    }

    public void setOnCustomScrollListener(OnCustomScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Scroll range is the child's width minus the room inside the padding, never below 0, and 0
     * with no child. For example, a 1200 px child in a 400 px view with 20 px padding on each side
     * gives 1200 - 360 = 840.
     */
    private int maxScrollX() {
        if (getChildCount() == 0) return 0;
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // The strip only scrolls sideways, so the vertical range is always reported as 0,
            // while the position passes both offsets through.
            scrollListener.onCustomScroll(maxScrollX(), 0, l, t);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A bouncing strip may go a tenth of its width past either end and springs back.
        int over = bounceOverScroll ? getWidth() / 10 : maxOverScrollX;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, over, maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The arrow is hidden at the right end and whenever the content fits, since the range is
        // then 0.
        if (showArrow && getScrollX() < maxScrollX()) {
            // a ">" at the right edge, vertically centered, drawn in view coordinates
            float size = getHeight() / 8f;
            // Adding the scroll offset keeps the arrow at the visible right edge while the content
            // moves under it.
            float right = getScrollX() + getWidth() - size;
            float cy = getHeight() / 2f;
            arrowPath.reset();
            arrowPath.moveTo(right - size / 2f, cy - size);
            arrowPath.lineTo(right + size / 2f, cy);
            arrowPath.lineTo(right - size / 2f, cy + size);
            canvas.drawPath(arrowPath, arrowPaint);
        }
    }
}
