package com.elvaren.base.animation.fade;

import android.animation.ObjectAnimator;
import android.view.View;

import com.elvaren.base.animation.core.BaseViewAnimator;

/**
 * Fades the target from its current alpha to transparent.
 */
public class FadeOutAnimator extends BaseViewAnimator {

    @Override
    protected void prepare(View target) {
        // Starts from the alpha read when prepare runs, so a half-faded view fades on from where
        // it is.
        getAnimatorSet().playTogether(ObjectAnimator.ofFloat(target, View.ALPHA, target.getAlpha(), 0f));
    }
}
