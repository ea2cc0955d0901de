package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
import com.elvaren.base.util.EventBus;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.fragment.FragmentGuide;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui.FilterSettingFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VerticalSeekBar;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VideoShutterView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

	public static String TAG = "CameraUIFragment";

	private CompositeDisposable disposables = new CompositeDisposable();

	private ScaleImageView rButton, captureButton,
			r1Button, r2Button, flipButton,
			beautyButton, effectButton, blingButton,
			previousButton, nextButton;

	private VerticalSeekBar verticalSeekBar;
	private VideoShutterView videoShutter;
	private ScaleTextView modeText, modeButton, brightnessButton;

	private ImageView filterTail, timerTail, flashTail;
	private TextView flashGuideLabel, timerGuideLabel, filterGuideLabel;

	private NumberSeekbar filterSeekBar;
	private TouchableViewPager modePager;
	private ConstraintLayout beautyPanel;
	private ConstraintLayout bottomPanel;
	private ConstraintLayout rootLayout;

	private boolean animating;
	private CameraCallback callback;
	private boolean zoomVisible;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	private ObjectAnimator alphaAnim;
	private FragmentGuide.GuideListener guideListener;

	private int newPhotoCount = 0;
	private int videoCount = 0;
	private PictureRatio cameraListener = null;
	private CameraState state = CameraState.IDLE;
	private boolean extraPanelShown = false;
	private boolean rPanelShown = false;
	private boolean beautyEnabled = false;
	private boolean bottomOpen = false;
	private boolean collagePanelOpen = false;
	private boolean flashLabelShown = false;
	private boolean timerLabelShown = false;
	private boolean blingOpen = false;
	private ValueAnimator layoutEnlargeAnim;
	private Disposable recordDisposable;
	private Disposable shutterDisposable;
	private Disposable filterDisposable;
	private boolean optionsPanelShown = false;
	private boolean videoMode = false;
	private ConstraintLayout optionsPanel;
	private ObjectAnimator alphaAnimPause;
	private boolean locked = false;

    public void setCaptureEnabled(boolean enabled) {
        if (callback!=null) {
            callback.setCaptureEnabled(enabled);
        }
    }

	private void applyAnimatedLayout(PropertyValuesHolder translateHolder, PropertyValuesHolder scaleHolder,
									 PropertyValuesHolder photoCtrlAlphaHolder, ConstraintSet set,
									 final ValueAnimator valueAnimator) {
		// All three values come from the same animator frame, so scale, alpha and translation stay
		// in step; each holder's property name is the key that reads its own value.
		float verticalTranslate = (float) valueAnimator.getAnimatedValue(translateHolder.getPropertyName());
		float scaleValue = (float) valueAnimator.getAnimatedValue(scaleHolder.getPropertyName());
		float photoControlAlpha = (float) valueAnimator.getAnimatedValue(photoCtrlAlphaHolder.getPropertyName());
		// The set is re-cloned from the live layout on every frame so that constraints changed
		// elsewhere are not overwritten by a stale copy when applyTo runs.
		set.clone(rootLayout);
		set.setScaleX(captureButton.getId(), scaleValue);
		set.setScaleY(captureButton.getId(), scaleValue);
		set.setScaleX(videoShutter.getId(), scaleValue);
		set.setScaleY(videoShutter.getId(), scaleValue);
		set.setScaleX(r1Button.getId(), scaleValue);
		set.setScaleY(r1Button.getId(), scaleValue);
		set.setScaleX(r2Button.getId(), scaleValue);
		set.setScaleY(r2Button.getId(), scaleValue);
		set.setScaleX(rButton.getId(), scaleValue);
		set.setScaleY(rButton.getId(), scaleValue);
		set.setScaleX(flipButton.getId(), scaleValue);
		set.setScaleY(flipButton.getId(), scaleValue);
		set.setScaleX(beautyButton.getId(), scaleValue);
		set.setScaleY(beautyButton.getId(), scaleValue);
		set.setScaleX(effectButton.getId(), scaleValue);
		set.setScaleY(effectButton.getId(), scaleValue);
		set.setScaleX(blingButton.getId(), scaleValue);
		set.setScaleY(blingButton.getId(), scaleValue);

		// control photo panel visibility
		set.setAlpha(modePager.getId(), photoControlAlpha);
		set.setAlpha(modeText.getId(), photoControlAlpha);
		set.setAlpha(modeButton.getId(), photoControlAlpha);
		set.setAlpha(rButton.getId(), photoControlAlpha);
		// While recording or paused, r1Button only follows the fade once alpha is at or below 0.5,
		// so it can fade out but is never brought back above half opacity here.
		if (state == CameraState.IDLE) {
			set.setAlpha(r1Button.getId(), photoControlAlpha);
		} else {
			if (photoControlAlpha <= .5f) {
				set.setAlpha(r1Button.getId(), photoControlAlpha);
			}
		}
		set.setAlpha(r2Button.getId(), photoControlAlpha);

		// control video panel visibility
		set.setAlpha(beautyButton.getId(), 1 - photoControlAlpha);
		set.setAlpha(effectButton.getId(), 1 - photoControlAlpha);
		set.setAlpha(blingButton.getId(), 1 - photoControlAlpha);

		set.setTranslationY(captureButton.getId(), verticalTranslate);
		set.setTranslationY(videoShutter.getId(), verticalTranslate);
		set.setTranslationY(r1Button.getId(), verticalTranslate);
		set.setTranslationY(r2Button.getId(), verticalTranslate);
		set.setTranslationY(rButton.getId(), verticalTranslate);
		set.setTranslationY(flipButton.getId(), verticalTranslate);
		set.setTranslationY(beautyButton.getId(), verticalTranslate);
		set.setTranslationY(effectButton.getId(), verticalTranslate);
		set.setTranslationY(blingButton.getId(), verticalTranslate);

		// Guide labels and their tails shift by the same amount as the buttons so each label stays
		// lined up with the control it points to.
		set.setTranslationY(flashGuideLabel.getId(), verticalTranslate);
		set.setTranslationY(timerGuideLabel.getId(), verticalTranslate);
		set.setTranslationY(filterGuideLabel.getId(), verticalTranslate);

		set.setTranslationY(filterTail.getId(), verticalTranslate);
		set.setTranslationY(timerTail.getId(), verticalTranslate);
		set.setTranslationY(flashTail.getId(), verticalTranslate);

		set.applyTo(rootLayout);
	}

	/**
	 * Opening or closing this panel first closes every other panel and label, so at most one panel
	 * is visible at a time.
	 */
	private void toggleTopPanel(final boolean show) {
		if (bottomOpen) {
			toggleBottomPanel(false);
		}
		if (rPanelShown) {
			toggleRPanel(false);
		}
		if (extraPanelShown) {
			toggleExtraPanel(false);
		}
		if (flashLabelShown) {
			toggleFlashLabel(false);
		}
		if (blingOpen) {
			toggleFilterLabel(false);
		}

		if (timerLabelShown) {
			toggleTimerLabel(false);
		}

		// The animating flag is set before the null check below, so a missing beautyPanel returns
		// with animating still true and nothing clears it.
		animating = true;
		beautyEnabled = show;
		if (show) {
			if (beautyPanel == null) {
				return;
			}
			beautyPanel.setVisibility(View.VISIBLE);
			// clearAnimation plus an explicit start alpha makes a new fade begin from a known
			// value even if an earlier fade was interrupted.
			beautyPanel.clearAnimation();
			beautyPanel.setAlpha(0);
			beautyPanel.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}
			}).start();

			// The zoom seekbar is hidden while a panel covers it and brought back on close unless
			// a filter is active.
			if (collagePanelOpen) {
				toggleZoomSeekbar(false);
			}
		} else {
			if (beautyPanel == null) {
				return;
			}
			beautyPanel.clearAnimation();
			beautyPanel.setAlpha(1);
			beautyPanel.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// The view may be gone by the time the fade ends, so it is checked again
					// before being set to GONE.
					if (beautyPanel != null) {
						beautyPanel.setVisibility(View.GONE);
					}
					animating = false;

				}
			}).start();

			if (!filterEnabled) {
				toggleZoomSeekbar(true);
			}
		}
	}

	/**
	 * Does nothing while locked, so neither a show nor a hide goes through in that state.
	 */
	private void toggleBottomPanel(final boolean show) {
		if (locked) {
			return;
		}
		if (beautyEnabled) {
			toggleTopPanel(false);
		}
		if (extraPanelShown) {
			toggleExtraPanel(false);
		}
		if (rPanelShown) {
			toggleRPanel(false);
		}
		if (flashLabelShown) {
			toggleFlashLabel(false);
		}
		if (blingOpen) {
			toggleFilterLabel(false);
		}
		if (timerLabelShown) {
			toggleTimerLabel(false);
		}
		animating = true;
		bottomOpen = show;
		if (show) {

			// These label checks repeat the ones above, which have already run, so on this path
			// they are expected to be no-ops.
			if (flashLabelShown) {
				toggleFlashLabel(false);
			}
			if (blingOpen) {
				toggleFilterLabel(false);
			}
			if (timerLabelShown) {
				toggleTimerLabel(false);
			}
			if (bottomPanel == null) {
				return;
			}
			bottomPanel.setVisibility(View.VISIBLE);
			bottomPanel.clearAnimation();
			bottomPanel.setAlpha(0);
			bottomPanel.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}
			}).start();

			if (collagePanelOpen) {
				toggleZoomSeekbar(false);
			}
		} else {
			if (bottomPanel == null) {
				return;
			}
			bottomPanel.clearAnimation();
			bottomPanel.setAlpha(1);
			bottomPanel.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (bottomPanel != null) {
						bottomPanel.setVisibility(View.GONE);
					}
					animating = false;
				}
			}).start();

			if (!filterEnabled) {
				toggleZoomSeekbar(true);
			}
		}
	}

	private boolean filterEnabled = false;

	private enum CameraState {
		RECORDING,
		PAUSED,
		IDLE
	}

	/**
	 * Shows or hides the filter seekbar with a 300 ms fade. Asking for the state it is already in
	 * returns early, so no fade starts again.
	 */
	private void toggleZoomSeekbar(boolean show) {
		if (show) {
			// The seekbar is shown only when a filter fragment exists.
			if (getFilterFragment() == null) {
				return;
			}
			if (filterSeekBar == null) {
				return;
			}
			if (filterSeekBar.getVisibility() == View.VISIBLE) {
				return;
			}
			// collagePanelOpen follows the seekbar's state and is only updated when the visibility
			// actually changes.
			collagePanelOpen = show;
			filterSeekBar.setVisibility(View.VISIBLE);
			filterSeekBar.clearAnimation();
			filterSeekBar.setAlpha(0);
			filterSeekBar.animate().alpha(1).setDuration(300).setListener(null).start();
		} else {
			if (filterSeekBar.getVisibility() == View.GONE) {
				return;
			}
			if (filterSeekBar == null) {
				return;
			}
			collagePanelOpen = show;
			filterSeekBar.clearAnimation();
			filterSeekBar.setAlpha(1);
			filterSeekBar.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (filterSeekBar != null) {
						filterSeekBar.setVisibility(View.GONE);
					}
				}
			}).start();
		}
	}

	/**
	 * A GONE panel has no size, so it is set to INVISIBLE first. The slide is then posted so that
	 * it runs after layout, when getHeight returns the real height.
	 */
	private void requestOptionsPanel(boolean show) {
		animating = true;
		optionsPanelShown = show;

		if (optionsPanel != null) {
			if (optionsPanel.getVisibility() == View.GONE) {
				optionsPanel.setVisibility(View.INVISIBLE);
			}

			// The posted slide reads the height and current translation at the time it runs, not
			// at the time it is posted.
			optionsPanel.post(() -> slideOptionsPanel(show));
		}
	}

	private void slideOptionsPanel(boolean show) {
		if (optionsPanel != null) {
			optionsPanel.setVisibility(View.VISIBLE);

			final ConstraintSet set = new ConstraintSet();

			// The slide starts from the current translation, so reversing in mid-slide continues
			// from there. When shown, the panel moves up by its full height: a panel 240 px tall
			// ends at -240.
			ValueAnimator valueAnimator = ValueAnimator.ofInt((int) optionsPanel.getTranslationY(), show ? -optionsPanel.getHeight() : 0);
			valueAnimator.setDuration(300);
			valueAnimator.addUpdateListener((animation) -> applyPanelTranslation(set, animation));
			valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			valueAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// When hidden, the panel becomes GONE only after the slide ends, so it stays
					// visible for the whole animation.
					if (!show && optionsPanel != null) {
						optionsPanel.setVisibility(View.GONE);
					}
					// previous and next are enabled only once the panel has fully arrived, and are
					// disabled after it fully leaves.
					if (previousButton != null) {
						previousButton.setEnabled(show);
					}
					if (nextButton != null) {
						nextButton.setEnabled(show);
					}
					animating = false;
				}
			});
			valueAnimator.start();
		}
	}

	/**
	 * Translation goes through a ConstraintSet on the root layout, so the set is cloned fresh each
	 * frame to keep the other constraints current.
	 */
	private void applyPanelTranslation(ConstraintSet set, ValueAnimator animation) {
		if (rootLayout == null || optionsPanel == null) {
			return;
		}
		int translation = (int) animation.getAnimatedValue();
		set.clone(rootLayout);
		set.setTranslationY(optionsPanel.getId(), translation);
		set.applyTo(rootLayout);
	}

	/**
	 * Fades the flash guide label and its tail together. Like requestOptionsPanel, it moves views
	 * from GONE to INVISIBLE and posts the animation so that it runs after a layout pass.
	 */
	private void toggleFlashLabel(final boolean show) {
		if (flashGuideLabel == null || flashTail == null) {
			return;
		}
		// The shown flag changes at once, before the fade, so callers checking it see the target
		// state rather than the state on screen.
		flashLabelShown = show;
		if (flashGuideLabel.getVisibility() == View.GONE) {
			flashGuideLabel.setVisibility(View.INVISIBLE);
		}

		if (flashTail.getVisibility() == View.GONE) {
			flashTail.setVisibility(View.INVISIBLE);
		}

		flashGuideLabel.post(new Runnable() {
			@Override
			public void run() {
				flashGuideLabel.setVisibility(View.VISIBLE);
				flashTail.setVisibility(View.VISIBLE);

				final ConstraintSet set = new ConstraintSet();

				// The fade starts from the label's current alpha, so a toggle in mid-fade carries
				// on from there; the tail takes the same value on every frame.
				ValueAnimator valueAnimator = ValueAnimator.ofFloat(flashGuideLabel.getAlpha(), show ? 1f : 0);
				valueAnimator.setDuration(300);
				valueAnimator.addUpdateListener((animation) -> applyAlpha(set, animation));
				valueAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (!show) {
							if (flashGuideLabel != null) {
								flashGuideLabel.setVisibility(View.GONE);
							}
							if (flashTail != null) {
								flashTail.setVisibility(View.GONE);
							}

						}
					}
				});
				valueAnimator.start();
			}

			private void applyAlpha(ConstraintSet set, ValueAnimator animation) {
				if (flashGuideLabel == null || flashTail == null) {
					return;
				}
				float alpha = (float) animation.getAnimatedValue();
				set.clone(rootLayout);
				set.setAlpha(flashGuideLabel.getId(), alpha);
				set.setAlpha(flashTail.getId(), alpha);
				set.applyTo(rootLayout);
			}
		});
	}

	/**
	 * Same fade as the flash label, applied to the timer guide label and its tail.
	 */
	private void toggleTimerLabel(final boolean show) {
		if (timerGuideLabel == null || timerTail == null) {
			return;
		}
		timerLabelShown = show;
		if (timerGuideLabel.getVisibility() == View.GONE) {
			timerGuideLabel.setVisibility(View.INVISIBLE);
		}

		if (timerTail.getVisibility() == View.GONE) {
			timerTail.setVisibility(View.INVISIBLE);
		}

		timerGuideLabel.post(new Runnable() {
			@Override
			public void run() {
				timerGuideLabel.setVisibility(View.VISIBLE);
				timerTail.setVisibility(View.VISIBLE);

				final ConstraintSet set = new ConstraintSet();

				ValueAnimator valueAnimator = ValueAnimator.ofFloat(timerGuideLabel.getAlpha(), show ? 1f : 0);
				valueAnimator.setDuration(300);
				valueAnimator.addUpdateListener((animation) -> applyAlpha(set, animation));
				valueAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (!show) {
							if (timerGuideLabel != null) {
								timerGuideLabel.setVisibility(View.GONE);
							}
							if (timerTail != null) {
								timerTail.setVisibility(View.GONE);
							}
						}
					}
				});
				valueAnimator.start();
			}

			private void applyAlpha(ConstraintSet set, ValueAnimator animation) {
				if (timerGuideLabel == null || timerTail == null) {
					return;
				}
				float alpha = (float) animation.getAnimatedValue();
				set.clone(rootLayout);
				set.setAlpha(timerGuideLabel.getId(), alpha);
				set.setAlpha(timerTail.getId(), alpha);
				set.applyTo(rootLayout);
			}
		});
	}

	/**
	 * Same fade for the filter guide label and its tail. Its state is kept in blingOpen, which is
	 * why the panel toggles call this one when blingOpen is set.
	 */
	private void toggleFilterLabel(final boolean show) {
		if (filterGuideLabel == null || filterTail == null) {
			return;
		}
		blingOpen = show;
		if (filterGuideLabel.getVisibility() == View.GONE) {
			filterGuideLabel.setVisibility(View.INVISIBLE);
		}

		if (filterTail.getVisibility() == View.GONE) {
			filterTail.setVisibility(View.INVISIBLE);
		}

		filterGuideLabel.post(new Runnable() {
			@Override
			public void run() {
				filterGuideLabel.setVisibility(View.VISIBLE);
				filterTail.setVisibility(View.VISIBLE);

				final ConstraintSet set = new ConstraintSet();

				ValueAnimator valueAnimator = ValueAnimator.ofFloat(filterGuideLabel.getAlpha(), show ? 1f : 0);
				valueAnimator.setDuration(300);
				valueAnimator.addUpdateListener((animation) -> applyAlpha(set, animation));
				valueAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (!show) {
							if (filterGuideLabel != null) {
								filterGuideLabel.setVisibility(View.GONE);
							}
							if (filterTail != null) {
								filterTail.setVisibility(View.GONE);
							}
						}
					}
				});
				valueAnimator.start();
			}

			private void applyAlpha(ConstraintSet set, ValueAnimator animation) {
				if (filterGuideLabel == null || filterTail == null) {
					return;
				}
				float alpha = (float) animation.getAnimatedValue();
				set.clone(rootLayout);
				set.setAlpha(filterGuideLabel.getId(), alpha);
				set.setAlpha(filterTail.getId(), alpha);
				set.applyTo(rootLayout);
			}
		});
	}

	/**
	 * When inactive, the brightness button dims to 0.4 alpha but stays visible, while the vertical
	 * seekbar is removed from layout.
	 */
	private void setZoomPanelActive(boolean active) {
		zoomVisible = active;
		if (active) {
			if (brightnessButton != null) {
				brightnessButton.setAlpha(1f);
			}

			if (verticalSeekBar != null) {
				verticalSeekBar.setVisibility(View.VISIBLE);
			}
		} else {
			if (brightnessButton != null) {
				brightnessButton.setAlpha(.4f);
			}
			if (verticalSeekBar != null) {
				verticalSeekBar.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * With no callback the mode change is dropped and only logged to Crashlytics.
	 */
	private void switchToVideoMode() {
		if (callback != null) {
			callback.changeMode(CaptureMode.VIDEO, false);
		} else {
			Crashlytics.logException(new Throwable("callback is null"));
		}
	}

	private void triggerShutter() {
		if (callback != null) {
			callback.onShutterPressed();
		} else {
			Crashlytics.logException(new Throwable("callback is null"));
		}
	}

	/**
	 * Only the counter for the current mode is reset, before the album icon is cleared and the
	 * callback opens the album.
	 */
	private void resetCaptureState(boolean taken) {
		if (videoMode) {
			videoCount = 0;
		} else {
			newPhotoCount = 0;
		}

		setAlbumIcon(false);
		if (callback != null) {
			callback.onAlbumClicked(taken);
		} else {
			Crashlytics.logException(new Throwable("callback is null"));
		}
	}

	private void hideSettingsPanel() {
		openFilter(false);
	}

	/**
	 * Closes the extra panel and the guide labels before replacing the filter setting frame with a
	 * new FilterSettingFragment.
	 */
	private void showFilterSettings() {
		if (extraPanelShown) {
			toggleExtraPanel(false);
		}
		if (flashLabelShown) {
			toggleFlashLabel(false);
		}
		if (blingOpen) {
			toggleFilterLabel(false);
		}
		if (timerLabelShown) {
			toggleTimerLabel(false);
		}

		getChildFragmentManager().beginTransaction().replace(R.id.frame_filter_setting,
					FilterSettingFragment.FACTORY.newInstance(filterManager, new FilterSettingFragment.Callback() {
						@Override
						public void onFinished(boolean cancel) {
							// On cancel, the saved settings are restored and an exposure event is
							// posted before applySettings, so the restored values are the ones
							// applied.
							if (cancel) {
								filterManager.restoreSettings();
								EventBus.getInstance().post(new CameraModels.ExposureCallback());
							}
							filterManager.applySettings();
						}

						@Override
						public void onFilterSelected(CandyFilter filter) {
							filterManager.setFilter(filter);
						}
					}), FilterSettingFragment.class.getSimpleName())
					.commitNowAllowingStateLoss();
	}

	private CandyFilterManager filterManager;

}
