package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.fragment.FragmentGuide;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui.FilterFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.MediaCounter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CollageView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CollagueIconView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.RotateTextView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.ZoomView;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    public static String TAG = CameraUIFragment.class.getSimpleName();
    private ScaleImageView flashButton;
    private ScaleImageView filterButton, blingButton, albumButton;

    private ScaleTextView conshotView;

    // recording, paused or idle
    private enum CameraState {
        // recording!
        RECORDING,
        // paused
        PAUSED,
        // normal
        IDLE
    }

    private ScaleTextView flashButton2, labelView;
    private TextView filterLabelText, filterLabelSubText, filterFavorText;
    private ConstraintLayout bottomBarLayout, controlsLayout;
    private boolean flashLabelShown = false;
    private boolean timerLabelShown = false;
    private boolean blingOpen = false;
    private boolean zoomEnabled;
    private boolean darkTheme = false;
    private boolean animating3, lastReached;
    private boolean videoMode = false;
    private boolean busyFlag = false;
    private boolean pausedFlag = false;
    private boolean albumNew = false;
    private boolean modeShown = false;
    private int newPhotoCount, videoCount;
    private Animation animation;
    private float targetZoom = 1.0f;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private ObjectAnimator greetingAnimator;

    private FragmentGuide.GuideState guideListener;

    private ObjectAnimator bottomSlideAnimator, rightSlideAnimator;
    private ObjectAnimator gridAnimator, fadeAnimator, fadeInAnimator, fadeAnimator2, blingAnimator;
    private AnimatorSet shotAnimSet, delayedAnimSet;
    private Disposable recordDisposable;
    private NumberSeekbar filterSeekBar;
    private TouchableViewPager modePager;
    private RotateTextView rotateText;
    private CandyFilterManager filterManager;

    private int collageCount = 0;

    private ValueAnimator layoutAnimator;

    private CollagueIconView collageIcon;

    private CollageView collageView;

    private FaceDetectResult cameraController;
    private RatioAdapter collageController;
    private io.reactivex.b.a_2 disposables = new io.reactivex.b.a_2();

    private boolean beautyEnabled = false, filterSelected, bottomOpen = false;

    private PictureRatio cameraListener = null;

    private ZoomView zoomView;

    private int maxZoom, zoomLevel = 0;

    public void applyFilterState(CandyFilter filter) {
        // Any open panel or label is closed before the new filter's strength and label are shown.
        if (bottomOpen) {
            // close bottom panel
            toggleBottomPanel(false);
        }
        if (beautyEnabled) {
            // close top panel
            toggleTopPanel(false);
        }
        if (flashLabelShown)
            toggleFlashLabel(false);
        if (blingOpen)
            toggleFilterLabel(false);
        if (timerLabelShown)
            toggleTimerLabel(false);

        // The seek bar may not exist yet, in which case only the label is updated.
        if (filterSeekBar != null) {
            filterSeekBar.setValue(filter.getStrength());
        }

        showModeText(filter.getLabel(), filter.getSubLabel());
    }

    private void setLabelAlpha(boolean alpha) {
        // 1 is full opacity and 0.4 dims the label.
        if (labelView == null)
            return;
        if (alpha)
            labelView.setAlpha(1f);
        else
            labelView.setAlpha(0.4f);
    }

    private void showFrontFlashNoti() {
        // The front flash notice appears only on API 26 and newer. It keeps showing until the
        // "front_flash_noti" preference is set to false, since the default is true.
        if (Build.VERSION.SDK_INT < 26)
            return;
        if (!getPref().getBoolean("front_flash_noti", true))
            return;
        FrontFlashNotiFragment frag = FrontFlashNotiFragment.newInstance();
        frag.setListener(v -> {
            dismissFlashNoti(frag, v);
        });
        // The tag is the class's simple name, the same key getFrontFlashNoti searches for.
        // Allowing state loss means the commit may be dropped if it happens after state is saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_noti, frag, FrontFlashNotiFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    private static void dismissFlashNoti(FrontFlashNotiFragment frag, View v) {
        frag.remove();
    }

    private FrontFlashNotiFragment getFrontFlashNoti() {
        return (FrontFlashNotiFragment) getChildFragmentManager().findFragmentByTag(FrontFlashNotiFragment.class.getSimpleName());
    }

    private void playShotAnimation() {
        // make reusable
        shotAnimSet = new AnimatorSet();
        if (fadeInAnimator == null) {
            fadeInAnimator = ObjectAnimator.ofFloat(rotateText, View.ALPHA, 0.0f, 1.0f);
        }
        if (blingAnimator == null) {
            blingAnimator = ObjectAnimator.ofFloat(rotateText, View.ALPHA, 1.0f, 0.0f);
        }
        if (gridAnimator == null) {
            gridAnimator = ObjectAnimator.ofFloat(rotateText, View.SCALE_X, 0.8f, 1.1f, 1.0f);
        }
        if (bottomSlideAnimator == null) {
            bottomSlideAnimator = ObjectAnimator.ofFloat(rotateText, View.SCALE_Y, 0.8f, 1.1f, 1.0f);
        }
        if (rightSlideAnimator == null) {
            rightSlideAnimator = ObjectAnimator.ofFloat(rotateText, View.SCALE_X, 1.0f, 1.1f);
        }
        if (fadeAnimator2 == null) {
            fadeAnimator2 = ObjectAnimator.ofFloat(rotateText, View.SCALE_Y, 1.0f, 1.1f);
        }

        shotAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The second stage runs only while animating3 is set. After a 300 ms delay it
                // spends 350 ms fading out and growing from 1.0 to 1.1 scale.
                if (animating3) {
                    delayedAnimSet = new AnimatorSet();
                    delayedAnimSet.setDuration(350).playTogether(blingAnimator, rightSlideAnimator, fadeAnimator2);
                    delayedAnimSet.setStartDelay(300);
                    delayedAnimSet.start();
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // First stage, 350 ms: fade rotateText in while scaling it 0.8 → 1.1 → 1.0.
        shotAnimSet.setDuration(350).playTogether(fadeInAnimator, gridAnimator, bottomSlideAnimator);
        shotAnimSet.start();
    }

    private void showGreeting(boolean greeting) {
        // nothing to show without the layout
        if (controlsLayout == null) {
            return;
        }

        if (greeting) {
            if (filterFavorText != null) {
                filterFavorText.setText("Hello, ");
            }
        } else {
            if (filterFavorText != null) {
                filterFavorText.setText("Bye, ");
            }
        }

        // Any running view animation on the bottom bar is dropped before the greeting plays.
        if (bottomBarLayout != null && bottomBarLayout.getAnimation() != null) {
            bottomBarLayout.clearAnimation();
        }

        if (greetingAnimator == null) {
            controlsLayout.setVisibility(View.VISIBLE);
            // The animator is built once, so its start alpha is whatever controlsLayout had at
            // this moment, and every later start begins from that value. The five values split the
            // 1000 ms into four 250 ms steps: rise to 1 over the first 250 ms, hold for 500 ms,
            // then fade to 0 in the last 250 ms.
            greetingAnimator = ObjectAnimator.ofFloat(controlsLayout, View.ALPHA, controlsLayout.getAlpha(), 1.0f, 1.0f, 1.0f, 0.0f);
            greetingAnimator.setDuration(1000);
            greetingAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Null-checked because the layout may be released before the fade ends.
                    if (controlsLayout != null) {
                        controlsLayout.setVisibility(View.GONE);
                    }
                }
            });
            greetingAnimator.start();
        } else {
            controlsLayout.setVisibility(View.VISIBLE);
            greetingAnimator.start();
        }
    }

    private void showModeText(String label, String subLabel) {
        filterLabelText.setText(label);
        // A null or empty sub label hides the sub text view instead of showing empty parentheses.
        if (subLabel != null && !subLabel.isEmpty()) {
            subLabel = "(" + subLabel + ")";
            filterLabelSubText.setText(subLabel);
            filterLabelSubText.setVisibility(View.VISIBLE);
        } else {
            filterLabelSubText.setVisibility(View.GONE);
        }

        if (fadeAnimator == null) {
            // Built once, like the greeting animator, so the starting alpha is the one
            // bottomBarLayout had at creation. Over 1000 ms it reaches full alpha in 250 ms, holds
            // for 500 ms and fades out in the final 250 ms.
            fadeAnimator = ObjectAnimator.ofFloat(bottomBarLayout, View.ALPHA, bottomBarLayout.getAlpha(), 1.0f, 1.0f, 1.0f, 0.0f);
            fadeAnimator.setDuration(1000);
            fadeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (bottomBarLayout != null) {
                        bottomBarLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else if (fadeAnimator.isRunning()) {
            // Cancelling also fires onAnimationEnd, which hides bottomBarLayout. That is why
            // visibility is set back to VISIBLE only after this branch and before the restart.
            fadeAnimator.cancel();
        }
        bottomBarLayout.setVisibility(View.VISIBLE);
        fadeAnimator.start();
    }

    private void showShotMode() {
        if (bottomBarLayout != null) {
            if (filterLabelText != null) {
                filterLabelText.setText(videoMode ? R.string.camera_shot_mode_video : R.string.camera_shot_mode_photo);
            }
            if (filterLabelSubText != null) {
                filterLabelSubText.setVisibility(View.GONE);
            }
            bottomBarLayout.setAlpha(1f);
            bottomBarLayout.setVisibility(View.VISIBLE);
            modeShown = true;
            // The animation is cancelled and cleared first so it always replays from the
            // beginning.
            animation.cancel();
            bottomBarLayout.clearAnimation();
            bottomBarLayout.startAnimation(animation);
        }
    }

    private void updateConshot(boolean on, boolean shown) {
        // Alpha 1 marks shown, 0.4 dims the view. A toast appears only when on is false, and its
        // text depends on shown.
        if (shown)
            conshotView.setAlpha(1f);
        else
            conshotView.setAlpha(0.4f);

        if (!on) {
            showToast(getString(shown ? R.string.camera_conshot_off : R.string.camera_conshot));
        }
    }

    private void updateTagView(FlashMode mode, boolean tag, boolean forward) {
        if (tag) {
            if (flashButton2 != null) {
                flashButton2.setTag(new Object());
            }
        } else {
            // The tag is cleared only while the fragment is attached to an activity. The flash
            // icon is updated in either case.
            if (flashButton2 != null && getActivity() != null)
                flashButton2.setTag(null);
        }
        updateFlashIcon(mode, forward);
    }

    private void setAlbumIcon(boolean isNew) {
        albumNew = isNew;
        if (albumButton != null) {
            if (albumNew) {
                albumButton.setImageResource(darkTheme ? R.drawable.camera_btn_album_w_new : R.drawable.camera_btn_album_b_new);
            } else {
                albumButton.setImageResource(darkTheme ? R.drawable.camera_btn_album_w : R.drawable.camera_btn_album_b);
            }
        }
    }

    private void setBlingIcon(boolean isNew) {
        if (blingButton == null)
            return;
        if (isNew) {
            blingButton.setImageResource(R.drawable.camera_btn_bling_on);
        } else {
            // cameraListener must be non-null here, because a switch on a null enum reference
            // throws. Ratios without a case leave the icon as it was.
            switch (cameraListener) {
                case PIC_1X1:
                case PIC_4X3:
                    blingButton.setImageResource(R.drawable.camera_btn_bling_off_b);
                    break;
                case PIC_FULL:
                    blingButton.setImageResource(R.drawable.camera_btn_bling_off_w);
                    break;
            }

        }
    }

    private void setFilterIcon(boolean isNew) {
        filterSelected = isNew;
        if (filterButton != null) {
            if (filterSelected) {
                filterButton.setImageResource(darkTheme ? R.drawable.camera_btn_filter_w_new : R.drawable.camera_btn_filter_b_new);
            } else {
                filterButton.setImageResource(darkTheme ? R.drawable.camera_btn_filter_w : R.drawable.camera_btn_filter_b);
            }
        }
    }

    private void handleZoomMax(CameraModels.DelayHolder maxZoom) {
        this.maxZoom = maxZoom.getDelay();
        // A max zoom of 0 leaves zoomEnabled and the current zoom state untouched. Otherwise zoom
        // restarts at level 0 with a target factor of 1.
        if (this.maxZoom != 0) {
            this.zoomEnabled = true;
            this.zoomLevel = 0;
            this.targetZoom = 1;
            if (this.zoomView != null) {
                this.zoomView.setMaxZoom(this.maxZoom);
                // The zoom rectangle is sized to the preview width.
                this.zoomView.setMaxRectSize(CameraSettings.previewSize.x);
                this.zoomView.setZoomLevel(zoomLevel);
            }
        }
    }

    private void openFilter(boolean bTake) {
        // Only one filter panel is allowed at a time. A second call while it exists does nothing,
        // not even logging the event.
        if (getFilterFragment() != null)
            return;
        try {
            // Analytics failures are sent to Crashlytics so they never stop the panel from
            // opening.
            EventTracker.getInstance(getContext()).logTypedEvent("filter_click", EventTracker.EventType.ACTION, "click_source", "camera");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        setFilterPanelActive(true);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_filter, FilterFragment.Companion.create(filterManager, new FilterFragment.FilterCallback() {
                    @Override
                    public void onApply() {
                    }

                    @Override
                    public void onDismiss() {
                        showToast(getString(R.string.filter_favor_explain_way));
                    }

                    @Override
                    public void onUnavailable() {
                        showToast(true, getString(R.string.problem_retry));
                        if (getFilterFragment() != null) {
                            setFilterPanelActive(false);
                            getFilterFragment().remove();
                        }
                    }
                }, cameraListener == PictureRatio.PIC_FULL), "FilterFragment")
                .commitNowAllowingStateLoss();
        toggleZoomSeekbar(true);
    }

    private FilterFragment getFilterFragment() {
        // Any failure, such as calling this while the fragment is not attached, is reported as no
        // filter fragment.
        try {
            return (FilterFragment) getChildFragmentManager().findFragmentByTag("FilterFragment");
        } catch (Exception e) {
            return null;
        }
    }

    private void updateCollage(@Nullable FaceDetectResult adap) {
        if (adap != null) {
            // Collage thumbnails in the icon are 52 dp; the collage view below uses 54 dp.
            int thum = (int) ScreenLayoutHelper.getInstance(getActivity()).dpToPx(52f);
            collageIcon.setCollague(adap, thum, 0, 0);
        } else {
            collageIcon.setCollague(null, 0, 0, 0);
            if (cameraListener == PictureRatio.PIC_1X1) {
                collageIcon.setImageResource(R.drawable.camera_btn_ratio_1x1);
                if (collageController != null) {
                    // Selector positions: 2 for 1x1, 1 for 4x3, 0 for full.
                    collageController.select(2);
                }
            } else if (cameraListener == PictureRatio.PIC_4X3) {
                collageIcon.setImageResource(R.drawable.camera_btn_ratio_3x4);
                if (collageController != null) {
                    collageController.select(1);
                }
            } else if (cameraListener == PictureRatio.PIC_FULL) {
                collageIcon.setImageResource(R.drawable.camera_btn_ratio_full);
                if (collageController != null) {
                    collageController.select(0);
                }
            }
        }

        // The comparison has to run before cameraController is overwritten on the next line; it is
        // what decides whether the mode pager visibility is recomputed here.
        boolean colChanged = cameraController != adap;
        cameraController = adap;

        if (cameraController != null)
            collageCount = cameraController.regions.size();
        else
            collageCount = 0;

        // The pager shows only when idle (not busy or paused) and no collage is set.
        if (colChanged && modePager != null)
            modePager.setVisibility((!busyFlag && !pausedFlag && cameraController == null) ? View.VISIBLE : View.GONE);
        ScreenLayoutHelper helper = ScreenLayoutHelper.getInstance(getActivity());
        // Null here means no collage, so the icon falls back to the ratio image chosen above.
        if (adap == null) {
            collageView.setVisibility(View.GONE);
            if (!busyFlag && !pausedFlag) {
                if (modePager != null)
                    modePager.setVisibility(View.VISIBLE);
            }
        } else {
            collageView.setCollague(adap, (int) helper.dpToPx(54));
            collageView.setVisible(true);
            collageView.setVisibility(View.VISIBLE);
            if (!busyFlag && !pausedFlag) {
                if (modePager != null)
                    modePager.setVisibility(View.GONE);
            }
        }

    }

    private void handleCollageSelect(CameraModels.ShotRequest pp) {
        // The highlight moves only while the shot index is still inside the collage's region
        // count. Indexes past the last region leave the selection where it is.
        if (pp.getTotal() < collageCount && collageView != null) {
            collageView.setSelPosition(pp.getTotal());
            collageView.invalidate();
        }

        // RESET counts no photo. It restores the progress view and redraws the collage from the
        // current cameraController.
        if (pp.getPhase() == ShotPhase.RESET) {
            lastReached = false;
            animateProgressVisibility(true);
            updateCollage(cameraController);
        } else {
            // a grid shot counts twice
            if (CameraSettings.isGrid) {
                newPhotoCount++;
            }
            newPhotoCount++;
            setAlbumIcon(true);

            // LAST records that the final cell was reached before showing progress again. FIRST
            // hides it.
            if (pp.getPhase() == ShotPhase.LAST) {
                lastReached = true;
                animateProgressVisibility(true);
            } else if (pp.getPhase() == ShotPhase.FIRST) {
                animateProgressVisibility(false);
            }
        }
    }

    private void loadAlbumData() {
        // Album counting runs only when neither busyFlag nor pausedFlag is set and both storage
        // permissions are already granted. No permission is requested.
        if (!busyFlag && !pausedFlag && checkPermissionOnly(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            // The query runs on a background scheduler and the result is handled on the main
            // thread, so setAlbumIcon touches views only from the UI thread.
            Completable.create(this::loadAlbumInBackground).b(Schedulers.b()).a(AndroidSchedulers.mainThread()).a(new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable disposable) {
                }

                @Override
                public void onComplete() {
                    Logger.error("get album new data update ui newPhoto : " + newPhotoCount + " newVideo : " + videoCount);
                    // The badge reflects only the count for the current shot mode: photos in photo
                    // mode, videos in video mode. It is never cleared here.
                    if (newPhotoCount > 0 && !videoMode) {
                        setAlbumIcon(true);
                    } else if (videoCount > 0 && videoMode) {
                        setAlbumIcon(true);
                    }
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
    }

    private void loadAlbumInBackground(CompletableEmitter subscriber) throws Exception {
        if (getPref() != null) {
            // Logs whether this runs on the main thread; it is expected to be false.
            Logger.error("get album new data start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
            long imgDate = getPref().getLong("lastImageDate2", -1);
            long videoDate = getPref().getLong("lastVideoDate2", -1);
            // fall back to a shared default date, stored on first use
            if (imgDate == -1) {
                imgDate = getPref().getLong("defDate2", -1);
                if (imgDate == -1) {
                    imgDate = System.currentTimeMillis() / 1000;
                    getPref().edit().putLong("defDate2", imgDate).apply();
                }
            }
            if (videoDate == -1) {
                videoDate = getPref().getLong("defDate2", -1);
                // Images and video share defDate2. Whichever branch runs first stores it, and the
                // other branch then reads the same value.
                if (videoDate == -1) {
                    videoDate = System.currentTimeMillis() / 1000;
                    getPref().edit().putLong("defDate2", videoDate).apply();
                }
            }
            newPhotoCount = MediaCounter.countMedia(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgDate);
            videoCount = MediaCounter.countMedia(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoDate);
        }
        // Completion is signalled even when there are no preferences. In that case onComplete sees
        // the counts left unchanged.
        subscriber.e_();
    }
}
