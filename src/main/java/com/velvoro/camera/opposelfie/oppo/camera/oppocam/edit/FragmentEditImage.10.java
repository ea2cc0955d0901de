package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.elvaren.android.engine.filter.BaseFilter;
import com.elvaren.android.engine.filter.FilterGroup;
import com.elvaren.android.engine.filter.FocusHandle;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.filter.LookupFilter;
import com.elvaren.android.engine.filter.SmoothFilterA;
import com.elvaren.android.engine.filter.SmoothFilterB;
import com.elvaren.android.engine.filter.SmoothFilterC;
import com.elvaren.android.engine.filter.SmoothFilterGroup;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.animation.Techniques;
import com.elvaren.base.animation.YoYo;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.drawable.EditableDrawable;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.FragmentLogo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.EditDrawView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;

public class FragmentEditImage extends EditFragment implements EditController.EditCallback,
        StartPointSeekBar.OnSeekBarChangeListener {
    private ConstraintLayout beautyLayout;
    private ScaleTextView editMenuText;
    private ScaleTextView beautyMenuText;
    private ImageFilter brightnessAdjuster;
    private ImageFilter contrastAdjuster;
    private ImageFilter saturationAdjuster;
    private ImageFilter sharpnessAdjuster;
    private ImageFilter vignetteAdjuster;
    private ConstraintLayout whiteningPanel;
    private LookupFilter filterEngine;
    private Bitmap bitmap;
    private ConstraintLayout outfocusPanel;
    private FocusHandle focusEffectA;
    private FocusHandle filterShader;
    private ConstraintLayout cropPanel;
    private SmoothFilterC cropParams;
    private EditDrawView drawView;
    private ProgressBar progressBar;
    private EditController editController;
    private ScaleTextView confirmButton;
    private ConstraintLayout bottomPanel;
    private TextView valueTextView;
    private boolean isEdited;
    private String imagePath;
    private ScaleConstraintLayout adLayout;
    private ScaleConstraintLayout adBoxLayout;
    private ImageView adIconImage;
    private ImageView adIconBeautyImage;
    private boolean hasPendingUri;
    private boolean isSaving;
    private Uri pendingUri;
    private float cropScaleX;
    private boolean isBusy;
    private boolean isAnimating;
    private String guideName;
    private ImageView logoView;
    private ConstraintLayout filterPanel;
    private LogoDateManager logoController;
    private FilterEffect filterFactory;
    public FinishListener closeCallback;
    private View rootView;
    private EngineView engineView;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;
    private ConstraintLayout toolbarLayout;
    private ConstraintLayout bottomLayout;
    private View shadowView;
    private FragmentLogo logoFragment = null;
    private int logoIndex = -1;
    private boolean logoEnabled = true;

    /**
     * Save state of the edit: SAVED, EDIT while a panel is open, NEED_SAVE after a change is
     * applied.
     */
    public enum SaveState {
        SAVED, EDIT, NEED_SAVE
    }

    public interface AnimationEndListener {
        void onDone();
    }


    /**
     * Immutable pair of ints.
     */
    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int i, int i2) {
            this.first = i;
            this.second = i2;
        }

        public int getSecond() {
            return this.second;
        }

        public int getFirst() {
            return this.first;
        }
    }

    /**
     * Immutable label with start and end ints.
     */
    public static class ItemInfo {
        private String label;
        private int start;
        private int end;

        public ItemInfo(String str, int i, int i2) {
            this.label = str;
            this.start = i;
            this.end = i2;
        }

        public String getLabel() {
            return this.label;
        }

        public int getEnd() {
            return this.end;
        }

        public int getStart() {
            return this.start;
        }
    }

    public interface FinishListener {
        void onFinish();
    }

    public interface PanelListener {
        void onStart2();

        void onCancel();
    }

    public void setEnabled(boolean enabled) {
        this.logoEnabled = enabled;
    }

    // Hands the logo's current drawable to the save info and updates its tagged state.
    private void applyLogoDrawable() {
        // Only acts when a save info exists and the logo view holds an EditableDrawable; otherwise
        // the save info is left untouched.
        LogoDateManager logoDateManager = this.logoController;
        if (logoDateManager != null && logoDateManager.getSaveInfo() != null) {
            LogoDateManager.LogoSaveInfo saveInfo = this.logoController.getSaveInfo();
            ImageView imageView = this.logoView;
            if (imageView != null && (imageView.getDrawable() instanceof EditableDrawable)) {
                saveInfo.setDrawable((EditableDrawable) this.logoView.getDrawable());
                // Any chosen index (0 or above) marks the logo tagged. With no index, it is
                // untagged only when a logo fragment exists and is not yet attached; otherwise the
                // tagged flag keeps its earlier value.
                if (this.logoIndex > -1) {
                    saveInfo.setTagged(true);
                } else {
                    FragmentLogo fragmentLogo = this.logoFragment;
                    if (fragmentLogo != null && !fragmentLogo.isAlreadyAttached()) {
                        saveInfo.setTagged(false);
                    }
                }
            }
        }
    }

    /**
     * Restores the resting layout: root and bottom views visible (0), shadow invisible (4).
     */
    protected void resetViewState() {
        View view = this.rootView;
        if (view != null) {
            view.clearAnimation();
            this.rootView.setVisibility(0);
        }
        ConstraintLayout constraintLayout = this.bottomLayout;
        if (constraintLayout != null) {
            constraintLayout.clearAnimation();
            this.bottomLayout.setVisibility(0);
        }
        View view2 = this.shadowView;
        if (view2 != null) {
            view2.setVisibility(4);
        }
    }

    /**
     * Fades the bottom controls in over 250 ms while the toolbar height grows, then runs
     * onShowAnimationEnd. A call while isBusy is set returns at once, so overlapping show requests
     * start no second animation.
     */
    private void showEditPanel() {
        if (this.isBusy) {
            return;
        }
        this.isBusy = true;
        if (this.engineView != null) {
            // The float ratio is truncated to int here, so 1.9 is passed as 1.
            applyRatio((int) this.cropScaleX, false);
        }
        View view = this.rootView;
        if (view != null) {
            view.setVisibility(0);
        }
        ConstraintLayout constraintLayout = this.bottomLayout;
        if (constraintLayout != null) {
            constraintLayout.setVisibility(0);
        }
        View view2 = this.shadowView;
        if (view2 != null) {
            view2.setVisibility(4);
        }
        if (this.bottomLayout != null && this.bottomPanel != null) {
            // Cancels any running view animation first so the new fade starts from 0.1 alpha
            // rather than from wherever a previous one stopped.
            this.bottomLayout.clearAnimation();
            this.bottomPanel.clearAnimation();

            ObjectAnimator animatorBottomLayout = ObjectAnimator.ofFloat(this.bottomLayout, View.ALPHA, new float[]{0.1f, 1.0f});
            ObjectAnimator animatorBottomPanel = ObjectAnimator.ofFloat(this.bottomPanel, View.ALPHA, new float[]{0.1f, 1.0f});
            // Toolbar height grows from half the full height to half of full height plus top
            // offset, with integer division done before the float cast; for example fullHeight
            // 1920 and topOffset 100 animate 960 to 1010.
            ValueAnimator val_animator = ValueAnimator.ofFloat((float) (CameraSettings.fullHeight / 2), (float) ((CameraSettings.fullHeight + CameraSettings.topOffset) / 2));
            val_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f2 = (Float) animation.getAnimatedValue();
                    if (toolbarLayout != null) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) toolbarLayout.getLayoutParams();
                        layoutParams.height = (int) f2;
                        toolbarLayout.setLayoutParams(layoutParams);
                    }
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(250);
            animatorSet.playTogether(new Animator[]{animatorBottomLayout, animatorBottomPanel, val_animator});
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Listeners are dropped so this end handler fires only once for this set.
                    animation.removeAllListeners();
                    onShowAnimationEnd();
                }
            });
            animatorSet.start();
        }
    }

    /**
     * Work that must wait until the panel is fully shown: a save result that arrived during the
     * animation is delivered only here.
     */
    private void onShowAnimationEnd() {
        View view = this.rootView;
        if (view != null) {
            view.clearAnimation();
        }
        ConstraintLayout constraintLayout = this.bottomLayout;
        if (constraintLayout != null) {
            constraintLayout.clearAnimation();
        }

        // While recording, the confirm action is triggered automatically as soon as the panel is
        // shown.
        if (CameraSettings.isRecording) {
            onClickView(confirmButton);
        }
        if (this.hasPendingUri) {
            handleSaveResult(this.pendingUri, this.isSaving);
            // Cleared after delivery so the same pending result is never handled twice.
            this.hasPendingUri = false;
            this.pendingUri = null;
        }
        FinishListener finishListener = this.closeCallback;
        if (finishListener != null) {
            finishListener.onFinish();
        }
        this.isAnimating = false;
    }

    /**
     * Fades the controls out and shrinks the toolbar back to half the full height, then hides the
     * root view and calls listener. Ignored while a hide animation is already running or the
     * layouts are not bound.
     */
    public void hideEditPanel(final AnimationEndListener listener) {
        if (!this.isAnimating && this.bottomLayout != null && this.bottomPanel != null) {
            this.bottomLayout.clearAnimation();
            this.bottomPanel.clearAnimation();

            ObjectAnimator animatorBottomLayout = ObjectAnimator.ofFloat(this.bottomLayout, View.ALPHA, new float[]{1.0f, 0.0f});
            ObjectAnimator animatorBottomPanel = ObjectAnimator.ofFloat(this.bottomPanel, View.ALPHA, new float[]{1.0f, 0.0f});
            ValueAnimator val_animator = ValueAnimator.ofFloat((float) ((CameraSettings.fullHeight + CameraSettings.topOffset) / 2), (float) (CameraSettings.fullHeight / 2));
            val_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f2 = (Float) animation.getAnimatedValue();
                    if (toolbarLayout != null) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) toolbarLayout.getLayoutParams();
                        layoutParams.height = (int) f2;
                        toolbarLayout.setLayoutParams(layoutParams);
                    }
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(250);

            animatorSet.playTogether(new Animator[]{animatorBottomLayout, animatorBottomPanel, val_animator});
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Set on start rather than before start() so the guard covers exactly the span
                    // the animation is live.
                    isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animation.removeAllListeners();

                    if (beautyLayout != null) {
                        beautyLayout.clearAnimation();
                    }
                    if (rootView != null) {
                        rootView.clearAnimation();
                        // INVISIBLE, not GONE, so the layout keeps its space for the next show.
                        rootView.setVisibility(4);
                    }

                    // listener may be null; the hide still completes.
                    if (listener != null) {
                        listener.onDone();
                    }
                    isAnimating = false;
                }
            });
            animatorSet.start();
        }
    }

    private void refreshEditImage() {
        applyEditFilter(true);
    }

    // Renders the current shader into a new bitmap that replaces the shared edit bitmap.
    private void applyEditFilter(final boolean markDirty) {
        if (this.engineView == null) {
            return;
        }
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
        editController.applyFilter(CameraSettings.lastBitmap,
                new EditController.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        // A null or recycled result leaves the shared bitmap and the view
                        // unchanged.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
                                // The old shared bitmap is recycled before the reference is
                                // replaced, so any other holder of it must not draw it afterwards.
                                CameraSettings.lastBitmap.recycle();
                            }
                            CameraSettings.lastBitmap = bitmap;
                            editController.setBitmap(bitmap);
                            // The shader is reset to a plain pass-through, so the baked-in effect
                            // is not applied a second time on display.
                            engineView.setBitmap(bitmap, new FilterGroup(new BaseFilter()));
                            ResourceRecycler.clear();
                            if (markDirty) {
                                markNeedSave();
                            } else {
                                setRippleListeners(true);
                            }
                            // Hidden as GONE only if it is currently VISIBLE.
                            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                            return;
                        }
                    }
                }, engineView.getShader().getFilter());
    }

    /**
     * Slides a panel up to show or down to hide over 250 ms. A null view is ignored.
     */
    private void animateViewVisibility(boolean show, final View view) {
        if (view == null) {
            return;
        }
        if (show) {
            YoYo.with(Techniques.SlideInUp).duration((long) 250).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at start so the slide-in is seen; the first time the whitening
                    // or softening panel opens its guide is shown.
                    view.setVisibility(0);
                    if (view == whiteningPanel) {
                        showGuideOnce("Whitening", R.raw.guide_whitening, R.string.guide_whitening);
                    } else if (view == cropPanel) {
                        showGuideOnce("SmoothSkin", R.raw.guide_softening, R.string.guide_softning);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(0);
                    if (guideName != null) {
                        // -1 is opaque white as an ARGB int.
                        view.setBackgroundColor(-1);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(view);
            // Any opened panel moves the save state to EDIT right away, before the slide finishes.
            setSaveState(SaveState.EDIT);
        } else {
            YoYo.with(Techniques.SlideOutDown).duration((long) 250).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding the filter panel also detaches the filter fragment once the slide-out
                    // ends.
                    if (view.getId() == R.id.ly_filter && getFilterFragment() != null) {
                        if (filterPanel != null) {
                            filterPanel.setVisibility(8);
                        }
                        getFilterFragment().detachFragment();
                    }

                    // GONE (8) so the hidden panel takes no layout space.
                    view.setVisibility(8);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(view);
        }
    }

    protected void hideContentView() {
        this.rootView.setVisibility(4);
    }

    private void setWhiteningFilter() {
        // The lookup texture is loaded once and reused until it is recycled.
        if (this.bitmap == null || this.bitmap.isRecycled()) {
            this.bitmap = this.filterFactory.loadBitmap(getResources(), R.raw.lookup_babyface);
        }
        if (this.bitmap != null && this.engineView != null) {
            this.filterEngine = new LookupFilter();
            this.filterEngine.setTexture(LookupFilter.Type.LOOKUP, this.bitmap);
            // Whitening starts at 30 percent intensity.
            this.filterEngine.setIntensity(0.3f);
            this.engineView.setShader(new FilterGroup(this.filterEngine));
            // Logged only when both the texture and the engine view are present.
            Logger.error("setEditWhitenningFilter group size ");
        }
    }

    private void removeWhiteningFilter() {
        if (this.engineView != null) {
            this.engineView.setShader(new FilterGroup(new BaseFilter()));
            // Dropping the filter reference means later intensity changes have no target until
            // whitening is set again.
            this.filterEngine = null;
            Logger.error("removeEditWhitenningFilter");
        }
    }

    private void setOutfocusFilter() {
        if (this.engineView != null) {
            // Two focus passes, one offset along x and one along y, both with strength 5.
            this.focusEffectA = new FocusHandle(0.001f, 0.0f, (float) 5);
            this.focusEffectA.setEnabled(true);
            this.filterShader = new FocusHandle(0.0f, 0.001f, (float) 5);
            this.filterShader.setEnabled(true);
            FilterGroup filterGroup = new FilterGroup();
            filterGroup.setFilters(new BaseFilter[]{this.focusEffectA, this.filterShader});
            this.engineView.setShader(filterGroup);
            Logger.error("setEditOutfocusingFilter group size " + filterGroup.size());
        }
    }

    private void removeOutfocusFilter() {
        if (this.engineView != null) {
            this.engineView.setShader(new FilterGroup(new BaseFilter()));
            Logger.error("removeEditOutfocusingFilter group size ");
        }
    }

    private void setSkinSmoothFilter() {
        if (this.engineView != null) {
            // Two smoothing passes with x and y offsets and equal strength, then SmoothFilterC,
            // kept disabled until enabled elsewhere.
            SmoothFilterA smoothFilterA = new SmoothFilterA(0.003f, 0.0f, 2.135f);
            SmoothFilterB smoothFilterB = new SmoothFilterB(0.0f, 0.004f, 2.135f);
            this.cropParams = new SmoothFilterC();
            this.cropParams.setEnabled(false);
            SmoothFilterGroup smoothFilterGroup = new SmoothFilterGroup();
            // A plain BaseFilter closes the group as its last stage.
            smoothFilterGroup.setFilters(smoothFilterA, smoothFilterB, this.cropParams, new BaseFilter());
            this.engineView.setShader(smoothFilterGroup);
            Logger.error("setEditSkinSmoothFilter group size " + smoothFilterGroup.size());
        }
    }

    private void removeSkinSmoothFilter() {
        if (this.engineView != null) {
            this.engineView.setShader(new FilterGroup(new BaseFilter()));
            Logger.error("removeEditSkinSmoothFilter group size ");
        }
    }

    /**
     * Clears drawn strokes and hides the draw view with INVISIBLE, keeping its layout size.
     */
    private void clearDrawView() {
        if (this.drawView != null) {
            this.drawView.clearEditedImg();
            this.drawView.setVisibility(4);
        }
    }
}
