package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.fragment.FragmentGuide;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CollagueIconView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.FocusCirclularView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.RotateTextView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.ZoomView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Camera overlay fragment: handles the first-run guide, pinch zoom and swipe gestures, and
 * forwards camera actions to the CameraCallback.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
  public static String TAG = "CameraUIFragment";

  private enum  CameraState {
    RECORDING, PAUSED, IDLE
  }

  private io.reactivex.b.b_2 recordDisposable;
  private ObjectAnimator gridAnimator;
  private ObjectAnimator blingAnimator;
  private Animation animation;

  private ConstraintLayout rootLayout;
  private ConstraintLayout bottomBarLayout;
  private ZoomView zoomView;
  private ImageView previewImage;
  private NumberSeekbar beatSeekbar;
  private SimpleDateFormat dateFormat;
  private Date date;
  private CollagueIconView collageIcon;

  private boolean filterHidden;

  private ConstraintLayout controlsLayout;
  private FrameLayout frameCamera;
  private ScaleImageView switchButton;
  private ScaleImageView stickerButton;
  private ScaleImageView blingButton;
  private ScaleImageView filterButton;
  private ScaleImageView captureButton;
  private ScaleImageView albumButton;
  private ScaleImageView beautyButton;

  private ScaleImageView flashButton;
  private ScaleImageView moreButton;
  private ScaleImageView settingsButton;


  private ScaleTextView effectButton;
  private ScaleTextView gridButton;
  private ScaleTextView flashButton2;
  private ScaleTextView brightnessButton;
  private ScaleTextView timerButton;
  private ScaleTextView filterSettingButton;
  private ScaleTextView settingButton;
  private RotateTextView rotateText;
  private ScaleTextView labelView;
  private ScaleTextView conshotView;
  private FocusCirclularView focusCircleView;

  private CameraCallback callback;
  private CandyFilterManager filterManager;
  private int maxZoom;

  private boolean zoomEnabled;
  private boolean animating3;

  private io.reactivex.b.a_2 disposables = new io.reactivex.b.a_2();
  private CameraState state = CameraState.IDLE;
  private boolean extraPanelShown = false;
  private boolean rPanelShown = false;
  private boolean showSwitchGuide = true;
  private FragmentGuide.GuideState guideListener;
  private boolean filterGuideNotified = false;
  private boolean showFilterPending = false;
  private boolean firstRun = false;

  private float targetZoom = 1.0F;
  private int zoomLevel = 0;

  private void showGuide() {
    firstRun = true;

    // The first-run flag is saved before the guide is shown, so it is set even if the guide never
    // finishes.
    getPref().edit().putBoolean("isCameraFirst", true).apply();
    final FragmentGuide guide = FragmentGuide.newInstance();
    guide.setScreenOffset(CameraSettings.screenInfo.quality + CameraSettings.topOffset);
    final FrameLayout layout = (FrameLayout) root.findViewById(R.id.frame_guide);
    guide.setOnGuideFinishListener((res) -> handleGuideResult(guide, layout, res));
    // A state set by showChangeCameraGuide takes priority; otherwise the switch guide is shown
    // until it has been handled once.
    if (guideListener == null) {
      guide.setGuideState(showSwitchGuide ? FragmentGuide.GuideState.CAMERA_SWITCH_FILTER : FragmentGuide.GuideState.CAMERA_SHOW_FILTER);
    } else {
      guide.setGuideState(guideListener);
    }

    if (layout != null) {
      layout.setVisibility(View.VISIBLE);
      // The commit runs synchronously so getGuideFragment finds the guide at once, and it is
      // allowed even after state has been saved.
      getChildFragmentManager().beginTransaction().replace(R.id.frame_guide, guide, FragmentGuide.TAG).commitNowAllowingStateLoss();
      filterHidden = true;
    }
  }

  /**
   * For CAMERA_SWITCH_FILTER the guide layout stays visible; only the other guide states hide it.
   */
  private void handleGuideResult(FragmentGuide guide, FrameLayout layout, boolean res) {
    if (guide != null) {
      if (guide.getGuideState() == FragmentGuide.GuideState.CAMERA_SWITCH_FILTER) {
        showSwitchGuide = false;
        guide.setGuideFinished(false);
        if (res) {
          handleGuideAction(FragmentGuide.GuideState.CAMERA_SWITCH_FILTER);
        }
      } else if (guide.getGuideState() == FragmentGuide.GuideState.CAMERA_SHOW_FILTER) {
        guide.setGuideFinished(false);
        layout.setVisibility(View.GONE);
        if (res) {
          handleGuideAction(FragmentGuide.GuideState.CAMERA_SHOW_FILTER);
        } else {
          handleGuideAction(FragmentGuide.GuideState.NONE);
        }
      } else if (guide.getGuideState() == FragmentGuide.GuideState.CAMERA_CHANGE_CAMERA) {
        guide.setGuideFinished(false);
        layout.setVisibility(View.GONE);
        if (res) {
          handleGuideAction(FragmentGuide.GuideState.CAMERA_CHANGE_CAMERA);
        }
      }
    } else {
      layout.setVisibility(View.GONE);
    }
  }

  private void handleGuideAction(FragmentGuide.GuideState res) {
    switch (res) {
      case CAMERA_SWITCH_FILTER: {
        // switch the filter in the direction the guide was swiped
        if (filterManager != null
            && getGuideFragment() != null
            && getGuideFragment().getGuideState() != null) {

          // SECOND_CODE comes from a left swipe and FIRST_CODE from a right swipe in onFling.
          if (getGuideFragment().getGuideState().getCode() == FragmentGuide.GuideState.SECOND_CODE) {
            filterManager.notifyNext();
          } else if (getGuideFragment().getGuideState().getCode() == FragmentGuide.GuideState.FIRST_CODE) {
            filterManager.notifyPrevious();
          }
        }
      }
      break;
      case CAMERA_SHOW_FILTER: {
        showFilterPending = true;
        hideSettingsPanel();
      }
      break;
      case CAMERA_CHANGE_CAMERA:
        if (callback != null) {
          callback.switchCamera();
        }
        break;
      // NONE is reached when the filter guide is dismissed without a swipe; it does nothing.
      case NONE: {
      }
      break;
      default:
        // The default branch notifies onGuideFinished only once per fragment instance.
        if (!filterGuideNotified) {
          filterGuideNotified = true;
          if (callback != null) callback.onGuideFinished();
        }
        break;
    }
  }

  private void rotateViews(int angle) {
    animateRotation(250, angle,
        flashButton,
        moreButton,
        settingsButton,
        collageIcon,
        albumButton,
        filterButton,
        captureButton,
        stickerButton,
        switchButton,
        labelView,
        conshotView,
        effectButton,
        gridButton,
        flashButton2,
        brightnessButton,
        timerButton,
        filterSettingButton,
        settingButton,
        beautyButton,
        blingButton,
        rotateText,
        bottomBarLayout,
        controlsLayout
    );
  }

  private void animateRotation(int time, int angle, View... views) {
    for (View view : views) {
      // rotation() animates to an absolute angle over time ms, so calling again with the same
      // angle leaves the view as it is.
      view.animate().setDuration(time).rotation(angle);
    }
  }

  private boolean isGuideShowing() {
    return getGuideFragment() != null && (getGuideFragment().isVisible() || getGuideFragment().isEntered());
  }

  /**
   * Returns null when the lookup throws, so callers must check for null.
   */
  private FragmentGuide getGuideFragment() {
    try {
      return (FragmentGuide) getChildFragmentManager().findFragmentByTag(FragmentGuide.TAG);
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }
    return null;
  }

  private void showChangeCameraGuide() {
    if (focusCircleView != null) {
      focusCircleView.setFocusState(300);
    }
    // the change-camera guide is shown only once
    if (getPref() != null && !getPref().getBoolean("isCameraSecond", false)) {
      guideListener = FragmentGuide.GuideState.CAMERA_CHANGE_CAMERA;
      showGuide();
      getPref().edit().putBoolean("isCameraSecond", true).apply();
    }
  }

  private void notifyCameraAction() {
    if (callback != null) {
      callback.onCameraAction();
    }
  }

  private void setBeatValue(int value) {
    Logger.e("Alex sbBeat : " + value);
    if (beatSeekbar != null) {
      beatSeekbar.setValue(value);
    }
  }

  @Override
  public void onDestroy() {
    // Subscriptions are cleared before the callback is dropped, so later emissions cannot reach a
    // null callback.
    disposables.c();
    callback = null;
    super.onDestroy();
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.fragment_camera_ui;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    boolean scaling = false;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      // scaling is set only in onScaleBegin; with no callback it keeps its value from the previous
      // gesture.
      if (!scaling) return false;
      float scaleFactor = detector.getCurrentSpan();
      float prevSpan = detector.getPreviousSpan();
      // ignore tiny span changes
      if (Math.abs(prevSpan - scaleFactor) < 4) return false;
      if (zoomEnabled) {
        if (detector.getScaleFactor() > 1f) {
          // Each accepted pinch-out event adds two zoom steps, capped at maxZoom; e.g. zoomLevel 5
          // with maxZoom 6 gives 6, and at 6 nothing changes.
          targetZoom = Math.min(zoomLevel + 2, maxZoom);
          try {
            if (zoomLevel < targetZoom) {
              zoomLevel = (int) (targetZoom);
              if (callback != null) {
                callback.setZoom(zoomLevel);
              }
              zoomView.setZoomMode(10);
              zoomView.setZoomLevel(zoomLevel);
              zoomView.invalidate();
            }
          } catch (Exception e) {
            return false;
          }
        } else if (detector.getScaleFactor() < 1f) {
          // Each accepted pinch-in event removes two steps, floored at 0; e.g. from 1 it goes to
          // 0.
          targetZoom = Math.max(zoomLevel - 2, 0);
          try {
            if (zoomLevel > targetZoom) {
              zoomLevel = (int) (targetZoom);
              if (callback != null) {
                callback.setZoom(zoomLevel);
              }
              zoomView.setZoomMode(10);
              zoomView.setZoomLevel(zoomLevel);
              zoomView.invalidate();
            }
          } catch (Exception e) {
            return false;
          }
        } else {
          return false;
        }
      }
      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      if (callback != null) {
        scaling = callback.canZoom();
        if (scaling) {
          zoomView.setZoomMode(10);
          zoomView.invalidate();
        }
      }
      // Returning false makes the detector skip onScale and onScaleEnd for this gesture.
      return scaling;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      // Zoom mode 10 is kept for 200 ms after the pinch, so onFling, which ignores flings while
      // the mode is 10, does not read the end of a pinch as a filter swipe.
      zoomView.postDelayed(this::resetZoomMode, 200);
      super.onScaleEnd(detector);
    }

    private void resetZoomMode() {
      zoomView.setZoomMode(11);
      zoomView.invalidate();
    }
  }

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    protected int swipeThreshold = 120;

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      return handleTouchFocus(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // A fling during or just after a pinch is part of the zoom, not a swipe.
      if (zoomView != null && zoomView.getZoomMode() == 10) {
        return false;
      }
      try {
        // The longer axis decides the swipe direction, and the move along it must exceed
        // swipeThreshold (120 px) to count.
        if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
          if (e1.getX() - e2.getX() > swipeThreshold) { // left swipe
            if (isGuideShowing()) {
              if (getGuideFragment() != null && getGuideFragment().getGuideState() != null) {
                if (getGuideFragment().getGuideState() == FragmentGuide.GuideState.CAMERA_SWITCH_FILTER) {
                  getGuideFragment().setGuideFinished(true);
                }
                // The swipe direction is stored on the guide state, SECOND_CODE for left and
                // FIRST_CODE for right; handleGuideAction reads it to pick the next or previous
                // filter.
                getGuideFragment().getGuideState().setGuideState(FragmentGuide.GuideState.SECOND_CODE);
                if (getGuideFragment().requestExit()) {
                  filterHidden = false;
                }
              }
              return false;
            }
            // Filters cannot be changed by swiping while recording.
            if (state == CameraState.RECORDING) return false;
            if (rPanelShown) {
              showRPanel(false);
            }
            if (extraPanelShown) {
              showExtraPanel(false);
            }
            if (filterManager != null) {
              filterManager.notifyNext();
            }

          } else if (e2.getX() - e1.getX() > swipeThreshold)  { // right swipe
            if (isGuideShowing()) {
              if (getGuideFragment() != null && getGuideFragment().getGuideState() != null) {
                if (getGuideFragment().getGuideState() == FragmentGuide.GuideState.CAMERA_SWITCH_FILTER) {
                  getGuideFragment().setGuideFinished(true);
                }
                getGuideFragment().getGuideState().setGuideState(FragmentGuide.GuideState.FIRST_CODE);
                if (getGuideFragment().requestExit()) {
                  filterHidden = false;
                }
              }
              return false;
            }
            if (state == CameraState.RECORDING) return false;
            if (rPanelShown) {
              showRPanel(false);
            }
            if (extraPanelShown) {
              showExtraPanel(false);
            }
            if (filterManager != null) {
              filterManager.notifyPrevious();
            }
          }

        } else if (e1.getY() - e2.getY() > swipeThreshold) { // swipe up
          if(getFilterFragment() == null) {
            if (isGuideShowing()) {
              if (getGuideFragment() != null && getGuideFragment().getGuideState() != null) {
                if (getGuideFragment().getGuideState() == FragmentGuide.GuideState.CAMERA_SHOW_FILTER) {
                  getGuideFragment().setGuideFinished(true);
                }
                if (getGuideFragment().requestExit()) {
                  filterHidden = false;
                }
              }
              return false;
            }
            if (state == CameraState.RECORDING) return false;
            if (animating3) {
              return false;
            }
            // A swipe up first closes any open panel and opens the filter panel only when none is
            // open.
            if (rPanelShown) {
              showRPanel(false);
              return true;
            }
            if (extraPanelShown) {
              showExtraPanel(false);
              return true;
            }
            openFilterPanel(false);
          }
        } else if (e2.getY() - e1.getY() > swipeThreshold)  { // swipe down

          // Swipes down that start within 50 px of the top are ignored.
          if (e1.getY() < 50) {
            return false;
          }

          // Back handling runs before the guide check; onSwipeDown runs only when onBackPressed
          // did not consume the swipe.
          if(!onBackPressed()) {
            onSwipeDown();
          }

          if (isGuideShowing()) {
            if (getGuideFragment() != null && getGuideFragment().getGuideState() != null) {
              if (getGuideFragment().getGuideState() == FragmentGuide.GuideState.CAMERA_CHANGE_CAMERA) {
                getGuideFragment().setGuideFinished(true);
              }
              if (getGuideFragment().requestExit()) {
                filterHidden = false;
              }
            }
            return false;
          }

        }

      }catch (Exception e) {

      }
      return false;
    }
  }

}
