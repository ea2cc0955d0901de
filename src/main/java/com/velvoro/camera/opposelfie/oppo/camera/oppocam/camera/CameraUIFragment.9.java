package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvaren.base.animation.core.AnimationPlayer;
import com.elvaren.base.animation.core.AnimationTechnique;
import com.elvaren.base.animation.fade.FadeInAnimator;
import com.elvaren.base.ui.ArcProgress;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.TouchableViewPager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.fragment.FragmentGuide;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui.FilterSettingFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CollageView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CollagueIconView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.FocusCirclularView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.RotateTextView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VideoShutterView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.ZoomView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 카메라 UI Fragment
 */

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";

    private enum CameraState {
        RECORDING, PAUSED, IDLE
    }

    private static final int STEP_CHANGE = 2;

    private View focusHint;
    private View brightnessOverlay;
    private View bottomSubView;

    private ScaleImageView albumButton;
    private ScaleImageView captureButton;
    private VideoShutterView videoShutter;
    private ImageView previewImage;
    private RoundedImageView avatarImage;

    private GestureDetector gestureDetector;
    private FocusCirclularView focusCircleView;
    private TouchableViewPager modePager;
    private CollageView collageView;
    private ZoomView zoomView;
    private ConstraintLayout rootLayout;
    private ScaleImageView flashButton;
    private CollagueIconView collageIcon;
    private ScaleImageView moreButton;
    private ScaleImageView settingsButton;
    private ScaleImageView stickerButton;
    private ScaleImageView filterButton;
    private ScaleImageView switchButton;
    private TextView timerText;
    private RotateTextView rotateText;
    private ArcProgress arcProgress;

    private CameraCallback callback;
    private FaceDetectResult cameraController;
    private PictureRatio cameraListener = null;

    private io.reactivex.b.a_2 disposables = new io.reactivex.b.a_2();
    private io.reactivex.b.b_2 shutterDisposable;
    private io.reactivex.b.b_2 recordDisposable;
    private io.reactivex.b.b_2 filterDisposable;

    private CameraState state = CameraState.IDLE;
    private SimpleDateFormat dateFormat;
    private Date date;

    private boolean extraPanelShown = false;

    private boolean rPanelShown = false;


    private boolean beautyEnabled = false;
    private boolean bottomOpen = false;
    private boolean collagePanelOpen = false;

    private boolean videoMode = false;

    private boolean animating2 = false;
    private boolean zoomEnabled;
    private float targetZoom = 1f;
    private int maxZoom;
    private int zoomLevel = 0;
    private int collageCount = 0;
    private int countdownSeconds;
    private boolean animating3;
    private boolean guideActive;

    private ValueAnimator layoutAnimator;
    private int progressTarget = 0;

    private float dimBrightness = 0.5f;

    private long recordStartMillis;
    private long pausedDuration;
    private float originalBrightness;


    private ObjectAnimator fadeAnimator;

    private ObjectAnimator gridAnimator;
    private ObjectAnimator bottomSlideAnimator;
    private ObjectAnimator rightSlideAnimator;
    private ObjectAnimator fadeAnimator2;
    private FragmentGuide.GuideState guideListener;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator blingAnimator;
    private Animation animation;

    /**
     * Any failure during lookup, for example a detached fragment, is turned into null, so callers
     * must check the result for null.
     */
    private FilterSettingFragment getFilterSettingFragment() {
        try {
            return (FilterSettingFragment) getChildFragmentManager().findFragmentByTag(FilterSettingFragment.class.getSimpleName());
        } catch (Exception e) {
        }

        return null;
    }

    private void dimScreen() {
        try {
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            // The current brightness is saved so restoreBrightness can put it back. Calling this
            // twice would save the already dimmed value.
            originalBrightness = params.screenBrightness;
            params.screenBrightness = dimBrightness;
            getActivity().getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        brightnessOverlay.setVisibility(View.VISIBLE);
    }

    private void restoreBrightness() {
        try {
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            params.screenBrightness = originalBrightness;
            getActivity().getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        brightnessOverlay.setVisibility(View.GONE);
    }

    private void fadeInIcon() {
        FadeInAnimator fade = (FadeInAnimator) AnimationTechnique.FadeIn.getAnimator();
        fade.setTargetAlpha(1.0f);
        AnimationPlayer.forAnimator(fade).duration(150L).withListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                if (previewImage != null) {
                    previewImage.setVisibility(View.VISIBLE);
                }
            }

            public void onAnimationEnd(Animator animation) {
                // The preview icon is faded back out right after it appears when a countdown is
                // running, or when the collage has more slots than CameraSettings.previewHeight.
                if ((cameraController != null && CameraSettings.previewHeight < collageCount) || CameraSettings.isCountdownActive) {
                    fadeOutIcon();
                }
            }

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

        }).playOn(previewImage);
    }

    private void fadeOutIcon() {
        // This guard makes a fade-out of an icon that is already hidden a no-op.
        if (previewImage.getVisibility() != View.VISIBLE) {
            return;
        }

        AnimationPlayer.forTechnique(AnimationTechnique.FadeOut).duration(150).withListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                if (previewImage != null) {
                    previewImage.clearAnimation();
                }
            }

            public void onAnimationEnd(Animator animation) {
                if (previewImage != null) {
                    previewImage.setVisibility(View.INVISIBLE);
                }
            }

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

        }).playOn(previewImage);
    }

    private void toggleControls(final boolean visible) {
        if (rootLayout != null) {
            final ConstraintSet constraintSet = new ConstraintSet();
            // The animator runs from 1 to 0 when hiding and from 0 to 1 when showing. Views are
            // hidden only at the end of a fade-out and shown at the start of a fade-in, so a view
            // is never visible at zero alpha, nor invisible while fading in.
            ValueAnimator animator = ValueAnimator.ofFloat(visible ? 1f : 0f, visible ? 0f : 1f);
            animator.setDuration(250);
            animator.addUpdateListener(animation -> applyControlAlpha(constraintSet, animation));
            animator.addListener(new android.animation.AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (visible) {
                        hide();
                    }

                }

                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!visible) {
                        show();
                    }
                }
            });
            animator.start();
        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

    private void applyControlAlpha(ConstraintSet constraintSet, ValueAnimator animation) {
        float alpha = (Float) (animation.getAnimatedValue());
        // The set is cloned from the live layout on each frame so that constraints changed
        // elsewhere are not overwritten by an old snapshot.
        constraintSet.clone(rootLayout);
        if (state == CameraState.IDLE) {
            constraintSet.setAlpha(moreButton.getId(), alpha);
            constraintSet.setAlpha(flashButton.getId(), alpha);
            constraintSet.setAlpha(settingsButton.getId(), alpha);
            constraintSet.setAlpha(collageIcon.getId(), alpha);
            constraintSet.setAlpha(albumButton.getId(), alpha);
            constraintSet.setAlpha(modePager.getId(), alpha);
        } else if (alpha < 0.4f) {
            constraintSet.setAlpha(albumButton.getId(), alpha);
        }

        if (videoMode) {
            constraintSet.setAlpha(videoShutter.getId(), alpha);
        } else {
            constraintSet.setAlpha(captureButton.getId(), alpha);
        }
        constraintSet.setAlpha(stickerButton.getId(), alpha);
        constraintSet.setAlpha(filterButton.getId(), alpha);
        constraintSet.setAlpha(switchButton.getId(), alpha);
        constraintSet.applyTo(rootLayout);
    }

    private void startRecording() {
        // The state is set before the panels are closed, so applyControlAlpha, which reads it,
        // already treats the screen as recording.
        state = CameraState.RECORDING;
        setRecordingUi(false);
        if (extraPanelShown) {
            hideExtraPanel(false);
        }

        if (rPanelShown) {
            toggleRPanel(false);
        }

        if (bottomOpen) {
            toggleBottomPanel(false);
        }

        if (beautyEnabled) {
            toggleTopPanel(false);
        }

        if (collagePanelOpen) {
            toggleZoomSeekbar(false);
        }


        if (getFilterFragment() != null) {
            toggleFilterPanel(false);
            getFilterFragment().remove();
        }

        // A zoom indicator still in mode 10, as set by the zoom keys, is moved to mode 11, the
        // mode the zoom reset timer also uses, so it does not stay up during recording.
        if (zoomView != null && zoomView.getZoomMode() == 10) {
            zoomView.setZoomMode(11);
            zoomView.invalidate();
        }

        if (focusCircleView != null) {
            focusCircleView.setFocusState(300);
        }

        if (timerText != null) {
            timerText.setText("00:00:00");
            // A fresh recording starts from zero. The start time and the banked duration are reset
            // together so the first tick shows only time since this call.
            recordStartMillis = System.currentTimeMillis();
            pausedDuration = 0;
            if (date == null) {
                date = new Date();
            }

            if (dateFormat == null) {
                // The "hh" pattern is a 12-hour clock, so this format is unsuitable for durations;
                // updateTimer builds its text by hand instead.
                dateFormat = new SimpleDateFormat("hh:mm:ss");
            }

            // Ticks once a second on the main thread, so updateTimer can touch timerText directly.
            // The handle is kept so pause, stop and finish can dispose it.
            shutterDisposable = io.reactivex.j.a(1L, TimeUnit.SECONDS, io.reactivex.a.b.a_2.a()).a((io.reactivex.c.d<Long>) t -> updateTimer(t));
        }

        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
        }
        setCaptureVisible(true);
    }

    private void resumeRecording() {
        state = CameraState.RECORDING;
        // Only the start of the new segment is reset here; pausedDuration keeps the time recorded
        // before the pause.
        recordStartMillis = System.currentTimeMillis();
        // The previous ticker was disposed by pauseRecording, so a new one is started. Calling
        // this without a pause first would leave two tickers, both writing the same text.
        shutterDisposable = io.reactivex.j.a(1L, TimeUnit.SECONDS, io.reactivex.a.b.a_2.a()).a((io.reactivex.c.d<Long>) t -> updateTimer(t));

        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
        }

        setRecordingControls(false);
    }

    private void pauseRecording() {
        state = CameraState.PAUSED;
        // Banks the running segment before the timer is disposed. resumeRecording then resets
        // recordStartMillis, so updateTimer adds only the new segment on top of this sum.
        pausedDuration += System.currentTimeMillis() - recordStartMillis;
        // The ticker is disposed only if it exists and is still live, so a second pause or a stop
        // before any start does nothing.
        if (shutterDisposable != null && !shutterDisposable.b()) {
            shutterDisposable.a();
        }

        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.RESUME);
        }
        setRecordingControls(true);
    }

    private void animateHideOverlay() {
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // the animated value is read but not applied
                ((Float) animation.getAnimatedValue()).floatValue();
            }
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {

            public void onAnimationCancel(Animator animation) {
                clearListeners(animation);
                super.onAnimationCancel(animation);
            }

            public void onAnimationEnd(Animator animation) {
                clearListeners(animation);
                super.onAnimationEnd(animation);
            }

            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            private void clearListeners(Animator a) {
                a.removeAllListeners();
            }
        });
        animator.setDuration(250);
        animator.start();
    }

    private void stopRecording() {
        state = CameraState.IDLE;
        if (shutterDisposable != null && !shutterDisposable.b()) {
            shutterDisposable.a();
        }

        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
        }
        setCaptureVisible(false);
        // The countdown label is put back only when a self-timer is set; with zero seconds it
        // stays hidden.
        if (countdownSeconds > 0) {
            setTimerSeconds(CameraSettings.selectedIndex);
        }
    }

    private void finishRecording(boolean failed) {
        // Unlike stopRecording, this path also shows a toast with the outcome and restores the
        // recording UI at the end.
        state = CameraState.IDLE;
        if (shutterDisposable != null && !shutterDisposable.b()) {
            shutterDisposable.a();
        }

        if (CameraSettings.isCountdownActive) {
            animateHideOverlay();
        }

        if (videoShutter != null) {
            videoShutter.setTouchAnimation(false);
        }

        if (videoShutter != null) {
            videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
        }

        // getString throws once the fragment is detached, and that would skip the UI reset below;
        // the catch lets cleanup go on.
        try {
            if (failed) {
                showToast(true, getString(R.string.error_camera_save));
            } else {
                showToast(getString(R.string.video_saved));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        setCaptureVisible(false);
        if (countdownSeconds > 0) {
            setTimerSeconds(CameraSettings.selectedIndex);
        }

        setRecordingUi(true);
    }

    private void handleKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                // While a guide is on screen, a hardware shutter or volume key closes the guide
                // instead of taking a picture.
                boolean guideVisible = getGuideFragment() != null;
                if (guideVisible) {
                    onBackPressed();
                    return;
                }

                if (videoMode) {
                    stopVideoCapture();
                } else {
                    takePhoto();
                }
                break;
            case KeyEvent.KEYCODE_ZOOM_IN:
                if (zoomEnabled) {
                    // A zoom key moves STEP_CHANGE levels, capped at maxZoom. Example: level 9
                    // with maxZoom 10 gives target 10; at 10 the check below fails and nothing
                    // changes.
                    targetZoom = Math.min(zoomLevel + STEP_CHANGE, maxZoom);
                    try {
                        // This check skips redrawing and the callback when the level is already at
                        // the limit.
                        if (zoomLevel < targetZoom) {
                            zoomLevel = (int) targetZoom;
                            zoomView.setZoomMode(10);
                            zoomView.setZoomLevel(zoomLevel);
                            zoomView.invalidate();
                            if (callback != null) {
                                callback.onZoomChanged(zoomLevel);
                            }

                            // Each key press cancels the pending reset and starts a new one, so
                            // the indicator hides 2 seconds after the last press.
                            if (filterDisposable != null && !filterDisposable.b()) {
                                filterDisposable.a();
                            }
                            filterDisposable = io.reactivex.b_2.a(2L, TimeUnit.SECONDS, io.reactivex.a.b.a_2.a()).a(() -> resetZoomIn());


                        }

                    } catch (Exception e) {
                    }
                }
                break;
            case KeyEvent.KEYCODE_ZOOM_OUT:
                if (zoomEnabled) {
                    // This is the mirror of zoom in, floored at level 0.
                    targetZoom = Math.max(zoomLevel - STEP_CHANGE, 0);
                    try {
                        if (zoomLevel > targetZoom) {
                            zoomLevel = (int) targetZoom;
                            zoomView.setZoomMode(10);
                            zoomView.setZoomLevel(zoomLevel);
                            zoomView.invalidate();
                            if (callback != null) {
                                callback.onZoomChanged(zoomLevel);
                            }

                            if (filterDisposable != null && !filterDisposable.b()) {
                                filterDisposable.a();
                            }
                            filterDisposable = io.reactivex.b_2.a(2L, TimeUnit.SECONDS, io.reactivex.a.b.a_2.a()).a(() -> resetZoomOut());

                        }

                    } catch (Exception e) {
                    }
                }
                break;

            default:
                break;
        }
    }

    private void resetZoomIn() throws Exception {
        zoomView.setZoomMode(11);
        zoomView.invalidate();
    }

    private void resetZoomOut() throws Exception {
        zoomView.setZoomMode(11);
        zoomView.invalidate();
    }

    private void updateTimer(long t) {
        if (timerText != null && date != null) {
            long elapsed = System.currentTimeMillis() - recordStartMillis;
            // Total recorded time is the time banked before the last pause plus the time since the
            // current run began; recordStartMillis is reset on every start and resume, so paused
            // intervals are never counted.
            long total = pausedDuration + elapsed;
            date.setTime(total);
            // computed from the duration itself so the device time zone does not shift it
            int hrs = (int) (total / 3600000L);
            // The clamp covers a negative total, which occurs only if the system clock moved back
            // after recordStartMillis was taken.
            if (hrs < 0) {
                hrs = 0;
            }

            String result = String.format("%02d:%02d:%02d", hrs, (int) (total / 60000L % 60),
                    (int) (total / 1000L % 60));
            timerText.setText(result);
        }
    }

    private void restoreCollageState() {
        if (cameraController != null) {
            if (collageView != null) {
                collageView.setSelPosition(0);
                collageView.setVisible(true);
            }
        }

        if (countdownSeconds > 0) {
            showCountdown(countdownSeconds);
        }

        if (callback != null) {
            callback.onCollageReady();
        }
    }

    private void showProgress(final boolean animate) {
        if (animating2) {
            return;
        }
        if (arcProgress != null) {
            // A GONE view has no layout, so it is made INVISIBLE first. The animation is posted so
            // it starts after the views have been measured.
            if (arcProgress.getVisibility() == View.GONE) {
                arcProgress.setVisibility(View.INVISIBLE);
                avatarImage.setVisibility(View.INVISIBLE);
            }
            arcProgress.post(() -> animateProgressVisibility(animate));
        }
    }

    private void animateProgressVisibility(boolean animate) {
        final ConstraintSet constraintSet = new ConstraintSet();
        arcProgress.setVisibility(View.VISIBLE);
        this.avatarImage.setVisibility(View.VISIBLE);
        // The animator scales from 0 to 1 to show the views, or from 1 to 0 to hide them. After a
        // hide, the progress is reset to 0 so the next show starts empty.
        ValueAnimator progressAnimator = ValueAnimator.ofFloat(animate ? 0f : 1f, animate ? 1f : 0f);
        progressAnimator.addUpdateListener(animation -> applyProgressScale(constraintSet, animation));
        progressAnimator.addListener(new android.animation.AnimatorListenerAdapter() {

            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animate) {
                    animateProgressToTarget();
                } else {
                    if (arcProgress != null) {
                        arcProgress.setVisibility(View.GONE);
                        arcProgress.setProgress(0);
                    }

                    if (avatarImage != null) {
                        avatarImage.setVisibility(View.GONE);
                    }
                }
            }
        });
        progressAnimator.setDuration(150);
        progressAnimator.start();
    }

    private void applyProgressScale(ConstraintSet constraintSet, ValueAnimator animation) {
        float scale = (Float) animation.getAnimatedValue();
        constraintSet.clone(rootLayout);
        constraintSet.setScaleX(arcProgress.getId(), scale);
        constraintSet.setScaleY(arcProgress.getId(), scale);
        constraintSet.setScaleX(this.avatarImage.getId(), scale);
        constraintSet.setScaleY(this.avatarImage.getId(), scale);
        constraintSet.applyTo(rootLayout);
    }

    private void animateProgressToTarget() {
        if (animating2) {
            return;
        }
        if (arcProgress != null) {
            // Listeners are removed from a running animator so its end callback cannot fire
            // showProgress(false) for an old target.
            if (layoutAnimator != null && layoutAnimator.isRunning()) {
                layoutAnimator.removeAllUpdateListeners();
                layoutAnimator.removeAllListeners();
            }
            // The animation starts from the value currently shown, so a change of target during a
            // run continues smoothly.
            layoutAnimator = ValueAnimator.ofInt(arcProgress.getProgress(), progressTarget);
            layoutAnimator.addUpdateListener(animation -> updateProgress(animation));
            layoutAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Reaching 100 hides the progress ring and avatar again.
                    if (progressTarget == 100) {
                        showProgress(false);
                    }
                }
            });
            layoutAnimator.setDuration(200);
            layoutAnimator.start();
        }
    }

    private void updateProgress(ValueAnimator animation) {
        if (arcProgress != null) {
            int progress = (Integer) animation.getAnimatedValue();
            arcProgress.setProgress(progress);
        }
    }

    protected boolean handleTouchFocus(MotionEvent e) {
        if (isGuideShowing()) {
            FragmentGuide guide = getGuideFragment();
            // The first tap only asks the guide to close. Focus is not handled until the guide
            // reports that it has exited.
            boolean exitNow = guide.requestExit();
            if (exitNow) {
                guideActive = false;
            }
            return true;
        }

        if (extraPanelShown) {
            hideExtraPanel(false);
            return true;
        }

        if (rPanelShown) {
            toggleRPanel(false);
            return true;
        }

        if (beautyEnabled) {
            toggleTopPanel(false);
            return true;
        }

        if (bottomOpen) {
            toggleBottomPanel(false);
            return true;
        }

        // Unlike the panels above, closing the zoom seekbar does not consume the tap, so the
        // checks below still run.
        if (collagePanelOpen) {
            toggleZoomSeekbar(false);
        }

        if (getFilterFragment() != null) {
            toggleFilterPanel(false);
            getFilterFragment().remove();
            return true;
        }

        // Focus is requested only when a callback exists to act on it, so the focus circle and the
        // camera stay in step.
        if (callback != null) {
            focusCircleView.setFocusState(301, (int) e.getX(), (int) e.getY());
            callback.onFocusTouch((int) e.getX(), (int) e.getY());
        }
        return true;
    }

    private void handleMessage(Message msg) {
        // Message 112 drives the countdown: arg1 is the number of seconds left, and 0 ends the
        // countdown and hides the label.
        if (msg.what == 112) {
            if (msg.arg1 == 0) {
                this.animating3 = false;
                this.rotateText.setVisibility(View.INVISIBLE);
                return;
            }
            this.animating3 = true;
            showCountdown(msg.arg1);
            playShotAnimation();
        }
    }

}
