/*
 * Maps each named animation to a new animator object. Every getAnimator call builds a fresh
 * instance, so two plays of the same technique never share an AnimatorSet or its listeners.
 */
package com.elvaren.base.animation.core;

import com.elvaren.base.animation.fade.FadeInAnimator;
import com.elvaren.base.animation.fade.FadeOutAnimator;
import com.elvaren.base.animation.slide.SlideInUpAnimator;
import com.elvaren.base.animation.slide.SlideOutDownAnimator;

/**
 * The named view animations; getAnimator() gives a fresh animator of the technique.
 */
public enum AnimationTechnique {
    FadeIn {
        @Override
        public BaseViewAnimator getAnimator() {
            return new FadeInAnimator();
        }
    },
    FadeOut {
        @Override
        public BaseViewAnimator getAnimator() {
            return new FadeOutAnimator();
        }
    },
    SlideInUp {
        @Override
        public BaseViewAnimator getAnimator() {
            return new SlideInUpAnimator();
        }
    },
    SlideOutDown {
        @Override
        public BaseViewAnimator getAnimator() {
            return new SlideOutDownAnimator();
        }
    };

    /**
     * Each constant has to override this, so a new constant needs a body that returns its own
     * animator.
     */
    public abstract BaseViewAnimator getAnimator();
}
