package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.crashlytics.android.Crashlytics;
import com.elvaren.android.engine.filter.AdjustParams;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.ColorParams;
import com.elvaren.android.engine.filter.FocusHandle;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.filter.LevelParams;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.EditDrawView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;

// Click dispatch for the editing screen's buttons: each button opens its sub-editor, logs an
// analytics event where one applies, and shows or hides the progress indicator.
// Members declared elsewhere in this class that this code calls:
//   void animateFilterPanel(boolean, boolean)
//   void playGuideVideo(int, int)
//   void showFragment(String, boolean)
//   void loadExternalImageAsync(PanelListener)
//   void handleMenuAction(int)
//   void setRippleListeners(boolean)
//   void animateViewVisibility(boolean, View)
//   void showGpuImage()
//   void setOutfocusFilter()
//   boolean isAdjustShowing()
//   boolean isLogoShowing()
//   public FragmentEye getEyeFragment()
//   public FragmentCrop getCropFragment()
//   getAutoBeautyFragment(), getBlurFragment(), getDarkCircleFragment(), getMosaicFragment(),
//   getPelvisFragment(), getRotateFragment(), getSmileFragment(), getSpringFragment(),
//   getTiltFragment(), getWaistFragment(), getBreastFragment(), getFaceLiftFragment(),
//   getNoseFragment()
//   showFilter(), showEdit(), showSticker(), shareImage(), deleteImage(), showSkintone(String),
//   showFaceLift(), showFemaleAbs(), showFemaleBreast(), showMaleAbs(), showPecs(), showPelvis(),
//   removeMean(), showSexy(), showSmoothSkin(), showSpring(), showWaist(), showWhitening(),
//   showNoseLift(), confirmEdit(), saveImage(), onBackPressed()
public class FragmentEditImage extends EditFragment implements EditController.EditCallback, StartPointSeekBar.OnValueChangeListener {

    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int a, int b) {
            first = a;
            second = b;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

    public static class ItemInfo {
        private String label;
        private int start, end;

        public ItemInfo(String label, int start, int end) {
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public String getLabel() {
            return label;
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }
    }

    public interface PanelListener {
        void onLoaded();

        void onCancel();
    }

    public interface FinishListener {
        void onFinish();
    }

    public interface OnToggleListener {
        void onResult(boolean result);
    }

    public enum SaveState {
        SAVED, EDIT, NEED_SAVE
    }

    private ConstraintLayout beautyLayout;

    private ScaleTextView rotateLabel, ratioLabel, blurLabel, cropLabel, blemishLabel, mosaicLabel, focusLabel, legLabel, armLabel, backLabel, autoBeautyLabel, cropButton, captionView, autoLabel, defaultTab, decorationTab, beautyButton, bodyButton, confirmButton;

    private ImageFilter brightnessAdjuster, contrastAdjuster, saturationAdjuster, sharpenAdjuster, vignetteAdjuster, colorAdjuster, levelAdjuster;

    private ConstraintLayout whiteningPanel;
    private ConstraintLayout outfocusPanel;

    private StartPointSeekBar blurSeekbar;

    private FocusHandle primaryFocusHandle, secondaryFocusHandle;

    private ConstraintLayout smoothSkinPanel;
    private EditDrawView drawView;

    private ProgressBar progressBar;

    private ConstraintLayout bottomPanel;

    private ScaleImageView cancelButton;
    private ScaleImageView okButton;
    private ScaleImageView deleteButton;
    private ScaleImageView decorationIcon;

    private ObjectAnimator fadeInAnimator, fadeOutAnimator;

    private ConstraintLayout sidePanel;
    private ConstraintLayout filterFavorLayout;

    private TextView infoText;

    private ImageView adIconImage;
    private ImageView adIconBeautyImage;

    private boolean fromAlbum;
    private boolean isAnimating;
    private boolean bitmapReady;

    private LogoDateManager logoController;

    private boolean faceLiftPending;
    private boolean hasActiveTool;

    private TextView beautyTitleText;
    private ConstraintLayout beautyTitleLayout;
    private ImageView guideButton;

    private View rootView;

    private EngineView engineView;

    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;

    private CustomHorizontalScrollView toolScroll;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;

    private View shadowView;

    private ConstraintLayout menuLayout;

    private SaveState saveState = SaveState.SAVED;

    private boolean isLogoVisible = false;
    private boolean logoEnabled = true;
    private boolean allowAdClick = false;

    private int navigationMode = -1;

    private int guideStepIndex = -1;
    private int guideStepCount = -1;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(final View v) {
        // While the progress indicator is visible, every click is ignored. This keeps a second tap
        // from starting another load or fragment before the one in flight ends.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return;
            }
        }

        // A running animation blocks clicks only while logoEnabled is true. With the logo
        // disabled, taps go through even during an animation.
        if (isAnimating && logoEnabled) {
            return;
        }

        // While a tool is active and any of these sub-editors is still attached, every button is
        // ignored. This keeps two editors from opening on top of each other. Rotate, crop, tilt,
        // auto beauty and smile are not in this list, so they do not block.
        if (hasActiveTool) {
            if (getMosaicFragment() != null || getFaceLiftFragment() != null || getNoseFragment() != null || getBlurFragment() != null || getEyeFragment() != null || getBreastFragment() != null || getDarkCircleFragment() != null || getSpringFragment() != null || getSmileFragment() != null || getWaistFragment() != null || getPelvisFragment() != null) {
                return;
            }
        }

        // Until the bitmap is ready, clicks are dropped. This applies only when the logo is
        // enabled and ad clicks are not allowed. Either flag lets clicks through before the image
        // has loaded.
        if (!bitmapReady && logoEnabled && !allowAdClick) {
            return;
        }

        // When opened from the album, or with the logo disabled, a second watermark tap shows a
        // toast and stops if a logo is already visible. This check runs before the analytics
        // event, so such taps are never logged.
        if (v.getId() == R.id.btn_watermark) {
            if (fromAlbum || !logoEnabled) {
                if (logoController != null && this.isLogoVisible) {
                    showToast(getContext().getString(R.string.watermark_already_applied_in_edit));
                    return;
                }
            }
        }

        // Analytics are sent only for ripple layouts, and the label comes from the first child,
        // which is cast to a TextView. If that child is not a TextView, the cast throws, the
        // exception is caught and logged, and the click is still handled.
        try {
            if (v != null && v instanceof RippleConstraintLayout) {
                final TextView view = (TextView) ((RippleConstraintLayout) v).getChildAt(0);
                EventTracker.getInstance(getActivity()).logEvent("Edit_Click", view.getText().toString(), "Click", fromAlbum ? "album" : "extern");
                Logger.error("sendFirebaseAnalytics send success edit click " + view.getText().toString() + " / " + (fromAlbum ? "album" : "extern"));
            }
        } catch (Exception e) {
            Logger.error("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }

        switch (v.getId()) {
            case R.id.btn_edit_cancel:
                // cancelEdit belongs to JPActivity, so the host activity has to be one. The null
                // check covers a fragment that is no longer attached.
                if (getActivity() != null) {
                    ((JPActivity) getActivity()).cancelEdit();
                }

                break;

            case R.id.btn_watermark:
                // If the logo editor is already showing, the click returns before the progress
                // indicator is shown, so it never gets left visible.
                if (isLogoShowing()) {
                    return;
                }

                if (progressBar != null) {
                    if (progressBar.getVisibility() != View.VISIBLE)
                        progressBar.setVisibility(View.VISIBLE);
                }

                try {
                    EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "watermark");
                } catch (java.lang.Exception e) {
                    Crashlytics.logException(e);
                }

                // If the shared bitmap is missing or recycled, the image is reloaded first, and
                // the logo fragment opens only in onLoaded. The early return skips the title setup
                // below, so that path shows no watermark title. Both callbacks hide the progress
                // indicator, so a cancelled load does not leave it on screen.
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    loadExternalImageAsync(new PanelListener() {
                        @Override
                        public void onLoaded() {
                            showFragment("frag_logo", false);

                            if (progressBar != null) {
                                if (progressBar.getVisibility() == View.VISIBLE)
                                    progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (progressBar != null) {
                                if (progressBar.getVisibility() == View.VISIBLE)
                                    progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

                    return;
                }

                // Only beautyTitleLayout is null-checked, but beautyTitleText and guideButton are
                // used inside too. All three are expected to be set together.
                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.edit_watermark);
                    guideButton.setVisibility(View.GONE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }

                showFragment("frag_logo", false);

                if (progressBar != null) {
                    if (progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);
                }

                break;

            case R.id.btn_save:
                saveImage();
                break;
            case R.id.btn_share:
                shareImage();
                break;
            case R.id.btn_delete:
                deleteImage();
                break;

            case R.id.btn_rotate:
                // Every tool that edits pixels needs the shared bitmap to be present and not
                // recycled. Without it the click does nothing and logs nothing.
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (engineView == null) {
                    return;
                }

                // A fragment lookup that is not null means this editor is already open. A repeat
                // tap then does nothing and does not log a second start event.
                if (getRotateFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "rotate");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.rotation);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_rotate", false);
                }

                break;

            case R.id.btn_crop:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (getCropFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "crop");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.crop);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_crop", false);
                }

                break;

            case R.id.btn_color_setting:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (engineView == null) {
                    return;
                }

                // Reopening adjust while it is showing would replace the shader and reset the
                // params below, so the tap is ignored.
                if (isAdjustShowing()) {
                    return;
                }

                try {
                    EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "adjust");
                } catch (java.lang.Exception e) {
                    Crashlytics.logException(e);
                }

                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.adjust);
                    guideButton.setVisibility(View.GONE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }

                showFragment("frag_adjust", false);

                // These values are the neutral settings: brightness and sharpness 0, contrast and
                // saturation 1. Each time adjust opens, the image starts with no visible change.
                AdjustParams adjustParams = new AdjustParams();
                adjustParams.addType(AdjustParams.Type.SHARPEN);
                adjustParams.addType(AdjustParams.Type.BRIGHTENESS);
                adjustParams.addType(AdjustParams.Type.SATURATION);
                adjustParams.addType(AdjustParams.Type.CONTRAST);
                adjustParams.addType(AdjustParams.Type.VIGNETTE);

                adjustParams.setBrightness(0.0f);
                adjustParams.setContrast(1.0f);
                adjustParams.setSaturation(1.0f);
                adjustParams.setSharpness(0.0f);

                ColorParams colorParams = new ColorParams();
                LevelParams levelParams = new LevelParams();

                // The shader and all the adjusters share the same params objects. A change made
                // through any adjuster then reaches the shader that is rendering.
                engineView.setShader(new AdjustShader(adjustParams, colorParams, levelParams));

                Logger.error("button color setting : " + (CameraSettings.lastBitmap != null) + " " + (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()));

                // The adjusters are made once and then reused. On later opens they are pointed at
                // the new params objects, so they never keep a link to params the shader no longer
                // uses.
                if (brightnessAdjuster == null) {
                    brightnessAdjuster = new ImageFilter(adjustParams, AdjustParams.Type.BRIGHTENESS);
                    contrastAdjuster = new ImageFilter(adjustParams, AdjustParams.Type.CONTRAST);
                    saturationAdjuster = new ImageFilter(adjustParams, AdjustParams.Type.SATURATION);
                    sharpenAdjuster = new ImageFilter(adjustParams, AdjustParams.Type.SHARPEN);
                    vignetteAdjuster = new ImageFilter(adjustParams, AdjustParams.Type.VIGNETTE);
                    colorAdjuster = new ImageFilter(colorParams);
                    levelAdjuster = new ImageFilter(levelParams);
                } else {
                    brightnessAdjuster.setParams(adjustParams, AdjustParams.Type.BRIGHTENESS);
                    contrastAdjuster.setParams(adjustParams, AdjustParams.Type.CONTRAST);
                    saturationAdjuster.setParams(adjustParams, AdjustParams.Type.SATURATION);
                    sharpenAdjuster.setParams(adjustParams, AdjustParams.Type.SHARPEN);
                    vignetteAdjuster.setParams(adjustParams, AdjustParams.Type.VIGNETTE);
                    colorAdjuster.setParams(colorParams, null);
                    levelAdjuster.setParams(levelParams, null);
                }

                break;

            case R.id.btn_edit_ok:
                // A zero alpha on the OK button means it is hidden, so a tap on it is handled as a
                // cancel by re-entering this method with the cancel button's view. That second
                // pass runs every guard above again.
                if (okButton.getAlpha() > 0) {
                    confirmEdit();
                } else {
                    onClickView(cancelButton);
                }
                break;

            // Both liquify buttons set faceLiftPending and then fall through into the face-lift
            // case on purpose. So all three ids open the same screen, and only the liquify ones
            // set the flag. Adding a break here would stop them from opening it.
            case R.id.btn_liquify:
            case R.id.btn_liquify_body:
                faceLiftPending = true;
            case R.id.btn_facelift:
                showFaceLift();
                break;

            case R.id.btn_edit_body:
            case R.id.btn_edit_beauty:
                // One case serves both the beauty and body buttons. The id decides the analytics
                // event name and which panel mode animateFilterPanel opens.
                if (beautyLayout == null) {
                    return;
                }

                // A visible shadow view blocks the click. Tapping while the panel is already
                // visible closes it instead, without logging or showing progress.
                if (shadowView != null) {
                    if (shadowView.getVisibility() == View.VISIBLE) {
                        return;
                    }
                }

                if (beautyLayout.getVisibility() == View.VISIBLE) {
                    animateFilterPanel(false, false);
                    break;
                }

                try {
                    EventTracker.getInstance(getActivity()).logTypedEvent(v.getId() == R.id.btn_edit_beauty ? "beauty_click" : "body_click", EventTracker.EventType.ACTION);
                } catch (java.lang.Exception e) {
                    Crashlytics.logException(e);
                }

                if (progressBar != null) {
                    if (progressBar.getVisibility() != View.VISIBLE)
                        progressBar.setVisibility(View.VISIBLE);
                }

                // With no usable bitmap, a toast is shown only when there are unsaved edits
                // (NEED_SAVE). It warns that those edits are lost before the image reloads.
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    if (saveState == SaveState.NEED_SAVE) {
                        showToast(true, getString(R.string.error_edit_bitmap_recycle));
                    }

                    loadExternalImageAsync(new PanelListener() {
                        @Override
                        public void onLoaded() {
                            // Inside the callback, v is the final parameter, so the id check still
                            // picks beauty or body after the async load.
                            animateFilterPanel(true, v.getId() == R.id.btn_edit_beauty);
                            // navigationMode starts at -1, so handleMenuAction receives -1 until
                            // something else sets it.
                            handleMenuAction(navigationMode);
                            if (progressBar != null) {
                                if (progressBar.getVisibility() == View.VISIBLE)
                                    progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (progressBar != null) {
                                if (progressBar.getVisibility() == View.VISIBLE)
                                    progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // The GPU image is shown before the panel animates in, so the engine view
                    // already holds the current bitmap when the panel opens.
                    showGpuImage();

                    animateFilterPanel(true, v.getId() == R.id.btn_edit_beauty);

                    handleMenuAction(navigationMode);

                    if (progressBar != null) {
                        if (progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }
                }

                // Opening the panel stops the animated ad icon on the main bar and starts the one
                // in the beauty bar. The casts assume both backgrounds are AnimationDrawables. Any
                // exception is caught here so it cannot break the click.
                try {
                    if (adIconImage != null) {
                        final AnimationDrawable animationDrawable = (AnimationDrawable) adIconImage.getBackground();
                        if (animationDrawable != null && animationDrawable.isRunning()) {
                            animationDrawable.stop();
                        }
                    }

                    if (adIconBeautyImage != null) {
                        final AnimationDrawable animationDrawable = (AnimationDrawable) adIconBeautyImage.getBackground();
                        if (animationDrawable != null && !animationDrawable.isRunning()) {
                            animationDrawable.start();
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.btn_outfocusing:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (engineView == null) {
                    return;
                }

                // The outfocus panel is set up only when it is not already visible. A repeat tap
                // keeps the user's blur and focus settings.
                if (outfocusPanel != null && outfocusPanel.getVisibility() != View.VISIBLE) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "focusing");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    // Ripple listeners are turned off while the outfocus panel is open.
                    setRippleListeners(false);

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.focusing);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    animateViewVisibility(true, outfocusPanel);

                    setOutfocusFilter();

                    // The blur starts at 30 each time the panel opens.
                    blurSeekbar.setValue(30.0d);

                    // The ratio is capped at 0.4, so with the start value of 0.5 it is 0.4. Both
                    // focus handles get 0.4 + 0.1 = 0.5, while the overlay circle uses the 0.4
                    // ratio itself. On a 1080 by 1920 view that gives a fade radius of 1080 * 0.4
                    // = 432 px.
                    float circleRadiusRatio = 0.5f;
                    circleRadiusRatio = Math.min(0.4f, circleRadiusRatio);

                    primaryFocusHandle.setRadius(circleRadiusRatio + 0.1f);
                    secondaryFocusHandle.setRadius(circleRadiusRatio + 0.1f);

                    engineView.requestRender();

                    if (drawView != null) {
                        drawView.setVisibility(View.VISIBLE);
                        drawView.setMode(engineView.getFinalWidth(), engineView.getFinalHeight());

                        // getWidth and getHeight are read right after setVisibility(VISIBLE). If
                        // the view has not been laid out yet, both are 0, and the centre and
                        // radius come out as 0.
                        int radius = (int) (Math.min(drawView.getWidth(), drawView.getHeight()) * circleRadiusRatio);

                        drawView.setFadeXY(drawView.getWidth() / 2, drawView.getHeight() / 2);
                        drawView.setFadeRadius(radius);
                    }
                }

                break;
            case R.id.btn_bulge_eye:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (getEyeFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "eye");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    // Beauty tools such as eye, darkcircle and smile show the guide button, and
                    // edit tools hide it. The title bar tap below plays a guide only while that
                    // button is visible.
                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.bulge_eye);
                        guideButton.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_eye", false);
                }

                break;
            case R.id.btn_noselift:
                showNoseLift();
                break;
            case R.id.btn_whitenning:
                showWhitening();
                break;
            case R.id.btn_smoothskin:
                showSmoothSkin();
                break;
            case R.id.btn_darkcircle:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (getDarkCircleFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "darkcircle");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.darkcircle);
                        guideButton.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_darkcircle", false);
                }

                break;
            // Whitening and smooth skin play their own guide videos, and the first visible panel
            // wins. Any other tool posts the current guide step and count on the event bus. Both
            // start at -1 until they are set.
            case R.id.ly_beauty_title:
                if (guideButton != null) {
                    if (guideButton.getVisibility() == View.VISIBLE) {
                        if (whiteningPanel != null) {
                            if (whiteningPanel.getVisibility() == View.VISIBLE) {
                                playGuideVideo(R.raw.guide_whitening, R.string.guide_whitening);
                                break;
                            }
                        }

                        if (smoothSkinPanel != null) {
                            if (smoothSkinPanel.getVisibility() == View.VISIBLE) {
                                playGuideVideo(R.raw.guide_softening, R.string.guide_softning);
                                break;
                            }
                        }

                        EventBus.getInstance().post(new IntPair(guideStepIndex, guideStepCount));
                    }
                }
                break;
            case R.id.btn_edit_sticker:
                showSticker();
                break;
            case R.id.btn_edit_edit:
                showEdit();
                break;
            case R.id.btn_edit_filter:
                showFilter();
                break;
            case R.id.btn_female_abs:
                showFemaleAbs();
                break;
            case R.id.btn_pelvis:
                showPelvis();
                break;
            case R.id.btn_male_abs:
                showMaleAbs();
                break;
            case R.id.btn_spring:
                showSpring();
                break;
            case R.id.btn_female_breast:
                showFemaleBreast();
                break;
            case R.id.btn_pecs:
                showPecs();
                break;
            case R.id.btn_smile:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (getSmileFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "smile");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.smile);
                        guideButton.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_smile", false);
                }

                break;
            case R.id.btn_mosaic:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                // The mosaic button checks getBlurFragment, not getMosaicFragment, before opening
                // "frag_mosaic".
                if (getBlurFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "mosaic");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.mosaic);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_mosaic", false);
                }

                break;
            case R.id.btn_sexy:
                showSexy();
                break;
            case R.id.btn_skintone:
                showSkintone("frag_skintone");
                break;
            case R.id.btn_waist:
                showWaist();
                break;
            case R.id.btn_beauty_automation:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (engineView == null) {
                    return;
                }

                if (getAutoBeautyFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "auto");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.auto_beauty);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_autobeauty", false);
                }

                break;
            case R.id.btn_remove_mean:
                removeMean();
                break;
            // A tap on the guide layout acts like the back key, which closes the guide.
            case R.id.ly_guide:
                onBackPressed();
                break;
            case R.id.btn_edit_tilt:
                if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled()) {
                    return;
                }

                if (getTiltFragment() == null) {
                    try {
                        EventTracker.getInstance(getContext()).logTypedEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "tilt");
                    } catch (java.lang.Exception e) {
                        Crashlytics.logException(e);
                    }

                    if (beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.tilt);
                        guideButton.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    showFragment("frag_tilt", false);
                }

                break;
            default:
                break;
        }
    }
}
