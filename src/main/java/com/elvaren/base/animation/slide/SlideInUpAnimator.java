package com.elvaren.base.animation.slide;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.base.animation.core.BaseViewAnimator;

/**
 * Slides the target up into place from below its parent's bottom edge while fading it in.
 */
public class SlideInUpAnimator extends BaseViewAnimator {

    @Override
    protected void prepare(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        // From the target's top down to the parent's bottom: parent 1920 px and top 1500 give 420.
        // With no parent, the target's height minus its top is used.
        int distance = (parent != null ? parent.getHeight() : target.getHeight()) - target.getTop();
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, distance, 0f));
    }
}
