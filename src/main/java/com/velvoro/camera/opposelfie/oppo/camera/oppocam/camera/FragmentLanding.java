/*
 * Overlay fragment that shows a just-captured photo while it is saved, then lets the user share it
 * or go back. The host calls showResult with the bitmap and capture time, then showSaveSuccess or
 * showSaveError. Each of these sets saved, which gates the back button, tap-to-close and
 * isProcessing. The enter and exit animations set animating, and remove() does nothing while it is
 * set. When the enter animation ends, it attaches an ad view and installs the tap-to-close
 * listener. Button taps go to the OnClickCallback given through setCallback.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.circleprogress.CandyCircleProgress;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

import io.reactivex.disposables.CompositeDisposable;

public class FragmentLanding extends CandyFragment {

    public static final String TAG = FragmentLanding.class.getSimpleName();
    public static FragmentLanding newInstance() {
        FragmentLanding fragment = new FragmentLanding();
        return fragment;
    }

    private ConstraintLayout contentLayout;
    private ImageView resultView;
    private ImageView shareButton;
    private ImageView backButton;
    private CandyCircleProgress progressBar;
    private FrameLayout adContainer;

    private CompositeDisposable disposables  = new CompositeDisposable();
    /**
     * Set by showResult, showSaveError and showSaveSuccess; the back button and the tap-to-close
     * listener act only once it is true.
     */
    private boolean saved;
    private String dateText;
    private String timeText;
    private OnClickCallback callback;

    /**
     * True while an enter or exit animation runs, so remove() ignores calls until it ends.
     */
    private boolean animating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_landing;
    }

    @Override
    protected void findViews(View v) {
        contentLayout = v.findViewById(R.id.container);
        resultView = v.findViewById(R.id.iv_result);
        shareButton = v.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        backButton = v.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        progressBar = v.findViewById(R.id.pb_save);
        adContainer = v.findViewById(R.id.frame_ad_view);
    }

    @Override
    protected void init() {
        if(getContext() != null) {
            int minHeight = (int)ScreenLayoutHelper.getInstance(getContext()).dpToPx(400);
            int maxHeight = (int)ScreenLayoutHelper.getInstance(getContext()).dpToPx(720);

            ConstraintSet cs = new ConstraintSet();
            cs.clone(contentLayout);
            if(CameraSettings.screenSize.y <= minHeight) {
                cs.constrainHeight(adContainer.getId(), (int)ScreenLayoutHelper.getInstance(getContext()).dpToPx(32));
            } else if(CameraSettings.screenSize.y > maxHeight) {
                cs.constrainHeight(adContainer.getId(), (int)ScreenLayoutHelper.getInstance(getContext()).dpToPx(90));
            } else {
                cs.constrainHeight(adContainer.getId(), (int)ScreenLayoutHelper.getInstance(getContext()).dpToPx(50));
            }
            cs.applyTo(contentLayout);
        }
    }

    @Override
    protected void onPostEnterAnim() {
        super.onPostEnterAnim();
        attachPlaceShot();
    }

    /**
     * Moves the ad view registered as "place_shot_landing" into adContainer. It first detaches the
     * view from any previous parent, because addView throws if the view already has one.
     */
    private void attachPlaceShot() {
        View view = AdManager.getInstance().findView("place_shot_landing");
        if(view != null && adContainer != null) {
            try {
                ViewParent parent = view.getParent();
                if(parent instanceof ViewGroup) {
                    ((ViewGroup)parent).removeView(view);
                }
                adContainer.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the two capture-time strings that the callback will receive, even when the bitmap is
     * null or recycled. The longer side is scaled to the matching screen dimension. Example: a
     * 4000x3000 photo on a 1080x1920 screen gives scale 4000/1080 ≈ 3.70 and a 1080x810 bitmap. A
     * 3000x4000 photo gives 4000/1920 ≈ 2.08 and a 1440x1920 bitmap.
     */
    public void showResult(Bitmap bitmap, long date){

        dateText = CameraUtils.getImageFilePath(date);
        timeText = CameraUtils.getSecondImageFilePath(date);

        Bitmap resizeBitmap = null;
        if(bitmap != null && !bitmap.isRecycled()) {
            float destWidth = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
            float scaleWidth = destWidth / (bitmap.getWidth() > bitmap.getHeight() ? CameraSettings.screenSize.x : CameraSettings.screenSize.y);
            resizeBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scaleWidth), (int) (bitmap.getHeight() / scaleWidth), false);
        }

        // Hiding the progress bar is what allows share taps to reach the callback.
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if(resultView != null) {
            GlideApp.with(this).load(resizeBitmap).transition(DrawableTransitionOptions.withCrossFade()).into(resultView);
        }
        saved = true;
    }

    /**
     * Dims and disables the share button, since there is no saved file to share.
     */
    public void showSaveError() {
        showToast(true, getString(R.string.error_camera_save));
        if(shareButton != null) {
            shareButton.setAlpha(0.4f);
            shareButton.setEnabled(false);
        }
        saved = true;
    }

    public void showSaveSuccess() {
        showToast(false, getString(R.string.saved));
        if(shareButton != null) {
            shareButton.setAlpha(1f);
            shareButton.setEnabled(true);
        }
        saved = true;
    }

    /**
     * Reports true until one of the three result methods has run.
     */
    public boolean isProcessing(){
        return !saved;
    }


    @Override
    protected void enterAnim(final AnimatorListenerAdapter listener) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 0, 1);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(root, View.SCALE_X, 0.6f, 1.1f, 1.0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(root, View.SCALE_Y, 0.6f, 1.1f, 1.0f);

        AnimatorSet as = new AnimatorSet();
        as.setDuration(300);
        as.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
        as.removeAllListeners();
        if(listener != null) {
            as.addListener(listener);
        }
        as.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Attaches the ad and makes taps on the root close the overlay. Until saved is
                // true, such taps do nothing.
                onPostEnterAnim();
                animating = false;
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (saved) {
                            remove();
                        }
                    }
                });
            }
        });
        // Set before start so that remove() calls during the animation are ignored.
        animating = true;
        as.start();
    }

    @Override
    protected void exitAnim(final AnimatorListenerAdapter listener) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 1, 0);
        AnimatorSet as = new AnimatorSet();
        as.setDuration(200);
        as.playTogether(alphaAnim);
        if(listener != null) {
            as.addListener(listener);
        }
        as.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                super.onAnimationEnd(animation);
                animating = false;
            }
        });

        animating = true;
        as.start();
    }

    @Override
    public void remove() {
        // Calls made during an animation are dropped, not queued.
        if(animating) return;
        super.remove();
    }

    public void setCallback(OnClickCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);
        switch (v.getId()) {
            // Back is forwarded only after a save result or showResult has set saved.
            case R.id.btn_back:
                if(saved && callback != null) {
                    callback.onClickView(v.getId(), dateText, timeText);
                }
                break;
            case R.id.btn_share:
                // Share is forwarded only once the progress bar is no longer visible, which
                // showResult brings about.
                if(progressBar != null && progressBar.getVisibility() != View.VISIBLE && callback != null) {
                    callback.onClickView(v.getId(), dateText, timeText);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the Glide load on resultView before the base class tears down the fragment.
        if(resultView != null) {
            GlideApp.with(this).clear(resultView);
        }
        super.onDestroy();
    }
    /**
     * Receives the tapped button id and the two strings derived from the capture time in
     * showResult.
     */
    public interface OnClickCallback {
        void onClickView(int btnId, String date, String time);
    }
}
