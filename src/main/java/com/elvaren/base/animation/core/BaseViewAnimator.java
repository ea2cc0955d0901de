package com.elvaren.base.animation.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

/**
 * One view animation: subclasses fill the AnimatorSet for a target in prepare(), and animate()
 * plays it with the set duration and listeners.
 */
public abstract class BaseViewAnimator {

    protected final AnimatorSet animatorSet = new AnimatorSet();
    /**
     * Kept here and put on the set only in animate(), after prepare() has filled it.
     */
    private long duration = 1000;

    protected abstract void prepare(View target);

    public AnimatorSet getAnimatorSet() {
        return animatorSet;
    }

    public BaseViewAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public BaseViewAnimator setStartDelay(long delay) {
        // Goes straight to the set, unlike the duration, which waits for animate().
        animatorSet.setStartDelay(delay);
        return this;
    }

    public BaseViewAnimator addAnimatorListener(Animator.AnimatorListener listener) {
        animatorSet.addListener(listener);
        return this;
    }

    /**
     * prepare fills the set before the duration is put on it and it starts.
     */
    public void animate(View target) {
        prepare(target);
        animatorSet.setDuration(duration);
        animatorSet.start();
    }
}
