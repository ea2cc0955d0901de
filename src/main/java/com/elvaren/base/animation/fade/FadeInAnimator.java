package com.elvaren.base.animation.fade;

import android.animation.ObjectAnimator;
import android.view.View;

import com.elvaren.base.animation.core.BaseViewAnimator;

/**
 * Fades the target from transparent to the target alpha (1 unless set).
 */
public class FadeInAnimator extends BaseViewAnimator {

    private float targetAlpha = 1f;

    public void setTargetAlpha(float targetAlpha) {
        this.targetAlpha = targetAlpha;
    }

    @Override
    protected void prepare(View target) {
        // Starts from 0 whatever the view's current alpha. targetAlpha sets only the end value, 1
        // by default.
        getAnimatorSet().playTogether(ObjectAnimator.ofFloat(target, View.ALPHA, 0f, targetAlpha));
    }
}
