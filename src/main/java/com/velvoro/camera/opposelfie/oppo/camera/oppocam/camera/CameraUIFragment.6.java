package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.util.EventBus;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.fragment.FragmentGuide;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VideoShutterView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.PrepareStackNextEvent;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";
    private CompositeDisposable disposables = new CompositeDisposable();
    private CompositeDisposable lifecycleDisposables = new CompositeDisposable();
    private SimpleDateFormat dateFormat;
    private Date date;
    private PictureRatio cameraListener = null;
    private CameraCallback callback;
    private CameraState state = CameraState.IDLE;
    private boolean extraPanelShown = false;
    private boolean rPanelShown = false;
    private boolean beautyEnabled = false;
    private boolean bottomOpen = false;
    private boolean collagePanelOpen = false;
    private boolean animating;

    private RoundedImageView avatarImage;
    private ScaleImageView captureButton;
    private ConstraintLayout rootLayout;
    private ConstraintLayout optionsPanel;
    private ScaleTextView modeText;
    private RecyclerView filterList;
    private ImageView ratioBalloonTail;
    private ImageView filterFavorIcon;
    private ImageView filterSettingTail;
    private ImageView beautyTail;
    private ImageView shotModeTail;
    private ScaleTextView effectButton;
    private ScaleTextView gridButton;
    private ScaleTextView brightnessButton;
    private ScaleTextView conshotView;
    private ScaleTextView labelView;
    private ScaleTextView timerButton;
    private ScaleTextView socialFrame;
    private ScaleTextView filterSettingButton;
    private ScaleTextView settingButton;
    private TextView filterLabelText;
    private FaceDetectResult cameraController;
    private VideoShutterView videoShutter;
    private int progressTarget = 0;
    private ObjectAnimator fadeAnimator;
    private ObjectAnimator blingAnimator;
    private ObjectAnimator gridAnimator;
    private ObjectAnimator bottomSlideAnimator;
    private ObjectAnimator fadeAnimator2;
    private ObjectAnimator rightSlideAnimator;
    private ObjectAnimator fadeInAnimator;
    private int newPhotoCount;
    private ValueAnimator layoutAnimator;
    private boolean videoMode = false;
    private GestureDetector gestureDetector;
    private Disposable recordDisposable;
    private Boolean is533User;
    private Boolean fastFlashEnabled;
    private boolean animating3;
    private boolean touchShotEnabled = false;
    private int countdownSeconds;
    private FragmentGuide.GuideState guideListener;
    private boolean lastReached;
    private int videoCount;
    private Disposable shutterDisposable;
    private Disposable filterDisposable;

    @Override
    public void onStart() {
        super.onStart();
        // All bus subscriptions live in lifecycleDisposables so they can be dropped together,
        // apart from the per-use disposables.
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ModeEntryEvent.class, this::onModeEntry));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ShotRatioEvent.class, this::onShotRatio));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.DelayEvent.class, this::onDelay));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.SizeEvent.class, this::onSize));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ShotListEvent.class, this::onShotList));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.BitmapEvent.class, this::onBitmap));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FocusedEvent.class, this::onFocused));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.SaveEvent.class, this::onSave));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.RecordEvent.class, this::onRecord));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.CounterEvent.class, this::onCounter));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ShotRequestEvent.class, this::onShotRequest));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ModeHolderEvent.class, this::onModeHolder));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ImageUrisEvent.class, this::onImageUris));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.StateChangedEvent.class, this::onStateChanged));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ScanEvent.class, this::onScan));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.CaptureEvent.class, this::onCapture));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.IdHolderEvent.class, this::onIdHolder));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.MessageEvent.class, this::onMessage));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.PauseStateEvent.class, this::onPauseState));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ErrorEvent.class, this::onError));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.OrientationEvent.class, this::onOrientation));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ReadyEvent.class, this::onReady));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ZoomEvent.class, this::onZoom));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FlashRequestEvent.class, this::onFlashRequest));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FlashStateEvent.class, this::onFlashState));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.VisibilityEvent.class, this::onVisibility));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.BooleanEvent.class, this::onBoolean));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ToggleEvent.class, this::onToggle));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.CaptureSettingsEvent.class, this::onCaptureSettings));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.PreviewEvent.class, this::onPreview));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ZoomCallbackEvent.class, this::onZoomCallback));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ActivityResultEvent.class, this::onActivityResultEvent));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.RangeEvent.class, this::onRange));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.LevelEvent.class, this::onLevel));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FocusCallbackEvent.class, this::onFocusCallback));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.ShutterEvent.class, this::onShutter));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(PrepareStackNextEvent.class, this::onPrepareStack));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.NamedFlagEvent.class, this::onNamedFlag));
        lifecycleDisposables.add(EventBus.getInstance().subscribe(CameraEvents.FilterEvent.class, this::onFilterEvent));
    }

    private void onModeEntry(CameraEvents.ModeEntryEvent e) throws Exception {
        applyModeEntry(e.getMode(), e.isEnabled());
    }

    private void onShotRatio(CameraEvents.ShotRatioEvent e) throws Exception {
        applyShotRatio(e.getRatio(), e.getInfo());
    }

    private void onDelay(CameraEvents.DelayEvent e) throws Exception {
        handleDelay(e);
    }

    private void onSize(CameraEvents.SizeEvent e) throws Exception {
        applySize(e.getSize());
    }

    private void onShotList(CameraEvents.ShotListEvent event) throws Exception {
        onPhotoCountUpdate(event.getCount(), event.getNames(), event.getPaths(), event.isSaved());
    }

    private void onBitmap(CameraEvents.BitmapEvent e) throws Exception {
        // The countdown is shown only outside debug builds, and only when a positive delay is set.
        if (!CameraSettings.isDebug && countdownSeconds > 0) {
            showCountdown(countdownSeconds);
        }
        // Both flags are Booleans so that null means "not read yet". Each is read from preferences
        // once, on first use, and then cached in the field.
        if (is533User == null)
            is533User = getPref().getBoolean("is533User", false);
        if (fastFlashEnabled == null)
            fastFlashEnabled = getPref().getBoolean("pref_is_fast_flash", false);
        if (fastFlashEnabled) {
            // The whole condition reduces to !CameraSettings.isDebug, so in the fast-flash branch
            // is533User has no effect and the progress step runs in every non-debug build.
            if (!is533User && !CameraSettings.isDebug || !CameraSettings.isDebug) {
                progressTarget = 60;
                animateProgressToTarget();
            }
        } else {
            // Without fast flash, this is skipped only when the user is a 533 user and the build
            // is a debug build; any other combination advances the progress.
            if (!is533User || !CameraSettings.isDebug) {
                progressTarget = 60;
                animateProgressToTarget();
            }
        }
    }

    private void onFocused(CameraEvents.FocusedEvent event) throws Exception {
        toggleControls(event.isFocused());
    }

    private void onSave(CameraEvents.SaveEvent e) throws Exception {
        pauseRecording();
    }

    private void onRecord(CameraEvents.RecordEvent e) throws Exception {
        resumeRecording();
    }

    private void onCounter(CameraEvents.CounterEvent event) throws Exception {
        handleKeyCode(event.getCounter());
    }

    private void onShotRequest(CameraEvents.ShotRequestEvent e) throws Exception {
        handleShotRequest(e);
    }

    private void onModeHolder(CameraEvents.ModeHolderEvent e) throws Exception {
        if (is533User == null)
            is533User = getPref().getBoolean("is533User", false);
        if (fastFlashEnabled == null)
            fastFlashEnabled = getPref().getBoolean("pref_is_fast_flash", false);
        if (fastFlashEnabled) {
            // Same reduction as in onBitmap: this branch depends only on the build not being
            // debug. The thumbnail and the 20% progress step are shown together.
            if (!is533User && !CameraSettings.isDebug || !CameraSettings.isDebug) {
                Bitmap src = e.getInfo().bitmap;
                if (src != null && !src.isRecycled()) {
                    // The preview bitmap is scaled to a 43dp square for the avatar. Scaling
                    // without filtering keeps it cheap. A recycled or absent source leaves the old
                    // avatar but still starts the progress.
                    int sr = (int) ScreenLayoutHelper.getInstance(getActivity()).dpToPixel(43f);
                    Bitmap bt = Bitmap.createScaledBitmap(src, sr, sr, false);
                    avatarImage.setImageBitmap(bt);
                }
                // Progress moves through three stages: 20 when the shot is held here, 60 when the
                // bitmap arrives, and 100 once the image URIs are known.
                progressTarget = 20;
                setProgressVisible(true);
            }
        } else {
            if (!is533User || !CameraSettings.isDebug) {
                Bitmap src = e.getInfo().bitmap;
                if (src != null && !src.isRecycled()) {
                    int sr = (int) ScreenLayoutHelper.getInstance(getActivity()).dpToPixel(43f);
                    Bitmap bt = Bitmap.createScaledBitmap(src, sr, sr, false);
                    avatarImage.setImageBitmap(bt);
                }
                progressTarget = 20;
                setProgressVisible(true);
            }
        }
        // grid shots count twice
        if (CameraSettings.isGrid)
            newPhotoCount++;
        newPhotoCount++;
        setGalleryBadgeVisible(true);
    }

    private void onImageUris(CameraEvents.ImageUrisEvent e) throws Exception {
        // A new set of image URIs clears these flags before the final 100% progress step.
        lastReached = false;
        animating3 = false;
        if (is533User == null)
            is533User = getPref().getBoolean("is533User", false);
        if (fastFlashEnabled == null)
            fastFlashEnabled = getPref().getBoolean("pref_is_fast_flash", false);
        if (fastFlashEnabled) {
            // Again this reduces to !CameraSettings.isDebug.
            if (!is533User && !CameraSettings.isDebug || !CameraSettings.isDebug) {
                progressTarget = 100;
                animateProgressToTarget();
            }
        } else {
            if (!is533User || !CameraSettings.isDebug) {
                progressTarget = 100;
                animateProgressToTarget();
            }
        }
    }

    private void onStateChanged(CameraEvents.StateChangedEvent event) throws Exception {
        restoreCollageState();
    }

    private void onScan(CameraEvents.ScanEvent e) throws Exception {
        startRecording();
    }

    private void onCapture(CameraEvents.CaptureEvent e) throws Exception {
        stopRecording();
    }

    private void onIdHolder(CameraEvents.IdHolderEvent event) throws Exception {
        setTimerValue(event.getId());
    }

    private void onMessage(CameraEvents.MessageEvent event) throws Exception {
        handleMessage(event.getMessage());
    }

    private void onPauseState(CameraEvents.PauseStateEvent event) throws Exception {
        updateConshot(false, event.isPaused());
    }

    private void onError(CameraEvents.ErrorEvent e) throws Exception {
        handleCameraError();
    }

    private void onOrientation(CameraEvents.OrientationEvent e) throws Exception {
        showSecondCameraGuide();
    }

    private void onReady(CameraEvents.ReadyEvent event) throws Exception {
        setEffectEnabled(event.isReady());
    }

    private void onZoom(CameraEvents.ZoomEvent event) throws Exception {
        updateGridIcon(event.getZoom());
    }

    private void onFlashRequest(CameraEvents.FlashRequestEvent event) throws Exception {
        applyFlashMode(event.getFlashMode(), event.isAutoFocus());
    }

    private void onFlashState(CameraEvents.FlashStateEvent e) throws Exception {
        applyFlashState(e.getFlashMode(), e.isEnabled(), e.isTorchOn());
    }

    private void onVisibility(CameraEvents.VisibilityEvent e) throws Exception {
        setLabelAlpha(e.isVisible());
    }

    private void onBoolean(CameraEvents.BooleanEvent event) throws Exception {
        setZoomPanelActive(event.isValue());
    }

    private void onToggle(CameraEvents.ToggleEvent event) throws Exception {
        showGreeting(event.isEnabled());
    }

    private void onCaptureSettings(CameraEvents.CaptureSettingsEvent e) throws Exception {
        // The stored flag is the inverse of the event's flag: an enabled event turns touch shot
        // off.
        touchShotEnabled = !e.isEnabled();
        applyPictureRatio(e.getPictureRatio(), cameraController);
    }

    private void onPreview(CameraEvents.PreviewEvent e) throws Exception {
        updatePreview();
    }

    private void onZoomCallback(CameraEvents.ZoomCallbackEvent e) throws Exception {
        // The subtraction must mirror the increment in onModeHolder. If CameraSettings.isGrid
        // changes between the two events, the count is off by one, in either direction.
        newPhotoCount -= CameraSettings.isGrid ? 2 : 1;
        // In video mode the badge follows videoCount instead of the photo count, so a leftover
        // photo count does not show a badge while recording video.
        setGalleryBadgeVisible(videoMode ? (videoCount > 0) : (newPhotoCount > 0));
    }

    private void onActivityResultEvent(CameraEvents.ActivityResultEvent e) throws Exception {
        onActivityResult(e.getRequestCode(), e.getResultCode(), e.getData());
    }

    private void onRange(CameraEvents.RangeEvent e) throws Exception {
        rotateViews(e.getMax());
    }

    private void onLevel(CameraEvents.LevelEvent event) throws Exception {
        updateBeatSeekbar(event.getLevel());
    }

    private void onFocusCallback(CameraEvents.FocusCallbackEvent e) throws Exception {
        dimScreen();
    }

    private void onShutter(CameraEvents.ShutterEvent event) throws Exception {
        restoreBrightness();
    }

    private void onPrepareStack(PrepareStackNextEvent event) throws Exception {
        runNextPending(event.getStack());
    }

    private void onNamedFlag(CameraEvents.NamedFlagEvent event) throws Exception {
        showToast(event.isSelected(), event.getName());
    }

    private enum CameraState {
        RECORDING,
        PAUSED,
        IDLE
    }

    private void closePanels() {
        // While the guide is showing, or once lastReached is set, no panel is touched and the
        // callback is not notified.
        if (isGuideShowing())
            return;
        if (lastReached)
            return;
        if (beautyEnabled)
            toggleTopPanel(false);
        if (collagePanelOpen)
            toggleZoomSeekbar(false);
        // The shot-mode panel is hidden before the filter fragment is removed, matching the order
        // used in handleRecordButton.
        if (getFilterFragment() != null) {
            toggleShotModePanel(false);
            getFilterFragment().remove();
        }
        if (bottomOpen)
            toggleBottomPanel(false);
        if (extraPanelShown)
            toggleExtraPanel(false);
        if (rPanelShown)
            toggleRightPanel(false);
        if (callback != null)
            callback.q();
        else
            Crashlytics.logException(new Throwable("callback is null"));
    }

    private void handleRecordButton() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Video capture is refused while the phone is ringing or in a call. Without a
        // TelephonyManager, the check is skipped and recording proceeds.
        if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            showToast(true, (getString(R.string.cant_capture_video_during_call)));
        } else {
            // Taps are ignored while the shutter is still animating, so one press cannot trigger
            // two state changes.
            if (videoShutter != null && videoShutter.isAnimating()) {

            } else {
                // Every open panel and the filter fragment are closed before the recording
                // command, so none of them stays over the preview while recording.
                if (rPanelShown) {
                    toggleRightPanel(false);
                }
                if (extraPanelShown)
                    toggleExtraPanel(false);
                if (bottomOpen)
                    toggleBottomPanel(false);
                if (beautyEnabled)
                    toggleTopPanel(false);
                if (collagePanelOpen)
                    toggleZoomSeekbar(false);
                if (getFilterFragment() != null) {
                    toggleShotModePanel(false);
                    getFilterFragment().remove();
                }
                if (videoShutter != null) {
                    // The shutter's current mode picks the command: NORMAL starts recording, PAUSE
                    // maps to v() and RESUME to w(). With no shutter view, nothing is sent.
                    switch (videoShutter.getMode()) {
                        case NORMAL:
                            // A missing callback is logged rather than thrown, so the tap is
                            // dropped without crashing. closePanels does the same.
                            if (callback != null)
                                callback.r();
                            else
                                Crashlytics.logException(new Throwable("callback is null"));
                            break;
                        case PAUSE:
                            if (callback != null)
                                callback.v();
                            else
                                Crashlytics.logException(new Throwable("callback is null"));
                            break;
                        case RESUME:
                            if (callback != null)
                                callback.w();
                            else
                                Crashlytics.logException(new Throwable("callback is null"));
                            break;
                    }
                }
            }
        }
    }

    private void toggleRightPanel(boolean enabled) {
        animating = true;
        // The extra panel is closed first, so the two panels are never faded in together.
        if (extraPanelShown)
            toggleExtraPanel(false);
        // Without these views the method returns before rPanelShown is changed, so the stored
        // state still matches what is on screen.
        if (ratioBalloonTail == null || filterList == null || rootLayout == null) {
            Crashlytics.logException(new Throwable("view is null"));
            return;
        }
        rPanelShown = enabled;
        // A GONE view takes no part in layout. Switching it to INVISIBLE first makes it get
        // measured and placed before the posted runnable runs, while it still isn't drawn.
        if (ratioBalloonTail.getVisibility() == View.GONE) {
            ratioBalloonTail.setVisibility(View.INVISIBLE);
        }
        if (filterList.getVisibility() == View.GONE) {
            filterList.setVisibility(View.INVISIBLE);
        }
        // Post the code to run after layout
        filterList.post(new Runnable() {
            @Override
            public void run() {
                filterList.setVisibility(View.VISIBLE);
                ratioBalloonTail.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                // Create Alpha Animation
                ValueAnimator fadeAnimator = ValueAnimator.ofFloat(
                        enabled ? 0f : 1f,
                        enabled ? 1f : 0f
                );
                fadeAnimator.setDuration(250L);
                fadeAnimator.addUpdateListener(animatorFloat -> applyAlpha(set, animatorFloat));
                fadeAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // rPanelShown is read when the fade ends, not when it starts. If the panel
                        // was reopened during a closing fade, the views stay visible.
                        if (!rPanelShown && filterList != null) {
                            filterList.setVisibility(View.GONE);
                            ratioBalloonTail.setVisibility(View.GONE);
                        }
                        animating = false;
                    }
                });
                fadeAnimator.start();
            }

            // Apply Alpha Value
            private void applyAlpha(ConstraintSet set, ValueAnimator animatorFloat) {
                float alpha = (float) animatorFloat.getAnimatedValue();
                // The set is re-cloned from rootLayout on every frame, so constraint changes made
                // elsewhere during the 250 ms fade are kept instead of being overwritten by a
                // stale copy.
                set.clone(rootLayout);
                set.setAlpha(filterList.getId(), alpha);
                set.setAlpha(ratioBalloonTail.getId(), alpha);
                set.applyTo(rootLayout);
            }
        });
    }

    private void toggleCaptureMode(boolean videoMode) {
        animating = true;
        if (captureButton == null || videoShutter == null || rootLayout == null) {
            Crashlytics.logException(new Throwable("view is null"));
            return;
        }
        // As in toggleRightPanel, both views are moved from GONE to INVISIBLE so that both are
        // laid out before the cross-fade starts.
        if (captureButton.getVisibility() == View.GONE) {
            captureButton.setVisibility(View.INVISIBLE);
        }
        if (videoShutter.getVisibility() == View.GONE) {
            videoShutter.setVisibility(View.INVISIBLE);
        }
        // Post the code to run after layout
        videoShutter.post(new Runnable() {
            @Override
            public void run() {
                captureButton.setVisibility(View.VISIBLE);
                videoShutter.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                // Create Alpha Animation
                ValueAnimator fadeAnimator = ValueAnimator.ofFloat(
                        videoMode ? 0f : 1f,
                        videoMode ? 1f : 0f
                );
                fadeAnimator.setDuration(250L);
                fadeAnimator.addUpdateListener(animatorFloat -> applyAlpha(set, animatorFloat));
                fadeAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // Both buttons are disabled for the whole fade, so a tap cannot start a
                        // capture or a recording mid-switch. The shutter is also reset to NORMAL,
                        // so a paused or resumed state is not carried across.
                        if (videoShutter != null) {
                            videoShutter.setEnabled(false);
                            if (videoShutter.getMode() != VideoShutterView.ModeVideoShutter.NORMAL) {
                                videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
                            }
                        }
                        if (captureButton != null) {
                            captureButton.setEnabled(false);
                        }
                    }


                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (videoShutter != null) {
                            // The shutter's enabled state comes from the fragment's videoMode
                            // field, while its visibility and the capture button use the method's
                            // parameter. The two must agree when the fade ends.
                            videoShutter.setEnabled(CameraUIFragment.this.videoMode);
                            // The shutter is removed from layout only after it has faded out. The
                            // capture button stays VISIBLE either way.
                            if (!videoMode) videoShutter.setVisibility(View.GONE);
                        }
                        if (captureButton != null) {
                            captureButton.setEnabled(!videoMode);
                        }
                        animating = false;
                    }
                });
                fadeAnimator.start();
            }

            // Apply Alpha Value
            private void applyAlpha(ConstraintSet set, ValueAnimator animatorFloat) {
                float alpha = (float) animatorFloat.getAnimatedValue();
                set.clone(rootLayout);
                set.setAlpha(videoShutter.getId(), alpha);
                // This is a cross-fade: the shutter takes alpha a and the capture button takes 1 -
                // a. Example: at a = 0.3 the shutter is at 0.3 and the button at 0.7.
                set.setAlpha(captureButton.getId(), 1f - alpha);
                set.applyTo(rootLayout);
            }
        });
    }
}
