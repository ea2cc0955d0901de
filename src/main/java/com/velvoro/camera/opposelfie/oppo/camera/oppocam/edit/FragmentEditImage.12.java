package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.constraint.ConstraintLayout;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.filter.ShaderFilter;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.android.filter.FilterRepository;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.util.AssetReader;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.FilterState;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.controller.edit.EditCallback;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterSetStore;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;

public class FragmentEditImage extends EditFragment implements EditCallback, StartPointSeekBar.OnSeekBarChangeListener {
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;
    private FragmentAdjust adjustFragment = null;
    private ImageFilter imageFilter;
    private ScaleConstraintLayout adBoxLayout;
    private ScaleConstraintLayout adLayout;
    private ImageView adIconBeautyImage;
    private ImageView adIconImage;
    private boolean allowAdClick = false;
    private CandyFilterManager filterManager;
    private FilterEffect filterFactory;
    private ConstraintLayout beautyLayout;
    private ScaleTextView autoBeautyButton;
    private ScaleTextView bulgeEyeButton;
    private ConstraintLayout sidePanel;
    private ScaleTextView autoBeautyLabel;
    private ScaleTextView femaleAbsButton;
    private ScaleTextView chinLabel;
    private ScaleTextView alphaLabel;
    private ScaleTextView blurLabel2;
    private ScaleTextView blurLabel;
    private ScaleTextView blemishLabel;
    private ScaleTextView autoLabel;
    private ScaleTextView cropLabel;
    private ScaleTextView rotateLabel;
    private ScaleTextView mosaicLabel;
    private ScaleTextView lipLabel;
    private ScaleTextView centerLabel;
    private ScaleTextView captionLabel;
    private ScaleTextView waistLabel;
    private ScaleTextView footerLabel;
    private ScaleTextView legLabel;
    private ScaleTextView armLabel;
    private ScaleTextView bottomText;
    private ScaleTextView doneView;
    private ScaleTextView neckLabel;
    private ScaleTextView infoLabel;
    private ScaleTextView captionView;
    private ScaleTextView cropButton;
    private Bitmap bitmap;
    private float rotationDegree;
    private boolean previewShown;
    private ScaleTextView defaultTab;
    private ScaleTextView confirmButton;
    private ScaleTextView decorationTab;
    private ScaleTextView beautyButton;
    private ScaleTextView bodyButton;
    private ScaleImageView deleteButton;
    private ScaleImageView decorationIcon;
    private EngineView engineView;
    private boolean fromAlbum;
    private boolean gpuReleased = false;
    private ConfirmCancelListener listener;
    private MoveGestureDetector moveDetector;
    private ProgressBar progressBar;
    private View rootView;
    private ScaleGestureDetector scaleDetector;
    private ScaleTextView titleText2;
    private ConstraintLayout bottomLayout;
    private CustomHorizontalScrollView toolScrollA;
    private View shadowView;
    private ScaleTextView backLabel;
    private View overlayView;

    /**
     * Looks up each ad icon only once, picks the Korean or English animation from
     * CameraSettings.isKorean, attaches the ad click handlers and starts the icon animations.
     */
    protected void setupAdViews() {
        if (this.adIconImage == null) {
            this.adIconImage = (ImageView)this.rootView.findViewById(R.id.iv_iconAdPresent);
            if (CameraSettings.isKorean) {
                this.adIconImage.setBackgroundResource(R.drawable.ad1_animation_kr);
            } else {
                this.adIconImage.setBackgroundResource(R.drawable.ad1_animation_eng);
            }
        }

        if (this.adIconBeautyImage == null) {
            this.adIconBeautyImage = (ImageView)this.rootView.findViewById(R.id.iv_iconAdPresent_beauty);
            if (CameraSettings.isKorean) {
                this.adIconBeautyImage.setBackgroundResource(R.drawable.ad1_animation_kr);
            } else {
                this.adIconBeautyImage.setBackgroundResource(R.drawable.ad1_animation_eng);
            }
        }

        this.adBoxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while a filter fragment is open, so the ad does not show over
                // the filter picker.
                if (FragmentEditImage.this.getFilterFragment() != null) {
                    return;
                }

                // A visible progress bar (0 is View.VISIBLE) blocks the ad click unless
                // allowAdClick is set, so the ad cannot open while work is in progress.
                if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0 && !FragmentEditImage.this.allowAdClick) {
                    return;
                }

                if (FragmentEditImage.this.getActivity() != null) {
                    // A failure in analytics is logged and swallowed, so the ad below is still
                    // shown.
                    try {
                        EventTracker tracker = EventTracker.getInstance(FragmentEditImage.this.getActivity());
                        String label = FragmentEditImage.this.fromAlbum ? "Gallery_detail" : "Unknown";
                        // Only the first slot of the two-element values array is filled; the
                        // second stays null.
                        String[] values = new String[2];
                        values[0] = "Value1";
                        tracker.logEvent("AdBox_Click", "AdBox", "Click", label, values);
                    } catch (Exception e) {
                        Logger.error("sendFirebaseAnalytics error");
                    }

                    AdManager.getInstance().showAd("place_home_ad");
                }
            }
        });
        // The ad layout is only ever made visible here; when showAdBox is false its visibility is
        // left unchanged.
        if (CameraSettings.showAdBox) {
            this.adLayout.setVisibility(View.VISIBLE);
        }

        this.adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FragmentEditImage.this.getFilterFragment() != null) {
                    return;
                }

                // Same guard as the ad box: no ad while the progress bar is visible, unless
                // allowAdClick is set.
                if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0 && !FragmentEditImage.this.allowAdClick) {
                    return;
                }

                if (FragmentEditImage.this.getActivity() != null) {
                    try {
                        EventTracker tracker = EventTracker.getInstance(FragmentEditImage.this.getActivity());
                        // This handler differs from the ad box handler only in the label sent for
                        // gallery images.
                        String label = FragmentEditImage.this.fromAlbum ? "Gallery_Beauty" : "Unknown";
                        String[] values = new String[2];
                        values[0] = "Value1";
                        tracker.logEvent("AdBox_Click", "AdBox", "Click", label, values);
                    } catch (Exception e) {
                        Logger.error("sendFirebaseAnalytics error");
                    }

                    AdManager.getInstance().showAd("place_home_ad");
                }
            }
        });

        // The background casts to AnimationDrawable fail if a resource other than a frame
        // animation is set; the catch keeps that from breaking setup.
        try {
            // The beauty icon's animation only starts while the beauty layout is visible (0 is
            // View.VISIBLE); the main icon's starts whenever the icon exists.
            if (this.beautyLayout != null && this.beautyLayout.getVisibility() == 0 && this.adIconBeautyImage != null) {
                AnimationDrawable frameAnimation = (AnimationDrawable)this.adIconBeautyImage.getBackground();
                // The isRunning check lets this method run again without restarting an animation
                // that is already playing.
                if (frameAnimation != null && !frameAnimation.isRunning()) {
                    frameAnimation.start();
                }
            }

            if (this.adIconImage != null) {
                AnimationDrawable frameAnimationAll = (AnimationDrawable)this.adIconImage.getBackground();
                if (frameAnimationAll != null && !frameAnimationAll.isRunning()) {
                    frameAnimationAll.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the filter groups once per process, then builds the filter manager for the given step
     * and pushes the current filter to the preview.
     */
    private void setupFilters(final int step) {
        // FilterRepository.instance is shared, so the seven packs are only read from assets when
        // no groups are loaded yet and a context is available.
        if(FilterRepository.instance.hasGroups() != true && getContext() != null) {
            FilterRepository.instance.loadGroups(this.getContext(), AssetReader.readAsset(this.getContext(), "filter_pack_premium.json"), AssetReader.readAsset(this.getContext(), "filter_pack_selfie.json"), AssetReader.readAsset(this.getContext(), "filter_pack_basic.json"), AssetReader.readAsset(this.getContext(), "filter_pack_yummy.json"), AssetReader.readAsset(this.getContext(), "filter_pack_bluehawaii.json"), AssetReader.readAsset(this.getContext(), "filter_pack_limitededition.json"), AssetReader.readAsset(this.getContext(), "filter_pack_newyork.json"));
        }

        this.filterManager = FilterSetStore.CandyFilterManagerFactory.create(this.getContext(), new CandyFilterManager.FilterListener() {
            @Override
            public void onFilterSelected(CandyFilter filter, int position) {
                FragmentEditImage.this.applyFilterToPreview(filter, position, true);
            }

            @Override
            public void onFilterPreviewed(CandyFilter filter, int position) {
                FragmentEditImage.this.applyFilterToPreview(filter, position, false);
            }

            @Override
            public void onFavoriteChanged(int groupId, boolean isAdded) {
                FragmentEditImage.this.updateFavorite(isAdded);
            }
        }, step);
        // notifyCurrent is only called when the factory returned a manager, so a null result
        // leaves the preview unchanged.
        if (this.filterManager != null) {
            this.filterManager.notifyCurrent();
        }

    }

    /**
     * Does nothing until filterFactory is set. The same path serves both a selection and a
     * preview, and isSelect tells subscribers which one happened.
     */
    private void applyFilterToPreview(CandyFilter filter, int position, boolean isSelect) {
        if (this.filterFactory != null) {
            String tag = filter.getName();
            ShaderFilter shader = this.filterFactory.createShader(this.getContext(), filter.getSettings().getSourcePath(), filter.getSettings().getLutPath(), tag, filter.getSettings().getMode(), filter.getSettings().getIntensity(), true);
            this.engineView.setShader(shader);
            this.playGuideVideo(filter.getGuideVideo(), filter.getGuideOption());
            // The FilterState is posted after the shader is set, so subscribers see the filter
            // that is already on the engine view.
            EventBus.getInstance().post(new FilterState(shader, filter, position, isSelect));
        }

    }

    public void rotateAnimated(float degree) {
        this.applyRotation(degree, true);
    }

    /**
     * Stores the degree and rotates every control to it: 250 ms when animated, otherwise at once
     * (0 ms).
     */
    public void applyRotation(float degree, boolean animated) {
        this.rotationDegree = degree;
        int progressTime = 0;
        if (animated) {
            progressTime = 250;
        }

        // Ad icons only animate while visible; a hidden icon keeps its old rotation until the next
        // call made while it is visible.
        if (this.adIconImage != null && this.adIconImage.getVisibility() == View.VISIBLE) {
            this.adIconImage.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.adIconBeautyImage != null && this.adIconBeautyImage.getVisibility() == View.VISIBLE) {
            this.adIconBeautyImage.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.defaultTab != null) {
            this.defaultTab.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.confirmButton != null) {
            this.confirmButton.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.decorationTab != null) {
            this.decorationTab.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.beautyButton != null) {
            this.beautyButton.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.bodyButton != null) {
            this.bodyButton.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.deleteButton != null) {
            this.deleteButton.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.decorationIcon != null) {
            this.decorationIcon.animate().setDuration((long)progressTime).rotation(degree);
        }

        if (this.sidePanel != null) {
            // Hidden panels rotate without animation.
            int panelTime = this.sidePanel.getVisibility() != View.VISIBLE ? 0 : progressTime;

            // These labels are not null-checked one by one. If any is null, the catch skips the
            // rest of the group, so later labels keep their old rotation.
            try {
                this.autoBeautyLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.autoBeautyLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.femaleAbsButton.animate().setDuration((long)panelTime).rotation(degree);
                this.captionView.animate().setDuration((long)panelTime).rotation(degree);
                this.alphaLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.chinLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.blurLabel2.animate().setDuration((long)panelTime).rotation(degree);
                this.blurLabel.animate().setDuration((long)panelTime).rotation(degree);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.beautyLayout != null) {
            // As with the side panel, a hidden beauty layout takes the new angle at once, so it
            // shows no spin when it appears.
            int panelTime = this.beautyLayout.getVisibility() == View.VISIBLE ? progressTime : 0;

            try {
                this.blemishLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.autoLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.cropLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.rotateLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.mosaicLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.autoBeautyButton.animate().setDuration((long)panelTime).rotation(degree);
                this.lipLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.centerLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.captionLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.bulgeEyeButton.animate().setDuration((long)panelTime).rotation(degree);
                this.waistLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.footerLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.cropButton.animate().setDuration((long)panelTime).rotation(degree);
                this.legLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.armLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.bottomText.animate().setDuration((long)panelTime).rotation(degree);
                this.backLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.doneView.animate().setDuration((long)panelTime).rotation(degree);
                this.neckLabel.animate().setDuration((long)panelTime).rotation(degree);
                this.infoLabel.animate().setDuration((long)panelTime).rotation(degree);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sub-fragments get the degree cut to an int, so a fractional angle such as 89.6 reaches
        // them as 89.
        if (this.getFaceLiftFragment() != null) {
            this.getFaceLiftFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getSpringFragment() != null) {
            this.getSpringFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getNoseFragment() != null) {
            this.getNoseFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getEyeFragment() != null) {
            this.getEyeFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getBlurFragment() != null) {
            this.getBlurFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getDarkCircleFragment() != null) {
            this.getDarkCircleFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getSmileFragment() != null) {
            this.getSmileFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getWaistFragment() != null) {
            this.getWaistFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getPelvisFragment() != null) {
            this.getPelvisFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getTiltFragment() != null) {
            this.getTiltFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getCropFragment() != null) {
            this.getCropFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getRotateFragment() != null) {
            this.getRotateFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getMosaicFragment() != null) {
            this.getMosaicFragment().rotateWithScale((int)degree, progressTime);
        }

        if (this.getAutoBeautyFragment() != null) {
            this.getAutoBeautyFragment().rotateWithScale((int)degree, progressTime);
        }

        // The adjust fragment is only told when isAdjustShowing is true, because adjustFragment
        // may still be null.
        if (this.isAdjustShowing()) {
            this.adjustFragment.onRotationChanged((int)degree, progressTime);
        }

    }

    /**
     * Only applies to album edits. It restores full alpha as well as visibility, because
     * hideGpuImage only sets alpha to 0.
     */
    private void showGpuImage() {
        if (this.fromAlbum && this.engineView != null) {
            Logger.error("gpuimage visible");
            ((View)this.engineView).setVisibility(View.VISIBLE);
            ((View)this.engineView).setAlpha(1.0F);
        }

    }

    /**
     * Hides by alpha and leaves visibility as it is, so showGpuImage can bring the view back by
     * restoring alpha.
     */
    public void hideGpuImage() {
        if (this.fromAlbum && this.engineView != null) {
            this.previewShown = false;
            ((View)this.engineView).setAlpha(0.0F);
        }

    }

    /**
     * Only applies to album edits. It recycles the shared bitmap, tells the listener, clears the
     * GL frame and hides the view.
     */
    public void recycleGpuImage() {
        if (this.fromAlbum && this.engineView != null) {
            Logger.error("kang gpuimage gone");
            // The isRecycled check makes repeated calls harmless, since recycle runs at most once
            // per bitmap.
            if (CameraSettings.sharedBitmap != null && !CameraSettings.sharedBitmap.isRecycled()) {
                CameraSettings.sharedBitmap.recycle();
            }

            if (this.listener != null) {
                this.listener.onHide();
            }

            this.previewShown = false;
            this.gpuReleased = false;
            ((GLTextureBase)this.engineView).clearFrame();
            ((View)this.engineView).setAlpha(0.0F);
            // The state becomes SAVED only while the secondary title is visible.
            if (this.titleText2 != null && this.titleText2.getVisibility() == View.VISIBLE) {
                this.setSaveState(SaveState.SAVED);
            }
        }

    }

    /**
     * Unlike the hide and recycle methods this does not need fromAlbum; it releases the engine
     * whenever one exists.
     */
    public void releaseGpuImage() {
        if(this.engineView != null) {
            Logger.error("kang gpuimage releaseGPUImage");
            this.engineView.release();
        }
    }

    /**
     * Sets or clears this fragment as ripple-click listener on the direct children of each tool
     * strip and of the bottom bar. Passing false also disables the decoration icon.
     */
    private void setRippleListeners(boolean click) {
        int i;
        // In each scroll view only the first child is treated as the row of buttons. Non-ripple
        // children and deeper nesting are skipped.
        if (this.beautyScroll != null && this.beautyScroll.getChildAt(0) != null) {
            for(i = 0; i < ((ViewGroup)this.beautyScroll.getChildAt(0)).getChildCount(); ++i) {
                View v = ((ViewGroup)this.beautyScroll.getChildAt(0)).getChildAt(i);
                if (v != null) {
                    if (click) {
                        if (v instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout)v).setOnClickRippleListener(this);
                        }
                    } else if (v instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout)v).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (this.bodyScroll != null && this.bodyScroll.getChildAt(0) != null) {
            for(i = 0; i < ((ViewGroup)this.bodyScroll.getChildAt(0)).getChildCount(); ++i) {
                View v = ((ViewGroup)this.bodyScroll.getChildAt(0)).getChildAt(i);
                if (v != null) {
                    if (click) {
                        if (v instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout)v).setOnClickRippleListener(this);
                        }
                    } else if (v instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout)v).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (this.toolScrollA != null && this.toolScrollA.getChildAt(0) != null) {
            for(i = 0; i < ((ViewGroup)this.toolScrollA.getChildAt(0)).getChildCount(); ++i) {
                View v = ((ViewGroup)this.toolScrollA.getChildAt(0)).getChildAt(i);
                if (v != null) {
                    if (click) {
                        if (v instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout)v).setOnClickRippleListener(this);
                        }
                    } else if (v instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout)v).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (this.bottomLayout != null) {
            for(i = 0; i < this.bottomLayout.getChildCount(); ++i) {
                View v = this.bottomLayout.getChildAt(i);
                if (v != null) {
                    if (click) {
                        if (v instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout)v).setOnClickRippleListener(this);
                        }
                    } else if (v instanceof RippleConstraintLayout) {
                        ((RippleConstraintLayout)v).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (this.decorationIcon != null) {
            this.decorationIcon.setEnabled(click);
        }

    }

    public interface ConfirmCancelListener {
        void onShow();

        void onHide();
    }

    /**
     * Value holder for a filter item: its name, mode and intensity, fixed at construction.
     */
    public static class ItemInfo {
        private String name;
        private int mode;
        private int intensity;

        public ItemInfo(String name, int mode, int intensity) {
            this.name = name;
            this.mode = mode;
            this.intensity = intensity;
        }

        public String getName() {
            return this.name;
        }

        public int getIntensity() {
            return this.intensity;
        }

        public int getMode() {
            return this.mode;
        }
    }

    public interface OnToggleListener {
        void onResult(boolean value);
    }

    public interface PanelListener {
        void onStart2();

        void onCancel();
    }

    /**
     * Pairs a type code with a string resource id for its label.
     */
    public static class IntPair {
        private int type;
        private int stringRes;

        public IntPair(int type, int stringRes) {
            this.type = type;
            this.stringRes = stringRes;
        }

        public int getStringRes() {
            return this.stringRes;
        }

        public int getType() {
            return this.type;
        }
    }

    public interface AnimationEndListener {
        void onDone();
    }

    /**
     * Save status of the edit. recycleGpuImage sets SAVED.
     */
    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
    }
}
