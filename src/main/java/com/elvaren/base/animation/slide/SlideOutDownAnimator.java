/*
 * Moves the target from where it is down by the gap to its parent's bottom edge, fading it out at
 * the same time.
 */
package com.elvaren.base.animation.slide;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.base.animation.core.BaseViewAnimator;

/**
 * Slides the target down past its parent's bottom edge while fading it out.
 */
public class SlideOutDownAnimator extends BaseViewAnimator {

    @Override
    protected void prepare(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        // For a parent 800 px high and a top of 200, the view moves 600 px. With no parent, the
        // view's own height is used.
        int distance = (parent != null ? parent.getHeight() : target.getHeight()) - target.getTop();
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(target, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, 0f, distance));
    }
}
