/*
 * Shows an exit confirmation screen with an ad slot and two buttons. The buttons' labels and
 * actions depend on whether PlayServicesUtil reports the services as available. init subscribes to
 * AdKey events on EventBus. It attaches the "place_finish" ad view at once if AdManager already
 * holds one, and otherwise attaches it when a matching AdKey arrives. Every button except the
 * plain cancel button calls the OnFinishListener passed to newInstance. Entering fades the
 * background in and slides the bottom layout up by 300 pixels over 300 ms, and exiting runs the
 * reverse.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.PlayServicesUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdKey;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;

import io.reactivex.disposables.CompositeDisposable;

public class ExitFragment extends CandyFragment {
    public static final String TAG = "ExitFragment";

    private TextView confirmButton;
    private TextView cancelButton;
    private TextView messageView;

    private View backgroundView;

    private ImageView iconView;

    private ConstraintLayout bottomLayout;

    private FrameLayout adContainer;

    private OnFinishListener finishListener;

    /**
     * Holds the AdKey subscription made in init; it is cleared in onDestroy so late ad events no
     * longer reach this fragment's views.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The listener is kept only in a field, not in the fragment arguments, so it exists only on
     * the instance built here; with none set, the finishing buttons do nothing.
     */
    public static ExitFragment newInstance(OnFinishListener finishListener) {
        ExitFragment fragment = new ExitFragment();
        fragment.setFinishListener(finishListener);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_exit;
    }

    @Override
    protected void findViews(View view) {
        iconView = view.findViewById(R.id.iv_icon);
        cancelButton = view.findViewById(R.id.btn_cancel);
        confirmButton = view.findViewById(R.id.btn_confirm);
        messageView = view.findViewById(R.id.tv_msg);
        adContainer = view.findViewById(R.id.frame_ad);
        backgroundView = view.findViewById(R.id.view_background);
        bottomLayout = view.findViewById(R.id.ly_bottom);
    }

    @Override
    protected void init() {

        disposables.add(EventBus.getInstance().subscribe(AdKey.class, event -> onPlaceFinish(event)));

        // AdManager.getAdView is asked for the slot twice, once here and again inside
        // attachPlaceAd, which still checks the view for null.
        if (hasPlaceAd()) {
            attachPlaceAd();
        } else {
            // With no ad view yet, AdManager.inspectAd is asked about the slot, and the
            // subscription above attaches the view if a matching AdKey is posted later.
            AdManager.getInstance().inspectAd(getContext(), "place_finish");
        }

        boolean isGoogleAvailable = PlayServicesUtil.isAvailable(getContext());

        // With the services available this is a plain exit prompt: cancel dismisses through the
        // base class remove(), and confirm finishes through the listener.
        if (isGoogleAvailable) {
            cancelButton.setOnClickListener(this::onCancelClick);
            messageView.setText(R.string.exit_msg);
            cancelButton.setText(R.string.cancel);
            confirmButton.setText(R.string.exit_ok);
            confirmButton.setOnClickListener(this::onConfirmClick);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.emoji_warning);
            cancelButton.setText(R.string.do_next);
            confirmButton.setText(R.string.update);
            messageView.setText(R.string.plese_update_google);
            confirmButton.setOnClickListener(this::onUpdateClick);
            cancelButton.setOnClickListener(this::onNextClick);
        }
    }

    /**
     * Events for other ad slots are ignored; only "place_finish" leads to attaching the ad view.
     */
    private void onPlaceFinish(AdKey event) throws Exception {
        if (event.matches("place_finish")) {
            attachPlaceAd();
        }
    }

    /**
     * Dismisses through the base class; the finish listener is not called.
     */
    private void onCancelClick(View view) {
        remove();
    }

    private void onConfirmClick(View view) {
        if (finishListener != null) {
            finishListener.finish();
        }
    }

    /**
     * The view intent is started before the listener runs, so it is launched even though the host
     * is finished right after.
     */
    private void onUpdateClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(""));
        startActivity(intent);
        if (finishListener != null) {
            finishListener.finish();
        }
    }

    private void onNextClick(View view) {
        if (finishListener != null) {
            finishListener.finish();
        }
    }

    /**
     * True only when AdManager already returns a view for "place_finish"; nothing is attached
     * here.
     */
    private boolean hasPlaceAd() {

        View adView = AdManager.getInstance().getAdView(getContext(), "place_finish");

        return adView != null;
    }

    /**
     * Moves the ad view into adContainer. It is first detached from any parent, since a View can
     * have only one, then its tv_text child is hidden when empty, and finally it is added and the
     * container made visible. Failures while detaching or adding are printed and skipped rather
     * than thrown.
     */
    private void attachPlaceAd() {

        View adView = AdManager.getInstance().getAdView(getContext(), "place_finish");

        if (adView != null) {
            try {
                ViewParent parent = adView.getParent();
                if (parent != null) {
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(adView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView textView = (TextView) adView.findViewById(R.id.tv_text);
            if (textView != null) {
                // Null or zero-length text hides the label, so an ad without text leaves no blank
                // line.
                if (textView.getText() == null || textView.getText().length() <= 0) {
                    textView.setVisibility(View.GONE);
                }
            }

            if (adContainer != null) {
                // The view was detached above, so indexOfChild is -1 here whenever that removal
                // succeeded. A second call (from init and then from an AdKey event) therefore
                // detaches and re-adds the same view instead of adding it twice.
                int indexOfChild = adContainer.indexOfChild(adView);
                if (indexOfChild == -1) {
                    try {
                        ViewParent parent = adView.getParent();
                        if (parent != null) {
                            if (parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(adView);
                            }
                        }
                        adContainer.addView(adView);
                        adContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Without this the EventBus could still call onPlaceFinish after the views are gone.
        disposables.clear();
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter animationListener) {
        int delta = 300;

        onPreEnterAnim();

        // The bottom layout is put at its start state (transparent, 300 px down) before the
        // animator runs, so it never shows at its final place ahead of the first frame.
        bottomLayout.setAlpha(0F);
        bottomLayout.setTranslationY(delta);

        // These names are only keys for reading the values back in applyEnterFrame; the animator
        // drives no object properties itself. At half time the default accelerate-decelerate
        // fraction is 0.5, giving alpha 0.5 and a translation of 150 px.
        PropertyValuesHolder alphaPvh = PropertyValuesHolder.ofFloat("alpha_pvh", 0F, 1F);
        PropertyValuesHolder transPvh = PropertyValuesHolder.ofFloat("trans_pvh", delta, 0F);

        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(alphaPvh, transPvh);
        valueAnimator.addUpdateListener(updateListener -> applyEnterFrame(alphaPvh, transPvh, updateListener));
        valueAnimator.setDuration(300);

        // The caller's listener is optional here; onPostEnterAnim runs from the second listener in
        // either case.
        if (animationListener != null) {
            valueAnimator.addListener(animationListener);
        }
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onPostEnterAnim();
            }
        });
        valueAnimator.start();
    }

    /**
     * Applies one frame: the background only fades, while the bottom layout fades and moves, all
     * from the same animated values.
     */
    private void applyEnterFrame(PropertyValuesHolder alphaPvh, PropertyValuesHolder transPvh, ValueAnimator valueAnimator) {
        float alpha = (float) valueAnimator.getAnimatedValue(alphaPvh.getPropertyName());
        float trans = (float) valueAnimator.getAnimatedValue(transPvh.getPropertyName());

        backgroundView.setAlpha(alpha);

        bottomLayout.setAlpha(alpha);
        bottomLayout.setTranslationY(trans);
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter animationListener) {
        // Start values come from root, the base class view, while each frame is written to
        // backgroundView and bottomLayout. With root at alpha 1 and translation 0, this is the
        // enter animation in reverse, ending fully transparent and 300 px down.
        PropertyValuesHolder alphaPvh = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0F);
        PropertyValuesHolder transPvh = PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300);

        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(alphaPvh, transPvh);
        valueAnimator.addUpdateListener(updateListener -> applyExitFrame(alphaPvh, transPvh, updateListener));
        valueAnimator.setDuration(300);
        valueAnimator.addListener(animationListener);
        valueAnimator.start();
    }

    private void applyExitFrame(PropertyValuesHolder alphaPvh, PropertyValuesHolder transPvh, ValueAnimator valueAnimator) {
        float alpha = (float) valueAnimator.getAnimatedValue(alphaPvh.getPropertyName());
        float trans = (float) valueAnimator.getAnimatedValue(transPvh.getPropertyName());

        backgroundView.setAlpha(alpha);

        bottomLayout.setAlpha(alpha);
        bottomLayout.setTranslationY(trans);
    }

    private void setFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Implemented by the host; called from the confirm, update and next buttons.
     */
    public interface OnFinishListener {
        void finish();
    }
}
