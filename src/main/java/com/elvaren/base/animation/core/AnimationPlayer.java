/*
 * Collects the duration, start delay and listeners for one BaseViewAnimator and only pushes them
 * onto it when playOn is called. The animator then prepares its set for the target view and starts
 * it, and the same animator is returned to the caller.
 */
package com.elvaren.base.animation.core;

import android.animation.Animator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder that plays a view animation: forAnimator(..) or forTechnique(..), then duration,
 * withListener and playOn(view).
 */
public class AnimationPlayer {

    private final BaseViewAnimator animator;
    /**
     * Starts at 1000 ms, the same default the animator uses, so skipping duration(..) leaves the
     * timing unchanged.
     */
    private long duration = 1000;
    private long delay = 0;
    /**
     * Kept in call order and added to the animator's set in that order when playOn runs.
     */
    private final List<Animator.AnimatorListener> listeners = new ArrayList<>();

    private AnimationPlayer(BaseViewAnimator animator) {
        this.animator = animator;
    }

    public static AnimationPlayer forAnimator(BaseViewAnimator animator) {
        return new AnimationPlayer(animator);
    }

    public static AnimationPlayer forTechnique(AnimationTechnique technique) {
        return new AnimationPlayer(technique.getAnimator());
    }

    public AnimationPlayer duration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Waits this long before the animation starts.
     */
    public AnimationPlayer delay(long delay) {
        this.delay = delay;
        return this;
    }

    public AnimationPlayer withListener(Animator.AnimatorListener listener) {
        listeners.add(listener);
        return this;
    }

    public BaseViewAnimator playOn(View target) {
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        for (Animator.AnimatorListener listener : listeners) {
            animator.addAnimatorListener(listener);
        }
        // The duration and delay must be set first, because animate() builds the set and starts it
        // at once.
        animator.animate(target);
        // Returning the animator gives the caller its AnimatorSet, for example to cancel the
        // running animation.
        return animator;
    }
}
