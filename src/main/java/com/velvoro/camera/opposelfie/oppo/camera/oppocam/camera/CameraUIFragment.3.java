package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvaren.base.ui.ArcProgress;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.TouchableViewPager;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CollageView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CollagueIconView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.RotateTextView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VerticalSeekBar;

import java.text.SimpleDateFormat;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";
    private ConstraintLayout rootLayout;
    private View focusHint;
    private CollagueIconView collageIcon;
    private RoundedImageView avatarImage;
    private ScaleImageView flashButton, cameraSwitchButton, captureButton, settingsButton, moreButton;
    private TextView countdownText, timerText;
    private RotateTextView rotateText;
    private VerticalSeekBar verticalSeekBar;
    private NumberSeekbar beatSeekbar, beautySeekBar;
    private ScaleTextView modeText, modeButton, timerButton, flashButton2, brightnessButton, gridButton;
    private ArcProgress arcProgress;
    private CollageView collageView;

    private NumberSeekbar filterSeekBar;

    private TouchableViewPager modePager;
    private ImageView previewImage;
    private int bottomMargin;
    private float pagerMargin;
    private int maxHeight = 0;
    private SimpleDateFormat dateFormat;
    private Animation viewAnimation;

    private CompositeDisposable disposables = new CompositeDisposable();
    private Disposable recordDisposable;
    private Disposable pendingDisposable;


    private boolean extraPanelShown = false;
    private boolean beautyEnabled = false;
    private boolean optionsPanelShown = false;
    private boolean pausedFlag = false;
    private boolean filterHidden;
    private ObjectAnimator fadeInAnimator, blingAnimator;

    private FrameLayout frameCamera;
    private boolean animating, animating3, bottomOpen = false;
    private View bottomSubView;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private enum RecordState {
        RECORDING,
        PAUSED,
        IDLE
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setUpViews() {
        // 设置基本的参数
        if (getActivity() == null) {
            Crashlytics.logException(new Throwable("no activity"));
            return;
        }
        // The early return above keeps every helper and resource lookup below from running without
        // an activity, so no view is sized and no listener is attached in that case.
        final ScreenLayoutHelper helper = ScreenLayoutHelper.getInstance(getActivity());
        ConstraintSet set = new ConstraintSet();
        // The set starts as a copy of the current layout constraints, so only the sizes, margins
        // and pivots changed here differ from the XML layout, and none of them take effect until
        // applyTo runs.
        set.clone(rootLayout);
        set.setVisibility(focusHint.getId(), View.GONE);
        set.constrainHeight(bottomSubView.getId(), CameraSettings.barHeight);
        set.constrainHeight(moreButton.getId(), (int) CameraSettings.horizontalOffset);
        set.constrainHeight(cameraSwitchButton.getId(), (int) CameraSettings.horizontalOffset);
        set.constrainHeight(collageIcon.getId(), (int) CameraSettings.horizontalOffset);
        set.constrainHeight(settingsButton.getId(), (int) CameraSettings.horizontalOffset);
        set.constrainHeight(captureButton.getId(), CameraSettings.itemSize / 2);
        set.constrainHeight(modeButton.getId(), CameraSettings.barHeight);
        set.constrainHeight(modeText.getId(), CameraSettings.barHeight);
        set.constrainHeight(countdownText.getId(), (int) CameraSettings.horizontalOffset);
        int iconSize = (int) helper.toDp(34);
        set.constrainWidth(avatarImage.getId(), iconSize);
        set.constrainHeight(avatarImage.getId(), iconSize);
        set.constrainWidth(arcProgress.getId(), iconSize);
        set.constrainHeight(arcProgress.getId(), iconSize);
        int rotateSize = (int) helper.toDp(80);
        set.constrainWidth(rotateText.getId(), rotateSize);
        set.constrainHeight(rotateText.getId(), rotateSize);
        // With a bottom bar the timer text sits twice centerY above the bottom. Without one it
        // sits one itemSize above. The gone margin gets the same value, so the offset holds when
        // the view it is anchored to becomes GONE.
        set.setMargin(timerText.getId(), ConstraintSet.BOTTOM, CameraSettings.hasBottomBar ? CameraSettings.centerY * 2 : CameraSettings.itemSize);
        set.setGoneMargin(timerText.getId(), ConstraintSet.BOTTOM, CameraSettings.hasBottomBar ? CameraSettings.centerY * 2 : CameraSettings.itemSize);
        set.setMargin(rotateText.getId(), ConstraintSet.TOP, (int) CameraSettings.horizontalOffset);

        // The pivots are set to the centre of each square view (iconSize / 2 on both axes), so
        // rotation and scaling happen in place instead of around the top-left corner.
        set.setTransformPivot(arcProgress.getId(), iconSize / 2f, iconSize / 2f);
        set.setTransformPivot(avatarImage.getId(), iconSize / 2f, iconSize / 2f);
        set.setTransformPivot(rotateText.getId(), rotateSize / 2f, rotateSize / 2f);
        // maxHeight is the screen height minus half the item size and a fixed dp gap. For example,
        // with a screen height of 1920, an itemSize of 300 and toDp(126) returning 378, it is 1920
        // - 150 - 378 = 1392.
        maxHeight = (int) (CameraSettings.screenSize.y - (CameraSettings.itemSize / 2) - helper.toDp(126));

        // applyTo has to come after every set call above, because changes made to the set later
        // are not reflected in rootLayout.
        set.applyTo(rootLayout);

        // An interval of 0 is passed to the collage view here.
        collageView.setINTERVAL(0L);

        verticalSeekBar.setOnSeekBarChangeListener(seekBarListener);
        int thumbOffset = (int) helper.toDp(20);
        verticalSeekBar.setThumbOffset(thumbOffset);
        verticalSeekBar.setPadding(thumbOffset, 0, thumbOffset, 0);
        // The seek bar starts at 50 and half transparent. onSeekTouch makes it opaque only while a
        // finger is on it.
        verticalSeekBar.setProgressAndThumb(50);
        verticalSeekBar.setAlpha(0.5f);
        // The lambda only forwards to onSeekTouch, which decides whether the event is consumed.
        verticalSeekBar.setOnTouchListener((view, event) -> onSeekTouch(view, event));

        // 配置滑动条
        beatSeekbar.setVisibility(View.VISIBLE);
        beatSeekbar.setTypeface(ContextUtil.getTypeface(getContext()));
        beatSeekbar.setOnSeekBarChangeListener(startPointListener);
        beatSeekbar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb));
        beatSeekbar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek));
        beatSeekbar.setFontSize(helper.toDp(11));
        // Both number seek bars show "OFF" at zero and snap magnetically. They share
        // startPointListener, so that listener receives changes from either bar.
        beatSeekbar.setZero("OFF");
        beatSeekbar.setMagnetic(true);
        beatSeekbar.setBackgroundColor(0x77ffffff);
        beatSeekbar.setRangeColor(0xffffffff);

        beautySeekBar.setVisibility(View.VISIBLE);
        beautySeekBar.setTypeface(ContextUtil.getTypeface(getContext()));
        beautySeekBar.setOnSeekBarChangeListener(startPointListener);
        beautySeekBar.setFontSize(40);
        beautySeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb));
        beautySeekBar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek));
        beautySeekBar.setFontSize(helper.toDp(11));
        beautySeekBar.setZero("OFF");
        beautySeekBar.setMagnetic(true);
        beautySeekBar.setBackgroundColor(0x77ffffff);
        beautySeekBar.setRangeColor(0xffffffff);

        // The side padding centres one page of the mode pager and lets its neighbours peek in,
        // because clipToPadding is off. For example, a screen width of 1080 and a shutterHeight of
        // 200 give (1080 - 200) / 1.93 = 455 px on each side.
        int margin = (int) ((CameraSettings.screenSize.x - CameraSettings.shutterHeight) / 1.93f);
        modePager.setPadding(margin, 0, margin, 0);
        modePager.setClipToPadding(false);
        modePager.setPageMargin(0);
        // pagerMargin is the thumb drawable's intrinsic height plus the filter font size: the
        // vertical room the filter bar's thumb and label take.
        pagerMargin = ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb).getIntrinsicHeight()
                + getResources().getDimension(R.dimen.filter_sb_font_size);
        // bottomMargin compares the height of a 4:3 preview at full width with the space left
        // above the bottom item. For example, a width of 1080 and a height of 1920 with an
        // itemSize of 300 give 1440 - 1620 = -180, so the value can be negative.
        bottomMargin = (int) (CameraSettings.screenSize.x * 1.33333333333333) - (CameraSettings.screenSize.y - CameraSettings.itemSize);
        Math.abs(bottomMargin);

        filterSeekBar.setTypeface(ContextUtil.getTypeface(getContext()));
        filterSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
        filterSeekBar.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        filterSeekBar.setSuffix("%");
        filterSeekBar.setMagnetic(false);
        filterSeekBar.setRangeColor(0xffffffff);
        filterSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnStartPointChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                // Strength changes only when a FilterEffect instance exists. Otherwise the bar's
                // displayed value is not updated either.
                FilterEffect instance = FilterEffect.FilterEffectHolder.getInstance();
                if (instance != null) {
                    // The second argument, false, passed with the value that came from this same
                    // listener, keeps setValue from re-notifying the listener and so avoids a
                    // loop.
                    filterSeekBar.setValue((int) value, false);
                    instance.setStrength((int) value);
                    if (filterManager != null) {
                        filterManager.setCurrentStrength((int) value);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (filterManager != null) {
                    filterManager.favoriteCurrent();
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }
        });
    }

    /**
     * Down and up/cancel events are consumed so that the alpha toggles cleanly. All other actions
     * are handed to performClick, which keeps accessibility click handling intact.
     */
    private boolean onSeekTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            verticalSeekBar.setAlpha(1f);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            verticalSeekBar.setAlpha(0.5f);
            return true;
        } else {
            return view.performClick();
        }
    }

    @Override
    protected void enterAnim(final AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    protected void onPostEnterAnim() {
        // The base class hook runs first. Album data and the entered callback then follow, and the
        // switch to video mode happens only if the fragment was paused earlier.
        super.onPostEnterAnim();
        loadAlbumData();
        if (callback != null) {
            callback.onUiEntered();
        }
        if (pausedFlag) {
            switchToVideoMode();
        }
    }

    /**
     * The callback is stored through handleZoomMax, which only assigns the field. The intent and
     * filter manager must be set before the fragment is attached, so the views see them from the
     * start.
     */
    public static CameraUIFragment newInstance(Intent intent, CandyFilterManager manager, CameraCallback callback) {
        final CameraUIFragment fragment = new CameraUIFragment();
        fragment.setIntent(intent);
        fragment.handleZoomMax(callback);
        fragment.setFilterManager(manager);
        return fragment;
    }

    private PictureRatio cameraListener = null;

    /**
     * Both setters return this so that calls can be chained after newInstance.
     */
    public CameraUIFragment handleGuideAction(PictureRatio listener) {
        this.cameraListener = listener;
        return this;
    }

    private boolean touchShotEnabled = false;

    public CameraUIFragment setTouchShotEnabled(boolean enabled) {
        this.touchShotEnabled = enabled;
        return this;
    }

    private CameraCallback callback;

    public void handleZoomMax(CameraCallback callback) {
        this.callback = callback;
    }

    private CandyFilterManager filterManager;

    /**
     * When the manager is replaced, any open filter fragment is closed and removed first, so it
     * does not keep using the old manager.
     */
    public void setFilterManager(CandyFilterManager manager) {
        if (getFilterFragment() != null) {
            toggleFilterPanel(false);
            getFilterFragment().remove();
        }
        this.filterManager = manager;
    }


    private boolean rPanelShown = false;

    private Intent intent;

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == null) {
            Logger.error("!! error");
            return false;
        }
        switch (v.getId()) {
            case R.id.btn_shot:
                if (callback != null) {
                    callback.changeCaptureMode(CaptureMode.VIDEO, true);
                    return true;
                }
                // Without a callback the long press is logged and reported as not handled.
                Crashlytics.logException(new Throwable("callback is null"));
                break;
        }
        return false;
    }

    @Override
    protected void onClickView(View view) {
        super.onClickView(view);
        // Clicks are ignored while either animation flag is set, so a panel toggle cannot start in
        // the middle of a running transition.
        if (animating3) {
            return;
        }
        if (animating) {
            return;
        }

        if (view == null) {
            Logger.error("!! error");
            return;
        }
        // While a guide is showing, any click only tries to dismiss it and never reaches the
        // button's own action. The filter is marked visible again only if the dismiss succeeds.
        if (isGuideShowing()) {
            if (getGuideFragment().dismiss()) {
                filterHidden = false;
            }
            return;
        }
        switch (view.getId()) {
            case R.id.btn_album:
                resetCaptureState(false);
                break;
            case R.id.btn_filter:
                hideSettingsPanel();
                break;
            case R.id.btn_cykik:
                toggleBottomPanel(!bottomOpen);
                break;
            case R.id.btn_setting:
                if (callback != null) {
                    callback.onSettingClicked();
                }
                // falls through: opening the settings also toggles the extra panel
            case R.id.btn_more:
                toggleExtraPanel(!extraPanelShown);
                break;
            case R.id.btn_change_ratio:
                toggleRPanel(!rPanelShown);
                break;
            case R.id.btn_beauty:
                toggleTopPanel(!beautyEnabled);
                break;

            case R.id.beauty_guide:
                toggleTopPanel(true);
                break;
            case R.id.cykik_guide:
                toggleBottomPanel(true);
                break;
            case R.id.filter_guide:
                showFilterSettings();
                break;
            case R.id.btn_flash:
                if (callback != null) {
                    callback.onFlashClicked();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            case R.id.btn_brightness:
                if (callback != null) {
                    callback.onBrightnessClicked();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            case R.id.btn_shot:
                resetZoomOut();
                break;
            case R.id.btn_video_shot:
                resetZoomIn();
                break;
            case R.id.btn_timer:
                if (callback != null) {
                    callback.onTimerClicked();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            case R.id.btn_video_save:
                if (callback != null) {
                    callback.onVideoSaveClicked();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            case R.id.btn_video_cancel:
                requestOptionsPanel(!optionsPanelShown);
                break;
            case R.id.btn_touch_shot:
                if (callback != null) {
                    callback.onTouchShotClicked();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            case R.id.btn_vignette:
                if (callback != null) {
                    callback.onVignetteClicked();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            case R.id.btn_grid:
                if (callback != null) {
                    callback.onGridClicked();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            case R.id.btn_random:
                if (callback != null) {
                    callback.onRandomClicked();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            case R.id.btn_filter_setting:
                showFilterSettings();
                break;
            case R.id.btn_filter_setting2:
                showFilterSettings();
                break;
            case R.id.btn_show_result:
                if (callback != null) {
                    callback.onShowResultClicked();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            case R.id.btn_sticker:
                setCaptureEnabled(false);
                break;
            case R.id.btn_home:
                returnHome();
                break;

            case R.id.btn_switch_cam:
                triggerShutter();
                break;
            // These two ids come from the engine library's R class, not this app's R, so they
            // refer to views defined there.
            case com.elvaren.android.engine.R.id.btn_ok:
                // The options panel is closed before the extra panel is shown again and the
                // callback is told, so the two panels are not open at the same time.
                if (optionsPanelShown) {
                    requestOptionsPanel(false);
                }
                setExtraPanelVisible(true);
                if (callback != null) {
                    callback.onOkClicked();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            case com.elvaren.android.engine.R.id.btn_agree:
                notifyListenerReady();
                break;
            case R.id.zh_layer:
                // A tap on this layer only closes the options panel, and does nothing when the
                // panel is already hidden.
                if (optionsPanelShown) {
                    requestOptionsPanel(false);
                }
                break;
            default:
                break;
        }
    }
}
