/*
 * A grid layout manager whose smoothScrollToPosition builds a one-off LinearSmoothScroller, aims
 * it at the given position and starts it. The scroller brings the target's top edge to the start
 * of the list at a fixed time per pixel.
 */
package com.elvaren.base.ui.flexibleadapter.common;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * Vertical grid layout manager whose smoothScrollToPosition snaps the target item to the top
 * and scrolls at a fixed speed.
 */
public class SmoothScrollGridLayoutManager extends GridLayoutManager {

    /** Milliseconds to scroll one inch. */
    private static final float MILLISECONDS_PER_INCH = 50f;

    public SmoothScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public SmoothScrollGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // The scroller asks the layout manager which way the target lies, so its direction
                // follows the grid's orientation and reverse setting.
                return SmoothScrollGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START lines the target's top up with the top of the list, not its
                // nearest visible edge.
                return SNAP_TO_START;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // This is milliseconds per pixel: at 480 dpi it gives 50 / 480 ≈ 0.104, so
                // scrolling 1000 pixels takes about 104 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
