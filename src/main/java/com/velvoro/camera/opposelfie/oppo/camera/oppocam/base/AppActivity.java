/*
 * Base activity that sets the subclass layout and then calls findViews and init, in that order. It
 * adds slide transitions after finish and after each startActivity and startActivityForResult
 * overload shown here. It listens for application status events only between onStart and onStop.
 * It also shows in-layout toasts: each toast is a lazy Completable that fills the included toast
 * view and runs a fade-in, hold and fade-out. While one is playing, later requests wait in a
 * queue, and the end of each animation starts the next one.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.widget.TextView;

import com.elvaren.base.JPActivity;
import com.elvaren.base.JPApplication;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AppActivity extends JPActivity {

    /**
     * Holds the event bus subscription made in onStart. It is cleared in onStop, so each start
     * adds one fresh subscription.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Found in setContentView. It is null when the layout has no view with id layout_toast, and
     * showToast then only logs an error.
     */
    private ConstraintLayout toastLayout;
    /**
     * Set when a toast Completable's subscribe body runs and cleared when its animation set ends.
     * showToast reads it to choose between playing now and queueing.
     */
    private boolean isToast;
    /**
     * Created lazily on the first queued request. It holds toasts waiting their turn, which are
     * polled one at a time in FIFO order.
     */
    private ConcurrentLinkedQueue<Completable> toastQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hooks run after the content view exists, so findViews can look up views in the
        // layout from getLayoutRes, and init can use them.
        setContentView(getLayoutRes());
        findViews();
        init();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Resolved here rather than in onCreate, so every setContentView call, including one made
        // later by a subclass, refreshes the toast reference.
        toastLayout = findViewById(R.id.layout_toast);
    }

    /**
     * Looks up the fragment whose tag is the class simple name. It returns null when no fragment
     * has that tag, because casting null gives null, and also when the tagged fragment is another
     * type, because the cast exception is caught.
     */
    protected <T extends CandyFragment> T findFragment(Class<T> clazz) {
        try {
            return clazz.cast(getSupportFragmentManager().findFragmentByTag(clazz.getSimpleName()));
        } catch (Exception e) {
            return null;
        }
    }

    @LayoutRes
    protected abstract int getLayoutRes();

    protected abstract void findViews();

    protected abstract void init();

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition applies to the transition just started, so it has to follow
        // the super call; the same pattern repeats in the start methods below.
        overridePendingTransition(R.anim.act_slide_out, R.anim.act_slide_out_exit);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        super.startActivity(intent, options);
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // accept casts every received object to AppStatus, so any other type reaching this
        // consumer throws a ClassCastException.
        disposables.add(EventBus.getInstance().subscribe(JPApplication.AppStatus.class, new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                onAppStatus((JPApplication.AppStatus) o);
            }

            public void onAppStatus(JPApplication.AppStatus appStatus) throws Exception {

            }
        }));
    }

    @Override
    protected void onStop() {
        // clear disposes the subscription but leaves the composite usable, so the next onStart can
        // add to it again.
        disposables.clear();
        super.onStop();
    }

    protected void showToast(boolean isError, String message) {
        if (toastLayout == null) {
            Logger.error("showToast error, need include toast layout");
            return;
        }
        if (toastQueue == null) {
            toastQueue = new ConcurrentLinkedQueue<Completable>();
        }

        // A Completable does nothing until it is subscribed. A queued toast stays inert until the
        // previous animation's end listener polls it and subscribes.
        if (!isToast) createToastCompletable(isError, message).subscribe();
        else toastQueue.offer(createToastCompletable(isError, message));
    }

    /**
     * Builds the toast lazily: the views are touched only on subscribe, and subscribeOn runs that
     * work on the main thread. The next toast is started by the animation end listener, not by the
     * emitter.
     */
    private Completable createToastCompletable(boolean isError, String message) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                isToast = true;
                // Changing GONE to INVISIBLE lets the view take part in layout with its new text
                // before it becomes visible.
                if (toastLayout.getVisibility() == View.GONE) {
                    toastLayout.setVisibility(View.INVISIBLE);
                }
                View background = toastLayout.findViewById(R.id.toast_background);
                if (background != null) {
                    background.setBackgroundResource(isError ? R.drawable.toast_error : R.drawable.toast_info);
                }
                TextView textView = toastLayout.findViewById(R.id.toast_tv);
                if (textView != null) {
                    textView.setText(message);
                }

                // Posting delays the animation until the view's pending layout pass has handled
                // the new text and background.
                toastLayout.post(() -> {
                    playToastAnimation();
                });
            }

            private void playToastAnimation() {
                if (toastLayout != null) {
                    toastLayout.setVisibility(View.VISIBLE);
                    ConstraintSet set = new ConstraintSet();
                    // The fade-in starts from the current alpha, which is 0 after a previous toast
                    // faded out.
                    ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(toastLayout.getAlpha(), 1.0f);
                    fadeInAnimator.setDuration(250);
                    fadeInAnimator.addUpdateListener(animation -> fadeIn(set, animation));

                    ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
                    fadeOutAnimator.setDuration(250);
                    fadeOutAnimator.setStartDelay(1500);
                    fadeOutAnimator.addUpdateListener(animation -> fadeOut(set, animation));

                    // isToast is cleared before the poll, so the polled toast's subscribe body
                    // sets it again and the chain continues until the queue is empty.
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            isToast = false;
                            if (toastQueue != null && !toastQueue.isEmpty()) {
                                toastQueue.poll().subscribe();
                            }
                        }
                    });
                    // With sequential play, the 1500 ms start delay counts from the end of the
                    // fade-in, so one toast lasts 250 + 1500 + 250 = 2000 ms.
                    animatorSet.playSequentially(fadeInAnimator, fadeOutAnimator);
                    animatorSet.start();
                }
            }

            // On every frame, a ConstraintSet cloned from the parent is given the new alpha and
            // applied back, so only this view's alpha changes. If the parent is not a
            // ConstraintLayout, the frame changes nothing.
            private void fadeIn(ConstraintSet set, ValueAnimator animator) {
                if (toastLayout != null && toastLayout.getParent() != null && toastLayout.getParent() instanceof ConstraintLayout) {
                    float alpha = (float) animator.getAnimatedValue();
                    set.clone((ConstraintLayout) toastLayout.getParent());
                    set.setAlpha(toastLayout.getId(), alpha);
                    set.applyTo((ConstraintLayout)toastLayout.getParent());
                }
            }

            // Same as fadeIn; only the animator feeding the value differs.
            private void fadeOut(ConstraintSet set, ValueAnimator animator) {
                if (toastLayout != null && toastLayout.getParent() != null && toastLayout.getParent() instanceof ConstraintLayout) {
                    float alpha = (float) animator.getAnimatedValue();
                    set.clone((ConstraintLayout) toastLayout.getParent());
                    set.setAlpha(toastLayout.getId(), alpha);
                    set.applyTo((ConstraintLayout)toastLayout.getParent());
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }
}
