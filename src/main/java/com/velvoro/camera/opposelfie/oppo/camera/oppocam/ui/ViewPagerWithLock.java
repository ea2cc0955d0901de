package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be locked, e.g. while an editor panel lies over the page.
 */
public class ViewPagerWithLock extends ViewPager {

    private boolean swipeLocked = false;

    public ViewPagerWithLock(Context context) {
        super(context);
    }

    public ViewPagerWithLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect from the next touch event the pager gets.
     */
    public void setSwipeLock() {
        swipeLocked = true;
    }

    public void setSwipeUnLock() {
        swipeLocked = false;
    }

    public boolean isSwipeLocked() {
        return swipeLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While locked, touches go to the page itself (zoom, taps) and never turn the page.
        return !swipeLocked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked the pager consumes no touch itself, so it never turns the page.
        return !swipeLocked && super.onTouchEvent(event);
    }
}
