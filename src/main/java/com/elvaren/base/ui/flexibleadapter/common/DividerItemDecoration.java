package com.elvaren.base.ui.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap below every item and, with a drawable given, draws it as a divider in that gap.
 * A drawable resource of 0 means gap only.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int gap;

    /**
     * @param drawableRes divider drawable, or 0 for none
     * @param gapDp       gap below each item, in dp
     */
    public DividerItemDecoration(Context context, int drawableRes, int gapDp) {
        // With no drawable resource the divider stays null, so onDraw draws nothing and only the
        // gap is reserved.
        divider = drawableRes != 0 ? ContextCompat.getDrawable(context, drawableRes) : null;
        // Converted to pixels once, rounded to the nearest pixel: 8 dp at density 2.75 gives 22
        // px.
        gap = Math.round(gapDp * context.getResources().getDisplayMetrics().density);
    }

    private int dividerHeight() {
        // A drawable without an intrinsic size, such as a plain colour, reports -1, so it counts
        // as 0 px instead of shrinking the gap.
        return divider != null ? Math.max(divider.getIntrinsicHeight(), 0) : 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The divider is drawn inside this space, so the space must hold both the divider and the
        // gap.
        outRect.set(0, 0, 0, gap + dividerHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int height = dividerHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adds the bottom margin and the current translation, so the divider stays under items
            // that are being animated.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(child.getLeft(), top, child.getRight(), top + height);
            divider.draw(c);
        }
    }
}
