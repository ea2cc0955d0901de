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
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CollagueIconView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VideoShutterView;

import java.text.SimpleDateFormat;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    public static String TAG = "CameraUIFragment";

    // camera ui buttons
    private ScaleImageView flashButton;
    private ScaleImageView switchButton;
    private ScaleImageView moreButton;

    private ScaleImageView albumButton;
    private ScaleImageView filterButton;
    private ScaleImageView stickerButton;
    /*bling icon*/
    private ScaleImageView blingButton;
    private ScaleImageView beautyButton;
    private ScaleImageView settingsButton;
    private ScaleImageView captureButton;
    private ScaleImageView addFilterButton;

    private ScaleTextView modeText;
    private ScaleTextView modeButton;
    private TextView timerText;
    private TouchableViewPager modePager;

    private ConstraintLayout rootLayout;
    private ConstraintLayout moreLayout;
    private ImageView moreBalloonTail;
    private CollagueIconView collageIcon;
    private VideoShutterView videoShutter;

    private boolean extraPanelShown = false;
    private boolean rPanelShown = false;
    private boolean beautyEnabled = false;
    private boolean bottomOpen = false;
    private boolean collagePanelOpen = false;
    private boolean sideButtonsShown = true;
    private boolean captureButtonsShown = true;
    private boolean flashLabelShown = false;
    private boolean timerLabelShown = false;
    private boolean blingOpen = false;
    private boolean optionsPanelShown = false;
    private boolean videoMode = false;
    private boolean animating;
    private boolean filterHidden;
    private boolean pausedFlag = false;
    private boolean touchShotEnabled = false;
    private boolean firstRun = false;
    private ValueAnimator layoutAnimator;
    private ObjectAnimator fadeAnimator;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private PictureRatio cameraListener = null;

    private io.reactivex.b.a_2 disposables = new io.reactivex.b.a_2();
    private io.reactivex.b.b_2 recordDisposable;
    private io.reactivex.b.b_2 shutterDisposable;

    private enum CameraState {
        RECORDING,
        PAUSED,
        IDLE
    }

    private CameraState state = CameraState.IDLE;

    private CameraCallback callback;
    private SimpleDateFormat dateFormat;

    private Animation animation;

    /**
     * Back handling is a priority chain. The first open overlay, label, panel or child fragment in
     * this order is closed and the press is consumed. Reordering the branches changes which layer
     * a single back press dismisses.
     */
    @Override
    public boolean onBackPressed() {

        if (getFrontFlashNoti() != null) {
            getFrontFlashNoti().remove();
            return true;
        } else if (isGuideShowing()) {
            // The guide is shown over a hidden filter UI. The filter is marked visible again only
            // when the guide reports that it handled the back.
            if (getGuideFragment().handleBack()) {
                filterHidden = false;
            }
            return true;
        } else if (blingOpen) {
            toggleOptionsPanelLabel(false);
            return true;
        } else if (flashLabelShown) {
            toggleFlashLabel(false);
            return true;
        } else if (timerLabelShown) {
            toggleTimerLabel(false);
            return true;
        } else if (extraPanelShown) {
            toggleMoreLayout(false);
            return true;
        } else if (rPanelShown) {
            toggleRPanel(false);
            return true;
        } else if (beautyEnabled) {
            toggleTopPanel(false);
            return true;
        } else if (bottomOpen) {
            toggleBottomPanel(false);
            return true;
        } else if (optionsPanelShown) {
            requestOptionsPanel(false);
            return true;
        } else if (getFilterSettingFragment() != null) {
            // The child fragment gets the first chance at back. It is removed only when it
            // declines, so its own nested layers close one press at a time.
            if (!getFilterSettingFragment().onBackPressed()) {
                getFilterSettingFragment().remove();
            }
            return true;
        } else if (getFilterFragment() != null) {
            if (!getFilterFragment().onBackPressed()) {
                // When the collage panel is open, the zoom seekbar is closed before leaving filter
                // mode, so both are not left showing.
                if (collagePanelOpen) {
                    toggleZoomSeekbar(false);
                }
                toggleFilterMode(false);
                getFilterFragment().remove();
            }
            return true;
        } else if (state != CameraState.IDLE) {
            requestOptionsPanel(true);
            return true;
        } else if (videoMode) {
            // In video mode, back returns the mode pager to the first page instead of exiting.
            modePager.setCurrentItem(0, true);
            return true;
        }


        // While a layout animation runs, back is swallowed, so the fragment is not left half
        // animated.
        return animating || super.onBackPressed();
    }

    // forwards to the camera callback, if one is set
    private void notifyCallback() {
        if (callback != null) {
            callback.onUiEvent();
        }
    }

    // fades the more layout and its balloon tail in or out
    private void toggleMoreLayout(final boolean a) {
        animating = true;

        // The r panel and the more layout are never shown together. Opening or closing this one
        // always closes the r panel first.
        if (rPanelShown) {
            toggleRPanel(false);
        }
        if (moreLayout != null && rootLayout != null) {
            extraPanelShown = a;

            // A GONE view is not laid out and has no position to fade. Switching it to INVISIBLE
            // lets it take part in the next layout pass while still unseen.
            if (moreBalloonTail != null && moreBalloonTail.getVisibility() == View.GONE) {
                moreBalloonTail.setVisibility(View.INVISIBLE);
            }

            if (moreLayout.getVisibility() == View.GONE) {
                moreLayout.setVisibility(View.INVISIBLE);
            }

            // Posting waits until the layout pass above has run. Only then are the views made
            // visible and the fade started, so the first frame does not flash at full alpha.
            moreLayout.post(new Runnable() {
                @Override
                public void run() {
                    moreLayout.setVisibility(View.VISIBLE);
                    moreBalloonTail.setVisibility(View.VISIBLE);

                    ConstraintSet set = new ConstraintSet();

                    // With a true the alpha runs 0 to 1, and with a false it runs 1 to 0, over 250
                    // ms.
                    ValueAnimator animator =
                            ValueAnimator.ofFloat(
                                    a ? 0 : 1,
                                    a ? 1 : 0);
                    animator.setDuration(250);
                    animator.addUpdateListener(animator1 -> {
                        applyMoreLayoutAlpha(set, animator1);
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Checks the field rather than a. If the panel was reopened while this
                            // fade-out ran, the views stay visible instead of being set to GONE.
                            if (!extraPanelShown) {
                                if (moreLayout != null) {
                                    moreLayout.setVisibility(View.GONE);
                                    moreBalloonTail.setVisibility(View.GONE);
                                }
                            }
                            animating = false;
                        }
                    });
                    animator.start();
                }

                // Clones the current constraints of rootLayout on every frame and changes only the
                // alpha. Other constraint changes made during the fade are kept rather than
                // overwritten by a stale copy.
                private void applyMoreLayoutAlpha(ConstraintSet set, ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();

                    set.clone(rootLayout);
                    set.setAlpha(moreLayout.getId(), alpha);
                    set.setAlpha(moreBalloonTail.getId(), alpha);

                    set.applyTo(rootLayout);
                }
            });
        } else {
            // Missing views are only logged. No state is changed apart from the animating flag set
            // above.
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

    /**
     * Fades the more, flash and settings buttons and the collage icon together. Repeated calls
     * with the current state return early, so no duplicate animators start.
     */
    private void toggleSideButtons(final boolean a) {
        if (sideButtonsShown == a) return;
        sideButtonsShown = a;
        if (rootLayout != null) {
            ConstraintSet set = new ConstraintSet();

            ValueAnimator animator =
                    ValueAnimator.ofFloat(
                            a ? 0 : 1,
                            a ? 1 : 0);
            animator.setDuration(250);
            animator.addUpdateListener(animator1 -> {
                applyProgressScale(set, animator1);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);


                    // Enabled state is set only when the fade ends. During a fade-out the buttons
                    // still accept clicks until alpha reaches 0.
                    if (moreButton != null) {
                        moreButton.setEnabled(a);
                    }

                    if (flashButton != null) {
                        flashButton.setEnabled(a);
                    }

                    if (settingsButton != null) {
                        settingsButton.setEnabled(a);
                    }

                    if (collageIcon != null) {
                        collageIcon.setEnabled(a);
                    }
                }
            });
            animator.start();
        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

    /**
     * Clones rootLayout each frame, so only the alpha of these four views is changed. All four
     * fields must be non-null here, because only rootLayout is checked before the animator starts.
     */
    private void applyProgressScale(ConstraintSet set, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue();

        set.clone(rootLayout);
        set.setAlpha(moreButton.getId(), alpha);
        set.setAlpha(flashButton.getId(), alpha);
        set.setAlpha(settingsButton.getId(), alpha);
        set.setAlpha(collageIcon.getId(), alpha);

        set.applyTo(rootLayout);
    }

    // shows or hides the capture row buttons
    private void toggleCaptureButtons(final boolean a) {
        if (captureButtonsShown == a) return;
        captureButtonsShown = a;
        if (rootLayout != null) {
            ConstraintSet set = new ConstraintSet();

            ValueAnimator animator =
                    ValueAnimator.ofFloat(
                            a ? 0 : 1,
                            a ? 1 : 0);
            animator.setDuration(250);
            animator.addUpdateListener(animator1 -> {
                applyProgressScale2(set, animator1);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (albumButton != null) {
                        albumButton.setEnabled(a);
                    }
                    if (filterButton != null) {
                        filterButton.setEnabled(a);
                    }
                    if (captureButton != null) {
                        captureButton.setEnabled(a);
                    }
                    if (videoShutter != null) {
                        videoShutter.setEnabled(a);
                    }
                    if (stickerButton != null) {
                        stickerButton.setEnabled(a);
                    }
                    if (switchButton != null) {
                        switchButton.setEnabled(a);
                    }

                }
            });
            animator.start();
        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

    /**
     * All six button fields must be non-null when the animator runs. The caller checks only
     * rootLayout.
     */
    private void applyProgressScale2(ConstraintSet set, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue();

        set.clone(rootLayout);
        set.setAlpha(albumButton.getId(), alpha);
        set.setAlpha(filterButton.getId(), alpha);
        set.setAlpha(captureButton.getId(), alpha);
        set.setAlpha(videoShutter.getId(), alpha);
        set.setAlpha(stickerButton.getId(), alpha);
        set.setAlpha(switchButton.getId(), alpha);

        set.applyTo(rootLayout);
    }

    /*Show/hide sticker, switch, filter button*/
    private void fadeBottomButtons(final boolean a) {
        // Mode text, mode button and timer text are raised from GONE to VISIBLE so that later
        // alpha changes can show them. This method does not change their alpha.
        if (modeText != null && modeText.getVisibility() == View.GONE) {
            modeText.setVisibility(View.VISIBLE);
        }
        if (modeButton != null && modeButton.getVisibility() == View.GONE) {
            modeButton.setVisibility(View.VISIBLE);
        }
        if (timerText != null && timerText.getVisibility() == View.GONE) {
            timerText.setVisibility(View.VISIBLE);
        }
        ConstraintSet set = new ConstraintSet();

        // The property names are the keys read back with getAnimatedValue in the update listener.
        // They must differ within one animator.
        PropertyValuesHolder height1 = PropertyValuesHolder
                .ofFloat("pvh_a", a ? 0 : 1, !a ? 0 : 1);
        // The album button has its own channel. With a true the sticker, filter and switch buttons
        // go 0 to 1 while the album goes only 0 to 0.5, so it stays half faded. With a false they
        // go 1 to 0 and 0.5 to 0.
        PropertyValuesHolder a2 = PropertyValuesHolder
                .ofFloat("pvh_a2", a ? 0 : 0.5f, a ? 0.5f : 0);

        ValueAnimator animator =
                ValueAnimator.ofPropertyValuesHolder(height1, a2);
        animator.addUpdateListener(animation -> {
            applyProgressScale3(height1, a2, set, animation);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The album button is not enabled or disabled here, only faded.
                if (stickerButton != null) {
                    stickerButton.setEnabled(a);
                }
                if (filterButton != null) {
                    filterButton.setEnabled(a);
                }
                if (switchButton != null) {
                    switchButton.setEnabled(a);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void applyProgressScale3(PropertyValuesHolder height1, PropertyValuesHolder a, ConstraintSet set, ValueAnimator animation) {
        float t = (float) animation.getAnimatedValue(height1.getPropertyName());
        float t1 = (float) animation.getAnimatedValue(a.getPropertyName());
        set.clone(rootLayout);
        set.setAlpha(albumButton.getId(), t1);
        set.setAlpha(stickerButton.getId(), t);
        set.setAlpha(filterButton.getId(), t);
        set.setAlpha(switchButton.getId(), t);
        set.applyTo(rootLayout);
    }

    /**
     * Cross-fades the bottom buttons and mode pager against the mode labels. With a true the
     * buttons go 1 to 0 while the labels and timer go 0 to 1 through 1 - t, and the reverse with a
     * false.
     */
    private void toggleModeLabels(final boolean a) {
        if (modeText != null && modeText.getVisibility() == View.GONE) {
            modeText.setVisibility(View.VISIBLE);
        }
        if (modeButton != null && modeButton.getVisibility() == View.GONE) {
            modeButton.setVisibility(View.VISIBLE);
        }
        if (timerText != null && timerText.getVisibility() == View.GONE) {
            timerText.setVisibility(View.VISIBLE);
        }
        ConstraintSet set = new ConstraintSet();

        PropertyValuesHolder height1 = PropertyValuesHolder
                .ofFloat("pvh_a", a ? 1 : 0, a ? 0 : 1);

        ValueAnimator animator =
                ValueAnimator.ofPropertyValuesHolder(height1);
        animator.addUpdateListener(animation -> {
            applyProgressScale4(height1, set, animation);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The pager is disabled and set to GONE when the labels are shown, and restored
                // when they are hidden.
                if (modePager != null) {
                    modePager.setEnabled(!a);
                    modePager.setVisibility(a ? View.GONE : View.VISIBLE);
                }
                if (albumButton != null) {
                    albumButton.setEnabled(!a);
                }
                if (stickerButton != null) {
                    stickerButton.setEnabled(!a);
                }
                if (filterButton != null) {
                    filterButton.setEnabled(!a);
                }
                if (switchButton != null) {
                    switchButton.setEnabled(!a);
                }
                if (modeText != null) {
                    modeText.setEnabled(a);
                    // The labels become GONE only when hidden, matching the GONE to VISIBLE
                    // promotion at the start of the method. The timer text is left VISIBLE at
                    // alpha 0.
                    if (!a)
                        modeText.setVisibility(View.GONE);
                }
                if (modeButton != null) {
                    modeButton.setEnabled(a);
                    if (!a)
                        modeButton.setVisibility(View.GONE);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void applyProgressScale4(PropertyValuesHolder height1, ConstraintSet set, ValueAnimator animation) {
        float t = (float) animation.getAnimatedValue(height1.getPropertyName());
        set.clone(rootLayout);
        set.setAlpha(albumButton.getId(), t);
        set.setAlpha(stickerButton.getId(), t);
        set.setAlpha(filterButton.getId(), t);
        set.setAlpha(switchButton.getId(), t);
        set.setAlpha(modePager.getId(), t);
        set.setAlpha(modeText.getId(), 1 - t);
        set.setAlpha(modeButton.getId(), 1 - t);
        set.setAlpha(timerText.getId(), 1 - t);
        set.applyTo(rootLayout);
    }

    // shrinks the bottom buttons and shows the filter row buttons, or the reverse
    private void toggleFilterMode(final boolean a) {
        if (rootLayout != null) {
            // The filter row buttons are promoted from GONE first so they can be faded in. They go
            // back to GONE only at the end of a close.
            if (blingButton != null && blingButton.getVisibility() == View.GONE) {
                blingButton.setVisibility(View.VISIBLE);
            }
            if (beautyButton != null && beautyButton.getVisibility() == View.GONE) {
                beautyButton.setVisibility(View.VISIBLE);
            }
            if (addFilterButton != null && addFilterButton.getVisibility() == View.GONE) {
                addFilterButton.setVisibility(View.VISIBLE);
            }
            ScreenLayoutHelper screenLayoutHelper = ScreenLayoutHelper.getInstance(getActivity());
            ConstraintSet set = new ConstraintSet();

            // Three channels run together. Translation goes between 0 and 50 dp, scale between 1
            // and 0.8, and alpha between 1 and 0. With a true each moves toward the second value,
            // and with a false each moves back.
            PropertyValuesHolder height1 =
                    PropertyValuesHolder.ofFloat("pvh_ty",
                            a ? 0 : screenLayoutHelper.dpToPixel(50),
                            a ? screenLayoutHelper.dpToPixel(50) : 0);
            PropertyValuesHolder scale1 =
                    PropertyValuesHolder.ofFloat("pvh_sxy", a ? 1 : 0.8f, !a ? 1 : 0.8f);
            PropertyValuesHolder scale2 =
                    PropertyValuesHolder.ofFloat("pvh_a", a ? 1 : 0, !a ? 1 : 0);


            ValueAnimator animator =
                    ValueAnimator.ofPropertyValuesHolder(scale1, height1, scale2);
            animator.addUpdateListener(animation -> {
                applyProgressScale5(height1, scale1, scale2, set, animation);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    animating = false;
                    // These set the resting and pressed scales for the touch feedback of the
                    // buttons. In filter mode the rest scale is 0.8 and the pressed scale 0.7.
                    // Otherwise the rest scale is 1 and the pressed scale 0.9, so pressing never
                    // jumps back to the unshrunk size.
                    float defaultScale = a ? 0.8f : 1;
                    float targetScale = a ? 0.7f : 0.9f;

                    if (modePager != null) {
                        modePager.setEnabled(!a);
                    }
                    if (captureButton != null) {
                        captureButton.setDefaultScale(defaultScale);
                        captureButton.setTargetScale(targetScale);
                    }
                    if (albumButton != null) {
                        albumButton.setDefaultScale(defaultScale);
                        albumButton.setTargetScale(targetScale);
                        // The album button is re-enabled only when the camera is idle. It stays
                        // disabled while recording or paused, even after filter mode closes.
                        if (state == CameraState.IDLE) {
                            albumButton.setEnabled(!a);
                        }
                    }
                    if (stickerButton != null) {
                        stickerButton.setDefaultScale(defaultScale);
                        stickerButton.setTargetScale(targetScale);
                        stickerButton.setEnabled(!a);
                    }
                    if (filterButton != null) {
                        filterButton.setDefaultScale(defaultScale);
                        filterButton.setTargetScale(targetScale);
                        filterButton.setEnabled(!a);
                    }
                    if (switchButton != null) {
                        switchButton.setDefaultScale(defaultScale);
                        switchButton.setTargetScale(targetScale);
                    }
                    if (beautyButton != null) {
                        beautyButton.setDefaultScale(defaultScale);
                        beautyButton.setTargetScale(targetScale);
                        beautyButton.setEnabled(a);
                        // Only the filter row buttons become GONE on close. The bottom buttons
                        // stay in the layout at their restored scale.
                        if (!a) {
                            beautyButton.setVisibility(View.GONE);
                        }
                    }
                    if (addFilterButton != null) {
                        addFilterButton.setDefaultScale(defaultScale);
                        addFilterButton.setTargetScale(targetScale);
                        addFilterButton.setEnabled(a);
                        if (!a) {
                            addFilterButton.setVisibility(View.GONE);
                        }
                    }
                    if (blingButton != null) {
                        blingButton.setDefaultScale(defaultScale);
                        blingButton.setTargetScale(targetScale);
                        blingButton.setEnabled(a);
                        if (!a) {
                            blingButton.setVisibility(View.GONE);
                        }
                    }
                    if (a) {
                        // Guides are skipped while paused. firstRun limits each fragment instance
                        // to one guide, and each guide's preference flag is cleared once it has
                        // been shown, so every guide appears at most once per install.
                        if (!pausedFlag) {
                            if (getPref() != null && getPref().getBoolean("filter_setting_guide", true) && !firstRun) {
                                firstRun = true;
                                toggleOptionsPanelLabel(true);
                                getPref().edit().putBoolean("filter_setting_guide", false).apply();
                            } else {
                                // touchShotEnabled decides which of the two remaining guides can
                                // appear. It is only consulted once the filter setting guide has
                                // been shown before.
                                if (touchShotEnabled) {
                                    if (getPref() != null && getPref().getBoolean("beauty_guide", true) && !firstRun) {
                                        firstRun = true;
                                        toggleTimerLabel(true);
                                        getPref().edit().putBoolean("beauty_guide", false).apply();
                                    }
                                } else {
                                    if (getPref() != null && getPref().getBoolean("cykik_guide", true) && !firstRun) {
                                        firstRun = true;
                                        toggleFlashLabel(true);
                                        getPref().edit().putBoolean("cykik_guide", false).apply();
                                    }
                                }
                            }
                        }
                    } else {
                        // Closing filter mode hides any guide label still showing, so none stays
                        // over the normal camera UI.
                        if (flashLabelShown) {
                            toggleFlashLabel(false);
                        }
                        if (timerLabelShown) {
                            toggleTimerLabel(false);
                        }
                        if (blingOpen) {
                            toggleOptionsPanelLabel(false);
                        }
                    }
                }
            });
            animator.setDuration(300);
            animator.start();
            // Set after start(), on the UI thread, before the end listener can run. The end
            // listener then clears it.
            animating = true;
        } else {
            // Missing views are only logged. In that case animating is not set and no button state
            // changes.
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

}
