package com.elvaren.base.util;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lets go of the drawables (and so the bitmaps) held by views that are leaving the screen.
 */
public class BitmapUtil {

    /**
     * Unbinds the drawables of the view and of every view under it: images, backgrounds and
     * drawable callbacks, so the bitmaps can be collected.
     */
    public static void recycleViews(View view) {
        // A null view ends here, which also covers collected references passed in by the overloads
        // below.
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            // Clearing the callback drops the drawable's link back to the view, so a drawable kept
            // elsewhere no longer holds this view.
            background.setCallback(null);
            view.setBackground(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            // Only unbinds; the bitmap is not recycled, so one still shown by another view keeps
            // working.
            imageView.setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth first; the recursion goes as deep as the view tree.
                recycleViews(group.getChildAt(i));
            }
        }
    }

    /**
     * recycleViews for each view still referenced in the list.
     */
    public static void recycleViews(List<WeakReference<View>> views) {
        if (views == null) {
            return;
        }
        for (WeakReference<View> reference : views) {
            if (reference != null) {
                // get() returns null for a view already collected, which the single-view overload
                // skips.
                recycleViews(reference.get());
            }
        }
    }

    /**
     * recycleViews for each view still referenced in the array.
     */
    public static void recycleViews(SparseArray<WeakReference<View>> views) {
        if (views == null) {
            return;
        }
        for (int i = 0; i < views.size(); i++) {
            WeakReference<View> reference = views.valueAt(i);
            if (reference != null) {
                recycleViews(reference.get());
            }
        }
    }
}
