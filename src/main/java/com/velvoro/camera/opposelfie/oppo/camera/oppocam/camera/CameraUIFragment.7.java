package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.effect.FilterItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.RotateTextView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VideoShutterView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.ZoomView;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    public static String TAG = "CameraUIFragment";

    private ConstraintLayout rootLayout;
    private FrameLayout frameCamera;
    private View overlayView;
    private ScaleImageView mainButton;
    private ScaleImageView moreButton;
    private ScaleImageView switchButton;
    private ScaleImageView albumButton;
    private ScaleImageView beautyButton;
    private ScaleImageView stickerButton;
    private ScaleImageView blingButton;
    private ScaleImageView filterButton;
    private ScaleImageView randomButton;
    private ScaleImageView addFilterButton;
    private TextView timerText;

    private ZoomView zoomView;
    private NumberSeekbar beautySeekBar;

    private RotateTextView rotateText;
    private ScaleTextView previewButton;
    private ScaleTextView effectButton;
    private ScaleTextView gridButton;
    private ScaleTextView flashButton;
    private ScaleTextView timerButton;
    private ScaleTextView modeButton;
    private ScaleTextView modeText;

    private TouchableViewPager modePager;
    private RecyclerView filterList;
    private VideoShutterView videoShutter;

    private int newPhotoCount;
    private int videoCount;

    private boolean timerAnimating;

    private int countdownSeconds;

    private CandyFilterManager filterManager;
    private boolean optionsVisible;
    private boolean timerActive;
    private CollageMenu collageMenu;
    private ShotModeAdapter shotModeAdapter;
    private FilterItem currentFilter;

    private ObjectAnimator gridAnimator;
    private ValueAnimator valueAnimator;
    private Disposable modeSwitchDisposable;
    private Disposable recordDisposable;
    private AnimatorSet shotAnimSet;
    private AnimatorSet delayedAnimSet;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator translateAnimator;
    private ObjectAnimator alphaAnimator;
    private CompositeDisposable disposables = new CompositeDisposable();
    private CompositeDisposable lifecycleDisposables = new CompositeDisposable();
    /**
     * Stays null until a ratio is applied for the first time.
     */
    private PictureRatio pictureRatio = null;
    private boolean zoomSeekbarShown = false;
    // UI state
    private boolean darkTheme = false;
    private boolean fullScreen = false;
    private boolean videoMode = false;
    private boolean albumNew = false;
    private boolean blingOn = false;
    private boolean filterEnabled = false;
    private int maxHeight = 0;

    private CameraPageFragment.PageClickListener pageClickListener = new CameraPageFragment.PageClickListener() {
        @Override
        public void onPageClick(int position) {
            if (modePager != null) {
                modePager.setCurrentItem(position, true);
            }
        }
    };

    // Capture state
    private enum CameraState {
        RECORDING,
        PAUSED,
        IDLE
    }

    /**
     * A special filter hides the zoom seekbar; any other filter shows it again.
     */
    private void onFilterEvent(CameraEvent.FilterState filterInfo) throws Exception {
        filterEnabled = filterManager.isSpecialFilterId(filterInfo.getFilterInfo().getFilterId());
        toggleZoomSeekbar(!filterEnabled);
        applyFilterState(filterInfo.getFilterInfo());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Pausing resets the beauty level to zero and turns bling off, so neither carries over after
     * resume.
     */
    @Override
    public void onPause() {
        if (beautySeekBar != null) {
            beautySeekBar.setValue(0.0);
            blingOn = false;
            setBlingIcon(false);
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Subscriptions tied to the started state are cleared on stop; the other disposable set is
        // left alone here.
        lifecycleDisposables.clear();
    }

    /**
     * Only state 4 changes the shutter, switching it to its pause look with touch animation on.
     */
    private void updateShutterMode(int cameraState) {
        if (cameraState == 4) {
            if (videoShutter != null) {
                videoShutter.setTouchAnimation(true);
                videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
            }
        }
    }

    private void onPhotoCountUpdate(int count, ArrayList<String> photos, ArrayList<String> videos,
                                    boolean refresh) {
        // Only event code 11 changes the counter; other codes and the photo and video lists are
        // ignored here.
        if (count == 11) {
            boolean saveToAlbum = CameraSettings.saveToAlbum;
            // Two files per shot when the original is saved as well
            newPhotoCount -= CameraSettings.saveOriginal ? 2 : 1;

            setAlbumIcon(newPhotoCount > 0);
            refreshPhotoCounter(true);
        }
    }

    private List<CameraPageFragment> acquireData() {
        PhotoVideoShotModes photoVideoShotMode = new PhotoVideoShotModes();
        return photoVideoShotMode.getShotModes(getActivity(), pageClickListener);
    }

    /**
     * Runs and removes the most recently pushed task; an empty stack is a no-op.
     */
    private void runNextPending(Stack<Runnable> stack) {
        if (stack.size() > 0) {
            stack.pop().run();
        }
    }

    /**
     * Switches the UI between photo and video capture. When delayed is true, the control refresh
     * is deferred instead of run at once.
     */
    private void setCaptureMode(CaptureMode mode, boolean delayed) {
        if (zoomSeekbarShown) {
            toggleZoomSeekbar(false);
        }
        // An open filter panel is hidden and removed before switching, so it never carries over
        // into the other mode.
        if (findFilterFragment() != null) {
            setFilterPanelVisible(false);
            findFilterFragment().remove();
        }
        videoMode = mode == CaptureMode.VIDEO;
        // Entering video mode clears any active filter and forces picture preview off, with the
        // preview button dimmed and disabled; photo mode reads the preview choice back from the
        // stored "isPreviewPicture2" flag, defaulting to false.
        if (videoMode) {
            if (currentFilter != null) {
                applyFilterState((FilterItem) null);
            }
            setAlbumIcon(videoCount > 0);
            CameraSettings.previewPicture = false;
            if (previewButton != null) {
                previewButton.setButtonEnabled(false);
                previewButton.setAlpha(0.4f);
            }
        } else {
            setAlbumIcon(newPhotoCount > 0);
            CameraSettings.previewPicture = getPref().getBoolean("isPreviewPicture2", false);
            if (previewButton != null) {
                if (CameraSettings.previewPicture) {
                    previewButton.setAlpha(1f);
                } else {
                    previewButton.setAlpha(0.4f);
                }
                previewButton.setButtonEnabled(true);
            }
        }
        // Page 0 is the photo mode and page 1 is the video mode; the pager has to stay in step
        // with videoMode.
        modePager.setCurrentItem(videoMode ? 1 : 0);
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        // In video mode the filter list wraps its content; in photo mode it stretches to its
        // constraints.
        set.constrainWidth(filterList.getId(), videoMode ? ConstraintSet.WRAP_CONTENT : ConstraintSet.MATCH_CONSTRAINT);
        set.applyTo(rootLayout);
        setVideoModeUi(videoMode);
        if (collageMenu != null) {
            collageMenu.setCollageOption(!videoMode ? CollageMenu.CollageOption.includeCollage
                    : CollageMenu.CollageOption.excludeCollage);
        }
        // The delayed path refreshes the capture controls 300 ms later on the main thread, letting
        // the pager and layout changes above settle first; the subscription is kept in
        // modeSwitchDisposable.
        if (delayed) {
            modeSwitchDisposable = Completable.timer(300L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribe(this::refreshCapture);
        } else {
            updateCaptureControls();
        }
    }

    private void refreshCapture() throws Exception {
        if (videoMode) {
            showVideoControls();
        } else {
            showPhotoControls();
        }
    }

    /**
     * Applies a picture ratio and restyles the controls to match. A null ratio still replaces the
     * stored ratio but changes nothing else on screen.
     */
    private void applyPictureRatio(PictureRatio ratio, FilterItem filter) {
        PictureRatio previousRatio = pictureRatio;
        pictureRatio = ratio;
        if (ratio != null) {
            switch (ratio) {
                case PIC_1X1:
                    // 1:1 uses dark icons; 4:3 and full use light icons for the main, more and
                    // switch buttons, while the other buttons and texts switch only in full
                    // screen.
                    darkTheme = false;
                    fullScreen = false;
                    break;
                case PIC_4X3:
                    darkTheme = true;
                    fullScreen = false;
                    break;
                case PIC_FULL:
                    darkTheme = true;
                    fullScreen = true;
                    break;
                default:
                    break;
            }
            applyFilterState(filter);
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            double width = CameraSettings.screenSize.x;
            // Height is screen width times the ratio, e.g. a 1080 px wide screen gives 1920 px for
            // full, 1440 px for 4:3 and 1080 px for 1:1 before the square offset.
            double aspect = ratio == PictureRatio.PIC_FULL ? 1.77777777777778
                    : ratio == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1.0;
            int height = (int) (width * aspect)
                    + (ratio == PictureRatio.PIC_1X1 ? (int) CameraSettings.squareOffset : 0);
            // The frame height is capped at maxHeight, so a tall ratio on a short screen never
            // pushes the camera frame past the available space.
            set.constrainHeight(frameCamera.getId(), height > maxHeight ? maxHeight : height);
            set.applyTo(rootLayout);
            if (moreButton != null) {
                moreButton.setImageResource(darkTheme ? R.drawable.camera_btn_more_w : R.drawable.camera_btn_more_b);
            }
            if (mainButton != null) {
                mainButton.setImageResource(darkTheme ? R.drawable.camera_btn_main_w : R.drawable.camera_btn_main_b);
            }
            if (switchButton != null) {
                switchButton.setImageResource(darkTheme ? R.drawable.camera_btn_switch_w
                        : R.drawable.camera_btn_switch_b);
            }
            if (albumButton != null) {
                if (albumNew) {
                    albumButton.setImageResource(fullScreen ? R.drawable.camera_btn_album_w_new
                            : R.drawable.camera_btn_album_b_new);
                } else {
                    albumButton.setImageResource(fullScreen ? R.drawable.camera_btn_album_w
                            : R.drawable.camera_btn_album_b);
                }
            }
            if (stickerButton != null) {
                stickerButton.setImageResource(fullScreen ? R.drawable.camera_btn_sticker_w
                        : R.drawable.camera_btn_sticker_b);
            }
            if (filterButton != null) {
                filterButton.setImageResource(fullScreen ? R.drawable.camera_btn_filter_w
                        : R.drawable.camera_btn_filter_b);
            }
            if (randomButton != null) {
                randomButton.setImageResource(fullScreen ? R.drawable.camera_btn_random_w
                        : R.drawable.camera_btn_random_b);
            }
            if (beautyButton != null) {
                beautyButton.setImageResource(fullScreen ? R.drawable.camera_btn_beauty_w
                        : R.drawable.camera_btn_beauty_b);
            }
            if (addFilterButton != null) {
                addFilterButton.setImageResource(fullScreen ? R.drawable.camera_btn_add_filter_w
                        : R.drawable.camera_btn_add_filter_b);
            }
            if (blingButton != null) {
                // An active bling always uses the "on" icon no matter the theme.
                blingButton.setImageResource(blingOn ? R.drawable.camera_btn_bling_on
                        : fullScreen ? R.drawable.camera_btn_bling_off_w : R.drawable.camera_btn_bling_off_b);
            }
            if (shotModeAdapter != null) {
                // The current selection is re-applied so the mode adapter can redraw for the
                // full-screen state.
                shotModeAdapter.setSelection(shotModeAdapter.getSelection(), fullScreen);
            }
            if (timerText != null) {
                // In full screen, or in 4:3 with a dark theme, the timer text is white (-1);
                // otherwise it uses the accent color.
                timerText.setTextColor(fullScreen || !CameraSettings.lightTheme && ratio != PictureRatio.PIC_1X1
                        ? -1 : CameraSettings.accentColor);
            }
            if (modeText != null) {
                modeText.setTextColor(fullScreen ? -1 : CameraSettings.textColor);
            }
            if (modeButton != null) {
                modeButton.setTextColor(!fullScreen ? CameraSettings.textColor : -1);
            }
            if (zoomView != null) {
                zoomView.setIsSquare(ratio == PictureRatio.PIC_1X1);
            }
            // Re-applies the current options visibility so the options pick up the new theme
            // flags.
            setOptionsVisible(optionsVisible);
        }
    }

    /**
     * Resets the countdown to the given seconds and cancels any running shot or delayed
     * animations, dropping their listeners first so a cancelled set cannot fire its callbacks.
     * Does nothing without a context.
     */
    private void setTimerSeconds(int seconds) {
        if (getContext() == null) {
            return;
        }
        timerAnimating = false;

        countdownSeconds = seconds;
        timerActive = false;

        if (shotAnimSet != null) {
            if (shotAnimSet.isRunning() || shotAnimSet.isStarted()) {
                shotAnimSet.cancel();
            }
            shotAnimSet.removeAllListeners();
            shotAnimSet = null;
        }

        if (delayedAnimSet != null) {
            if (delayedAnimSet.isRunning() || delayedAnimSet.isStarted()) {
                delayedAnimSet.cancel();
            }
            delayedAnimSet.removeAllListeners();
            delayedAnimSet = null;
        }

        if (rotateText != null) {
            // Restores the countdown text to full size and opacity in case an animation was cut
            // short mid-way.
            rotateText.setAlpha(1f);
            rotateText.setScaleX(1f);
            rotateText.setScaleY(1f);

            // The icon is only updated when rotateText exists, because updateTimerIcon uses it
            // without a null check.
            updateTimerIcon(seconds);
        }
    }

    /**
     * Only 0, 3, 5, 10 and 15 seconds are handled; any other value leaves the icon and text as
     * they were. Zero hides the countdown and dims the button.
     */
    private void updateTimerIcon(int seconds){
        if (getContext() == null) {
            return;
        }

        switch (seconds) {
            case 0:
                rotateText.setVisibility(View.INVISIBLE);
                if (timerButton != null) {
                    timerButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer),
                            null,
                            null
                    );
                    timerButton.setAlpha(0.4f);
                }
                break;
            case 3:
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 3));
                if (timerButton != null) {
                    timerButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_3s),
                            null,
                            null
                    );
                    timerButton.setAlpha(1f);
                }
                break;
            case 5:
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 5));
                if (timerButton != null) {
                    timerButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_5s),
                            null,
                            null
                    );
                    timerButton.setAlpha(1f);
                }
                break;
            case 10:
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 10));
                if (timerButton != null) {
                    timerButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_10s),
                            null,
                            null
                    );
                    timerButton.setAlpha(1f);
                }
                break;
            case 15:
                rotateText.setVisibility(View.VISIBLE);
                rotateText.setText(String.format("%d", 15));
                if (timerButton != null) {
                    timerButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_15s),
                            null,
                            null
                    );
                    timerButton.setAlpha(1f);
                }
                break;
        }
    }

    /**
     * A positive count shows the number; zero or below hides the text and makes it fully
     * transparent.
     */
    private void showCountdown(int count) {
        if (count > 0) {
            rotateText.setVisibility(View.VISIBLE);
            rotateText.setText(String.valueOf(count));
            rotateText.setAlpha(1f);
        } else {
            rotateText.setVisibility(View.INVISIBLE);
            rotateText.setText(String.valueOf(count));
            rotateText.setAlpha(0f);
        }
    }

    private void setEffectEnabled(boolean enabled) {
        if (effectButton != null) {
            if (enabled) {
                effectButton.setAlpha(1f);
            } else {
                effectButton.setAlpha(0.4f);
            }
        }
    }

    /**
     * Grid state 0 shows the plain grid, -1 shows it dimmed as off, and 1 shows the circle grid;
     * other states change nothing.
     */
    private void updateGridIcon(int state) {
        if (getContext() == null) {
            return;
        }

        Context context = getContext();
        switch (state) {
            case 0:
                if (gridButton != null) {
                    gridButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid),
                            null,
                            null
                    );
                    gridButton.setAlpha(1f);
                }
                break;
            case -1:
                if (gridButton != null) {
                    gridButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid),
                            null,
                            null
                    );
                    gridButton.setAlpha(0.4f);
                }
                break;
            case 1:
                if (gridButton != null) {
                    gridButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_grid_circle),
                            null,
                            null
                    );
                    gridButton.setAlpha(1f);
                }
                break;
        }
    }

    /**
     * The front flash notice appears only when TORCH is chosen by a click, not when the mode is
     * restored in code. OFF is shown dimmed.
     */
    private void updateFlashIcon(FlashMode mode, boolean fromClick) {
        if (getContext() == null) {
            return;
        }

        Context context = getContext();
        if (flashButton != null) {
            switch (mode) {
                case AUTO:
                    flashButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_flash_auto),
                            null,
                            null
                    );
                    flashButton.setAlpha(1f);
                    break;
                case TORCH:
                    if (fromClick) {
                        showFrontFlashNoti();
                    }

                    flashButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_flash_torch),
                            null,
                            null
                    );
                    flashButton.setAlpha(1f);
                    break;
                case OFF:
                    flashButton.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(context, R.drawable.camera_btn_flash),
                            null,
                            null
                    );
                    flashButton.setAlpha(0.4f);
                    break;
            }
        }
    }
}
