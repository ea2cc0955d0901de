/*
 * Shows a full-screen overlay that plays a fixed three-second fake download progress while hosting
 * a shared ad view for one placement. Its arguments carry the thumbnail resource and the placement
 * name. init sets up the views, subscribes to AdKey events, attaches or requests the ad, and
 * starts the ValueAnimator that drives the progress bar. The animator's end runs the completion
 * listener and then remove, which is guarded so the overlay leaves only once. exitAnim appends the
 * remove-fragment listener to every exit animation, and onDestroy tears down the subscription and
 * the animator.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvaren.base.util.EventBus;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdKey;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;

import io.reactivex.disposables.CompositeDisposable;

/**
 * "Download with ad" overlay: shows the item's thumbnail and the ad of the given placement while
 * a download progress runs. When the progress ends the download-complete listener runs and the
 * overlay removes itself; every removal (also by back or the close button) ends with the
 * remove-fragment listener.
 */
public class DownloadWithAdFragment extends CandyFragment {
    private static final String ARG_THUMB_RES = "thumbRes";
    private static final String ARG_AD_PLACE = "adPlace";

    /** How long the download progress runs, in milliseconds. */
    private static final long DOWNLOAD_DURATION = 3000;

    private ImageView thumbView;
    private ProgressBar progressBar;
    private TextView progressText;
    private FrameLayout adContainer;
    private View closeButton;

    private AnimatorListenerAdapter downloadCompleteListener;
    private AnimatorListenerAdapter removeFragmentListener;

    private ValueAnimator downloadAnimator;
    private boolean removing = false;

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Arguments go in a Bundle so the thumbnail and placement survive the fragment being
     * recreated; a thumbnail of 0 means none is shown.
     */
    public static DownloadWithAdFragment newFragment(int thumbRes, String adPlace) {
        DownloadWithAdFragment fragment = new DownloadWithAdFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_THUMB_RES, thumbRes);
        args.putString(ARG_AD_PLACE, adPlace);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDownloadCompleteListener(AnimatorListenerAdapter listener) {
        this.downloadCompleteListener = listener;
    }

    public void setRemoveFragmentListener(AnimatorListenerAdapter listener) {
        this.removeFragmentListener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_download_with_ad;
    }

    @Override
    protected void findViews(View root) {
        thumbView = root.findViewById(R.id.iv_thumb);
        progressBar = root.findViewById(R.id.pb_progress);
        progressText = root.findViewById(R.id.tv_download);
        adContainer = root.findViewById(R.id.frame_ad);
        closeButton = root.findViewById(R.id.btn_close);
        // Taps on the dimmed background must not reach the screen below.
        root.setClickable(true);
    }

    @Override
    protected void init() {
        int thumbRes = getArguments() != null ? getArguments().getInt(ARG_THUMB_RES, 0) : 0;
        if (thumbRes != 0) {
            thumbView.setImageResource(thumbRes);
        }
        closeButton.setOnClickListener(v -> remove());

        // The ad is attached now when it is loaded, otherwise when its AdKey arrives.
        String place = getAdPlace();
        disposables.add(EventBus.getInstance().subscribe(AdKey.class, adKey -> {
            if (adKey.matches(getAdPlace())) {
                attachAd();
            }
        }));
        if (AdManager.getInstance().getAdView(getContext(), place) != null) {
            attachAd();
        } else {
            AdManager.getInstance().inspectAd(getContext(), place);
        }

        startDownload();
    }

    /** True while the download progress runs. */
    public boolean isDownloading() {
        // False before init has started the animator and after it ends or is cancelled.
        return downloadAnimator != null && downloadAnimator.isRunning();
    }

    private String getAdPlace() {
        return getArguments() != null ? getArguments().getString(ARG_AD_PLACE) : null;
    }

    private void startDownload() {
        progressBar.setMax(100);
        // The animator counts 0 to 100 over DOWNLOAD_DURATION, so progress is a percentage that
        // rises by about one every 30 ms.
        downloadAnimator = ValueAnimator.ofInt(0, 100);
        downloadAnimator.setDuration(DOWNLOAD_DURATION);
        downloadAnimator.addUpdateListener(animation -> {
            int progress = (int) animation.getAnimatedValue();
            progressBar.setProgress(progress);
            progressText.setText(getString(R.string.filter_download_progress, progress));
        });
        downloadAnimator.addListener(new AnimatorListenerAdapter() {
            // Cancelling a ValueAnimator also calls onAnimationEnd, so this flag keeps a download
            // closed early from reporting completion.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                if (downloadCompleteListener != null) {
                    downloadCompleteListener.onAnimationEnd(animation);
                }
                remove();
            }
        });
        downloadAnimator.start();
    }

    /** Moves the placement's ad view into this overlay, out of any screen that held it before. */
    private void attachAd() {
        View adView = AdManager.getInstance().getAdView(getContext(), getAdPlace());
        // Returns early if the ad isn't loaded, the views aren't found yet, or this overlay
        // already holds the ad.
        if (adView == null || adContainer == null || adContainer.indexOfChild(adView) != -1) {
            return;
        }
        ViewParent parent = adView.getParent();
        // A view can have only one parent and addView throws if it still has one, so the ad is
        // first taken out of the screen that showed it.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void remove() {
        // Back and the end of the download can both ask; the overlay leaves once.
        if (removing) {
            return;
        }
        removing = true;
        // Stopping a running download here makes its end callback return early, so closing by back
        // or the close button never runs the completion listener.
        if (downloadAnimator != null && downloadAnimator.isRunning()) {
            downloadAnimator.cancel();
        }
        super.remove();
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter listenerAdapter) {
        // The given listener runs first, then the remove-fragment listener, so every exit path
        // ends with the latter.
        super.exitAnim(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listenerAdapter.onAnimationEnd(animation);
                if (removeFragmentListener != null) {
                    removeFragmentListener.onAnimationEnd(animation);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the disposables ends the AdKey subscription so no late event attaches the ad to
        // a destroyed fragment.
        disposables.clear();
        if (downloadAnimator != null) {
            // Update listeners are removed before cancelling so no further tick touches the views
            // or resources of a fragment being destroyed; the cancel then skips completion.
            downloadAnimator.removeAllUpdateListeners();
            downloadAnimator.cancel();
        }
        super.onDestroy();
    }
}
