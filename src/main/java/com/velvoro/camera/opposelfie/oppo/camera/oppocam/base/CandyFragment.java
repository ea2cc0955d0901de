/*
 * Base fragment that inflates the subclass layout and calls findViews before returning it. It
 * calls init once the activity is created and plays a slide-up fade-in after the first global
 * layout. It removes, shows and hides itself through the fragment manager that owns it: the
 * parent's child manager for nested fragments, otherwise the activity's manager. Removal waits for
 * a fade-out when a root view exists. It also has the same queued toast mechanism as the activity
 * base, built on the included layout_toast view, with isToast and the queue shared by all toast
 * calls.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.elvaren.base.fragment.BaseFragment;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class CandyFragment extends BaseFragment {

    private boolean isToast;
    /**
     * Set in onCreateView. The enter and exit animations move this view, and enterAnim and remove
     * check it for null.
     */
    protected View root;
    /**
     * Found after findViews. It is null when the layout has no layout_toast, and showToast then
     * only logs an error.
     */
    protected ConstraintLayout layout_toast;
    /**
     * Created on the first attached showToast. onDestroy clears it and sets it to null when it
     * still holds toasts.
     */
    private ConcurrentLinkedQueue<Completable> toastQueue;

    @LayoutRes
    protected abstract int getLayoutRes();

    protected abstract void init();

    protected abstract void findViews(View root);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(getLayoutRes(), container, false);
        // A one-shot listener: it removes itself on the first global layout, so onLayoutComplete
        // and the enter animation run once, after the views have their sizes.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16; older releases have just
                // the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (root != null && root.getViewTreeObserver() != null) {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                } else {
                    if (root != null && root.getViewTreeObserver() != null) {
                        root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }

                onLayoutComplete();
                enterAnim();
            }
        });

        findViews(root);
        layout_toast = root.findViewById(R.id.layout_toast);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs after findViews, which ran in onCreateView, so subclasses can use their views
        // and the host activity here.
        init();
    }

    protected void onLayoutComplete() {
    }

    protected void onPreEnterAnim() {
    }

    protected void onPostEnterAnim() {
    }

    /**
     * Puts root at alpha 0 and 300 px below its place, then brings both back over 300 ms with one
     * animator carrying two values. For example, at 150 ms the default accelerate-decelerate curve
     * is at 0.5, so alpha is 0.5 and translationY is 150. onPostEnterAnim fires when the animator
     * ends, or at once when there is no root.
     */
    protected void enterAnim(AnimatorListenerAdapter listenerAdapter) {
        onPreEnterAnim();
        if (root != null) {
            root.setAlpha(0f);
            root.setTranslationY(300);

            // These names are only keys for reading each value back in the update listener; they
            // are not view properties.
            final PropertyValuesHolder alpha_pvh = PropertyValuesHolder.ofFloat("alpha_pvh", 0.0f, 1.0f);
            final PropertyValuesHolder trans_pvh = PropertyValuesHolder.ofFloat("trans_pvh", 300, 0f);

            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(alpha_pvh, trans_pvh);
            animator.addUpdateListener(animation -> {
                float alpha = (float) animation.getAnimatedValue(alpha_pvh.getPropertyName());
                float y = (float) animation.getAnimatedValue(trans_pvh.getPropertyName());
                if (root != null) {
                    root.setAlpha(alpha);
                    root.setTranslationY(y);
                }
            });

            animator.setDuration(300);
            // The caller's listener is added first, so its onAnimationEnd runs before
            // onPostEnterAnim.
            if (listenerAdapter != null) animator.addListener(listenerAdapter);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    onPostEnterAnim();
                }
            });
            animator.start();
        } else {
            onPostEnterAnim();
        }
    }

    protected void enterAnim() {
        enterAnim(null);
    }

    /**
     * Animates from the current alpha and translation to 0 and 300 px over 300 ms, so an exit
     * during the enter animation continues from where the view is. It reads root directly, so root
     * must be set.
     */
    protected void exitAnim(AnimatorListenerAdapter listenerAdapter) {
        final PropertyValuesHolder alpha_pvh = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0.0f);
        final PropertyValuesHolder trans_pvh = PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300);

        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(alpha_pvh, trans_pvh);
        animator.addUpdateListener(animation -> {
            if (root != null) {
                float alpha = (float) animation.getAnimatedValue(alpha_pvh.getPropertyName());
                float y = (float) animation.getAnimatedValue(trans_pvh.getPropertyName());
                root.setAlpha(alpha);
                root.setTranslationY(y);
            }
        });

        animator.setDuration(300);
        animator.addListener(listenerAdapter);
        animator.start();
    }

    /**
     * Uses the prefs name from CameraSettings. It returns null while the fragment has no context,
     * so callers must check the result.
     */
    protected SharedPreferences getPref() {
        if (getContext() != null) return getContext().getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE);
        return null;
    }

    /**
     * With a root view, the fragment is removed only after the exit animation ends; without one,
     * it is removed at once. commitNow runs the transaction synchronously, and any exception it
     * throws is printed and ignored.
     */
    public void remove() {
        if (root != null) {
            exitAnim(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    try {
                        // A nested fragment belongs to its parent's child manager, so it has to be
                        // removed through that manager rather than the activity's.
                        if (getParentFragment() != null) { // child fragment
                            getParentFragment().getChildFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                        } else if (getActivity() != null) { // fragment
                            getActivity().getSupportFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                if (getParentFragment() != null) { // child fragment
                    getParentFragment().getChildFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                } else if (getActivity() != null) { // fragment
                    getActivity().getSupportFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no parent and no activity, getActivity() is null. The exception that follows is caught
     * and printed, so show does nothing.
     */
    public void show() {
        try {
            if (getParentFragment() != null) { // child fragment
                getParentFragment().getChildFragmentManager().beginTransaction().show(getCurrentFragment()).commitNow();
            } else { // fragment
                getActivity().getSupportFragmentManager().beginTransaction().show(getCurrentFragment()).commitNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as show; a detached fragment makes the call print an exception and change nothing.
     */
    public void hide() {
        try {
            if (getParentFragment() != null) { // child fragment
                getParentFragment().getChildFragmentManager().beginTransaction().hide(getCurrentFragment()).commitNow();
            } else { // fragment
                getActivity().getSupportFragmentManager().beginTransaction().hide(getCurrentFragment()).commitNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches only this fragment's child manager. A missing tag does nothing, and a fragment
     * under that tag that is not a CandyFragment throws ClassCastException.
     */
    protected void removeTargetFragment(String tag) {
        CandyFragment curl = (CandyFragment) getChildFragmentManager().findFragmentByTag(tag);
        if (curl != null) curl.remove();
    }

    /**
     * Shorthand for an info-style toast, which uses the non-error background.
     */
    protected void showToast(String message) {
        showToast(false, message);
    }

    protected void showToast(boolean isError, String message) {
        if (layout_toast == null) {
            Logger.error("showToast error, need include toast layout");
            return;
        }
        // When the fragment is detached, the toast is dropped rather than queued.
        if (getContext() != null) {
            if (toastQueue == null) {
                toastQueue = new ConcurrentLinkedQueue<>();
            }
            if (!isToast) createToastCompletable(isError, message).subscribe();
            else toastQueue.offer(createToastCompletable(isError, message));
        }

    }

    /**
     * Same flow as the activity version: the subscribe body marks a toast as playing, fills the
     * views and posts the animation. The end listener clears the flag and subscribes the next
     * queued toast.
     */
    private Completable createToastCompletable(boolean isError, String message) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                isToast = true;
                // Changing GONE to INVISIBLE lets the view be laid out with its new text before it
                // is shown.
                if (layout_toast.getVisibility() == View.GONE) {
                    layout_toast.setVisibility(View.INVISIBLE);
                }
                View background = layout_toast.findViewById(R.id.toast_background);
                if (background != null) {
                    background.setBackgroundResource(isError ? R.drawable.toast_error : R.drawable.toast_info);
                }
                TextView textView = layout_toast.findViewById(R.id.toast_tv);
                if (textView != null) {
                    textView.setText(message);
                }
                layout_toast.post(() -> {
                    playToastAnimation();
                });
            }

            private void playToastAnimation() {
                if (layout_toast != null ) {
                    layout_toast.setVisibility(View.VISIBLE);
                    ConstraintSet set = new ConstraintSet();
                    // The fade-in starts from the current alpha; the 1500 ms delay then counts
                    // from its end, giving 2000 ms per toast.
                    ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(layout_toast.getAlpha(), 1.0f);
                    fadeInAnimator.setDuration(250);
                    fadeInAnimator.addUpdateListener(animation -> fadeIn(set, animation));

                    ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
                    fadeOutAnimator.setDuration(250);
                    fadeOutAnimator.setStartDelay(1500);
                    fadeOutAnimator.addUpdateListener(animation -> fadeOut(set, animation));

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The flag is cleared before the poll, so the next toast's subscribe
                            // body can set it again.
                            isToast = false;
                            if (toastQueue != null && !toastQueue.isEmpty()) {
                                toastQueue.poll().subscribe();
                            }
                        }
                    });
                    animatorSet.playSequentially(fadeInAnimator, fadeOutAnimator);
                    animatorSet.start();
                }
            }

            // The alpha goes through a ConstraintSet cloned from the parent each frame, so the
            // parent's other constraints are kept. A parent that is not a ConstraintLayout gets no
            // change.
            private void fadeIn(ConstraintSet set, ValueAnimator animator) {
                if (layout_toast != null && layout_toast.getParent() != null && layout_toast.getParent() instanceof ConstraintLayout) {
                    float alpha = (float) animator.getAnimatedValue();
                    set.clone((ConstraintLayout) layout_toast.getParent());
                    set.setAlpha(layout_toast.getId(), alpha);
                    set.applyTo((ConstraintLayout) layout_toast.getParent());
                }
            }

            private void fadeOut(ConstraintSet set, ValueAnimator animator) {
                if (layout_toast != null && layout_toast.getParent() != null && layout_toast.getParent() instanceof ConstraintLayout) {
                    float alpha = (float) animator.getAnimatedValue();
                    set.clone((ConstraintLayout) layout_toast.getParent());
                    set.setAlpha(layout_toast.getId(), alpha);
                    set.applyTo((ConstraintLayout) layout_toast.getParent());
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void onDestroy() {
        // Drops waiting toasts. A toast animation still running then finds the queue null or empty
        // when it ends, so no new toast starts.
        if (toastQueue != null && !toastQueue.isEmpty()) {
            toastQueue.clear();
            toastQueue = null;
        }
        super.onDestroy();
    }

    /**
     * Returns this fragment. remove, show and hide pass it to their transactions.
     */
    public Fragment getCurrentFragment() {
        return this;
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
