package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.filter.EngineFilter;
import com.elvaren.android.engine.filter.FilterGroup;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentAutoBeauty;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentBlur;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentDarkCircle;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentEye;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentFaceLift;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentNose;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.FragmentSmile;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentAbs;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentBreast;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentPelvis;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentSkintone;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentSpring;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentWaist;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.FragmentLogo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker.FragmentStickerEdit;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui.FilterFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;

public class FragmentEditImage extends EditFragment implements EditController.EditCallback, StartPointSeekBar.OnSeekBarChangeListener
{
    private ScreenLayoutHelper layoutHelper;
    private ImageView adIconBeautyImage;
    private ImageView adIconImage;
    private ScaleConstraintLayout adLayout;

    private View rootView;
    private View shadowView;

    private ScaleTextView backLabel;
    private ScaleTextView titleText;
    private ScaleTextView confirmButton;

    private ProgressBar progressBar;

    private ScaleTextView defaultTab;
    private ScaleTextView beautyButton;
    private ScaleTextView bodyButton;
    private ScaleTextView decorationTab;
    private View dividerView;

    private CustomHorizontalScrollView toolScrollA;
    //tab : beauty and body
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private MoveGestureDetector moveGestureDetector;

    private int brushRadius = 120;

    private ConstraintLayout toolsRow1;
    private ConstraintLayout toolsRow2;
    private ConstraintLayout subMenuLayout;
    private ConstraintLayout beautyMenuLayout;
    private boolean beautyActive;

    private boolean isGpuReady;

    private boolean hasChanges2;

    private ScaleTextView autoLabel;
    private ScaleTextView blurLabel2;
    private ScaleTextView alphaLabel;
    private ScaleTextView centerLabel;
    private ScaleTextView mosaicLabel;
    private ScaleTextView blemishLabel;
    private ScaleTextView cropButton;
    private ScaleTextView cropLabel;
    private ScaleTextView rotateLabel;
    private ScaleTextView bulgeEyeButton;
    private ScaleTextView lipLabel;
    private ScaleTextView shapeLabel;
    private ScaleTextView footerLabel;
    private ScaleTextView chinLabel;
    private ScaleTextView bottomText;
    private ScaleTextView femaleAbsButton;
    private ScaleTextView doneView;
    private ScaleTextView armLabel;
    private ScaleTextView neckLabel;
    private ScaleTextView infoLabel;
    private ScaleTextView legLabel;
    private ScaleTextView autoBeautyButton;
    private ScaleTextView captionLabel;
    private ScaleTextView autoBeautyLabel;
    private ScaleTextView captionView;
    private ScaleTextView blurLabel;

    private Bitmap resultBitmap;

    private ConstraintLayout outfocusPanel;

    private  StartPointSeekBar blurSeekbar;

    private EngineFilter engineFilter;

    private boolean bitmapReady;
    private EngineView engineView;

    private Uri editImageUri;
    private float cropScaleX;
    private int[] cropRect;
    private boolean fromAlbum;
    private boolean gpuReady;
    private boolean dataLoaded;

    private FragmentLogo logoFragment = null;
    private boolean isLogoShown = false;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean adjustPending = false;

    private boolean logoEnabled = true;
  
    /**
     * Decodes the image at the given URI through Glide and hands it to applyEditUri. The 512x512
     * target bounds the decoded size, and skipping the memory cache makes each call decode a fresh
     * bitmap instead of reusing a cached one. Exceptions thrown while the request is being set up
     * are logged and swallowed, so a failure leaves the screen in its previous state.
     */
    private void loadEditImage(final Uri uri) {

        try {
            GlideApp
                    .with(getActivity())
                    .asBitmap()
                    .load(uri)
                    .apply(new RequestOptions().skipMemoryCache(true))
                    .into(new SimpleTarget(512, 512) {
                        @Override
                        public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                            onBitmapReady((Bitmap) resource, transition);
                        }

                        // The result is stored in CameraSettings.lastBitmap before applyEditUri
                        // runs, because applyEditUri and setEditBitmap read the bitmap from there
                        // rather than from a parameter.
                        public void onBitmapReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            if (resource != null) {

                                CameraSettings.lastBitmap = resource;

                                applyEditUri(uri);

                            } else {
                                // With no bitmap, the content view is hidden and the spinner is
                                // cleared so the screen does not keep showing a load in progress.
                                hideContentView();
                                if (progressBar != null) {

                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
        } catch (Exception err) {
            Logger.error("setEditImgFromUri error :" + err.getLocalizedMessage() + " ");

            err.printStackTrace();
        }
    }

    /**
     * Records the URI and clears hasChanges2, since a newly loaded image starts with no edits. The
     * bitmap must already be in CameraSettings.lastBitmap.
     */
    private void applyEditUri(Uri uri) {

        editImageUri = uri;

        CameraSettings.isGifMode=true;
        hasChanges2 = false;

        setEditBitmap(CameraSettings.lastBitmap);

        // keeps the source width and height
        if (cropRect == null && CameraSettings.lastBitmap!=null && !CameraSettings.lastBitmap.isRecycled())
        {
            // This runs only while cropRect is null, so it keeps the size of the first bitmap
            // loaded. For a 400x512 decode it holds {400, 512}, and later loads do not overwrite
            // it.
            cropRect = new int[2];
            cropRect[0] = CameraSettings.lastBitmap.getWidth();
            cropRect[1] = CameraSettings.lastBitmap.getHeight();
        }

        if (progressBar != null) {

            progressBar.setVisibility(View.INVISIBLE);
        }

        bitmapReady = true;

        // Recycling runs last, after the new bitmap has been handed to the engine view and
        // cropRect has read its size.
        ResourceRecycler.recycle();
    }

    /**
     * A null or recycled bitmap detaches this fragment instead of being drawn, because a recycled
     * bitmap cannot be read.
     */
    private void setEditBitmap(Bitmap bitmap) {

        if (bitmap == null || bitmap.isRecycled())
        {
            detachFragment();
            return;
        }

        // The engine view gets its source only once, when the GPU is ready and no data has been
        // loaded yet. Later calls skip this block and only reapply crop scale and navigation.
        if (gpuReady && !dataLoaded) {

            Logger.error("gpuimage set data imme");
            if (engineView != null) {

                // The flag is set before setSourceBitmap, so a second call during this one cannot
                // load the source again.
                dataLoaded = true;

                // messageHandler is passed only for mirrored captures. Otherwise the handler
                // argument is null.
                if (CameraSettings.isMirrored)
                {
                    engineView.setSourceBitmap(bitmap, messageHandler, new FilterGroup(new ImageFilter()),
                            Rotation.NORMAL, false, false);
                }
                else
                {
                    engineView.setSourceBitmap(bitmap, null, new FilterGroup(new ImageFilter()),
                            Rotation.NORMAL, false, false);
                }

                // The fade-in plays only for images that did not come from the album. Album images
                // keep their current alpha.
                if(!fromAlbum) {
                    ((View) engineView).setAlpha(1f);
                    ((View) engineView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                }
            }

            if (progressBar != null) {

                progressBar.setVisibility(View.GONE);
            }
        }

        // The cast truncates cropScaleX toward zero, so 1.9 becomes 1 and 0.5 becomes 0.
        applyCropScale((int)cropScaleX, false);

        if (!logoEnabled) {
            if (progressBar != null) {

                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        openSelectedNav();
    }

    /**
     * Reports the isGpuReady flag.
     */
    public boolean isSavePending() {
        return isGpuReady;
    }

    /**
     * Any exception from the child fragment manager is turned into null, so callers must handle a
     * missing filter fragment.
     */
    private FilterFragment getFilterFragment() {

        try {
            return (FilterFragment) getChildFragmentManager().findFragmentByTag("frag_filter");
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Also true while adjustPending is set, which covers the time before the fragment becomes
     * visible. Always false when this fragment is not attached.
     */
    protected boolean isAdjustShowing() {

        if (!isFragmentReady()) return false;

        if (adjustFragment != null) {

            if (adjustFragment.isVisible() || adjustPending) {
                return true;
            }
        }

        return false;
    }

    /**
     * Also true while isLogoShown is set, even if the logo fragment is not visible yet.
     */
    protected boolean isLogoShowing() {

        if (!isFragmentReady()) return false;

        if (logoFragment != null) {

            if (logoFragment.isVisible() || isLogoShown) {
                return true;
            }
        }

        return false;
    }

    /**
     * The beautyActive flag counts as showing too, but only once a sticker fragment exists.
     */
    protected boolean isStickerShowing() {

        if (!isFragmentReady()) return false;

        if (stickerFragment != null) {

            if (stickerFragment.isVisible() || beautyActive) {
                return true;
            }
        }

        return false;
    }

    /**
     * This and the getters below return null when this fragment is not attached or no child has
     * the tag. A child of another type under the tag throws ClassCastException.
     */
    public FragmentAbs getMaleAbsFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_male_abs");
    }

    public FragmentAbs getFemaleAbsFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_abs");
    }

    public FragmentAbs getChestAbsFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_chest");
    }

    /**
     * The fragment under "frag_female_breast" is cast to FragmentAbs, not FragmentBreast.
     */
    public FragmentAbs getFemaleBreastFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_breast");
    }

    public FragmentBreast getBreastFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentBreast) getChildFragmentManager().findFragmentByTag("frag_breast");
    }

    public FragmentFaceLift getFaceLiftFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentFaceLift) getChildFragmentManager().findFragmentByTag("frag_facelift");
    }

    public FragmentNose getNoseFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentNose) getChildFragmentManager().findFragmentByTag("frag_nose");
    }

    public FragmentEye getEyeFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentEye) getChildFragmentManager().findFragmentByTag("frag_eye");
    }

    public FragmentDarkCircle getDarkCircleFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentDarkCircle) getChildFragmentManager().findFragmentByTag("frag_darkcircle");
    }

    /**
     * The "frag_skintone" tag is checked first, and "frag_white_skintone" is used only when it is
     * absent.
     */
    public FragmentSkintone getSkintoneFragment() {

        if (!isFragmentReady()) return null;

        FragmentSkintone frag = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_skintone");

        if (frag == null) {
            frag = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_white_skintone");
        }

        return frag;
    }

    public FragmentSmile getSmileFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentSmile) getChildFragmentManager().findFragmentByTag("frag_smile");
    }

    public FragmentBlur getBlurFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentBlur) getChildFragmentManager().findFragmentByTag("frag_blur");
    }

    public FragmentAutoBeauty getAutoBeautyFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentAutoBeauty) getChildFragmentManager().findFragmentByTag("frag_autobeauty");
    }

    public FragmentWaist getWaistFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentWaist) getChildFragmentManager().findFragmentByTag("frag_waist");
    }

    public FragmentPelvis getPelvisFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentPelvis) getChildFragmentManager().findFragmentByTag("frag_pelvis");
    }

    public FragmentSpring getSpringFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentSpring) getChildFragmentManager().findFragmentByTag("frag_spring");
    }

    public FragmentRotate getRotateFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentRotate) getChildFragmentManager().findFragmentByTag("frag_rotate");
    }

    public FragmentCrop getCropFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentCrop) getChildFragmentManager().findFragmentByTag("frag_crop");
    }

    public FragmentMosaic getMosaicFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentMosaic) getChildFragmentManager().findFragmentByTag("frag_mosaic");
    }

    public FragmentTilt getTiltFragment() {

        if (!isFragmentReady()) return null;

        return (FragmentTilt) getChildFragmentManager().findFragmentByTag("frag_tilt");
    }


    /**
     * Holds a label with start and end values. Fields are set once in the constructor and never
     * changed.
     */
    public static class ItemInfo {

        private String label;
        private int start;
        private int end;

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

    /**
     * An immutable pair of ints.
     */
    public static class IntPair {

        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

    public enum SaveState {

        SAVED,
        EDIT,
        NEED_SAVE
    }

    public interface PanelListener {
        void onStart2();

        void onCancel();
    }

    /**
     * Child fragments and resources are read only while this is true, because
     * getChildFragmentManager and getContext fail or return null once detached.
     */
    private boolean isFragmentReady() {
        return this.getContext() != null && this.isAdded();
    }

    /**
     * Sizes the bottom tabs and tool buttons from the screen width in pixels. It needs a live
     * activity and the views bound, and each scroll view's first child must be a ViewGroup.
     */
    private void updateBottomLayout() {

        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        int width = mDisplayMetrics.widthPixels;

        // On a 1080 px screen the base width is 1080 / 6.45 ≈ 167.4 before scaleByRatio is
        // applied.
        int wid = (int)layoutHelper.scaleByRatio(width / 6.45f);

        int topM = (int) layoutHelper.getDimension(R.dimen.bottom_btn_margin_tb);

        int adLeftMg = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_left);
        int adRightMg = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_right);

        int adBottomMg = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_bottom);

        int beautyScrollWidth = (int) layoutHelper.getDimension(R.dimen.fragment_edit_bottom_scroll_wrapper);

        adLayout.setPadding(adLeftMg,adLayout.getPaddingTop(),adRightMg,adLayout.getPaddingBottom());

        // The ad area's width is the button width plus its left and right padding, so the icon
        // keeps wid pixels of space inside.
        ScreenLayoutHelper.setViewWidth(wid + adLeftMg+adRightMg, adLayout);

        // The icon sizes, wrapper paddings and shadow width below change only when ads are
        // enabled.
        if (layoutHelper.isAdEnabled()) {

            int iconSize = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_size);

            ScreenLayoutHelper.setViewSize(iconSize, iconSize, adIconImage);

            if (adIconImage != null) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adIconImage.getLayoutParams();

                params.bottomMargin = adBottomMg;
            }

            ScreenLayoutHelper.setViewSize(iconSize, iconSize, adIconBeautyImage);

            View beautyWrapper = beautyScroll.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
            // Each wrapper is padded on both sides by beautyScrollWidth, which is why the width is
            // later reduced by twice that value.
            beautyWrapper.setPadding(beautyScrollWidth, beautyWrapper.getPaddingTop(), beautyScrollWidth, beautyWrapper.getPaddingBottom());

            View bodyWrapper = bodyScroll.findViewById(R.id.layout_body_bottom_scroll_wrapper);
            bodyWrapper.setPadding(beautyScrollWidth, bodyWrapper.getPaddingTop(), beautyScrollWidth, bodyWrapper.getPaddingBottom());

            if (adIconBeautyImage != null) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adIconBeautyImage.getLayoutParams();

                params.bottomMargin = adBottomMg;
            }

            // set tablayout shadow width
            View shadow = beautyMenuLayout.findViewById(R.id.v_shadow_beauty_left);
            int shadowWidth = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_bottom_menu_shadow_width);
            ScreenLayoutHelper.setViewsWidth(shadowWidth, new View[]{shadow});
        }

        //set text padding
        layoutHelper.applyPadding(topM, ScreenLayoutHelper.TextPaddingMode.MARGIN_TOP_AND_BOTTOM, -2, new TextView[]{defaultTab, confirmButton, beautyButton, bodyButton, decorationTab});

        // This group is sized from width / 5.75, so on a 1080 px screen it starts from about
        // 187.8.
        ScreenLayoutHelper.setViewsWidth((int) layoutHelper.scaleByRatio(width / 5.75f), new View[]{autoBeautyLabel, blurLabel, captionView, backLabel, blurLabel2, cropButton, alphaLabel});

        layoutHelper.applyPadding(topM, ScreenLayoutHelper.TextPaddingMode.MARGIN_TOP_AND_BOTTOM, -2, new TextView[]{autoBeautyLabel, blurLabel, captionView, backLabel, blurLabel2, cropButton, alphaLabel});

        // Every ScaleTextView in the first tool row gets the same vertical padding. Other view
        // types keep their padding.
        for (int i = 0; i < ((ViewGroup) toolScrollA.getChildAt(0)).getChildCount(); i++) {

            View child = ((ViewGroup) toolScrollA.getChildAt(0)).getChildAt(i);

            if (child != null && child instanceof ScaleTextView) {

                child.setPadding(child.getPaddingLeft(), topM, child.getPaddingRight(), topM);
            }
        }

        // These labels get their padding set explicitly after applyPadding, so their final top and
        // bottom padding is topM.
        autoBeautyLabel.setPadding(autoBeautyLabel.getPaddingLeft(), topM, autoBeautyLabel.getPaddingRight(), topM);
        blurLabel.setPadding(blurLabel.getPaddingLeft(), topM, blurLabel.getPaddingRight(), topM);
        captionView.setPadding(captionView.getPaddingLeft(), topM, captionView.getPaddingRight(), topM);
        backLabel.setPadding(backLabel.getPaddingLeft(), topM, backLabel.getPaddingRight(), topM);
        blurLabel2.setPadding(blurLabel2.getPaddingLeft(), topM, blurLabel2.getPaddingRight(), topM);
        cropButton.setPadding(cropButton.getPaddingLeft(), topM, cropButton.getPaddingRight(), topM);
        alphaLabel.setPadding(alphaLabel.getPaddingLeft(), topM, alphaLabel.getPaddingRight(), topM);

        // The two wrapper paddings come off first. With 1080 px and a padding of 40, 1000 px
        // remain and the buttons start from 1000 / 6.25 = 160.
        width = width - (beautyScrollWidth * 2);

        ScreenLayoutHelper.setViewsWidth((int) layoutHelper.scaleByRatio(width / 6.25f), new View[]{autoBeautyButton, blemishLabel, captionLabel, mosaicLabel, cropLabel, rotateLabel, bulgeEyeButton, centerLabel, autoLabel,
                lipLabel, shapeLabel, footerLabel, chinLabel, bottomText, femaleAbsButton, doneView, neckLabel, infoLabel, legLabel, armLabel});

        layoutHelper.applyPadding(topM, ScreenLayoutHelper.TextPaddingMode.MARGIN_TOP_AND_BOTTOM, -2, new TextView[]{autoBeautyButton, blemishLabel, captionLabel, mosaicLabel, cropLabel, rotateLabel, bulgeEyeButton,
                centerLabel, autoLabel, lipLabel, shapeLabel, footerLabel, chinLabel, legLabel, armLabel, doneView, femaleAbsButton, bottomText, neckLabel, infoLabel});

        // The beauty and body rows get the same vertical padding as the tool row, so all rows line
        // up.
        for (int i = 0; i < ((ViewGroup) beautyScroll.getChildAt(0)).getChildCount(); i++) {

            View child = ((ViewGroup) beautyScroll.getChildAt(0)).getChildAt(i);

            if (child != null && child instanceof ScaleTextView) {

                child.setPadding(child.getPaddingLeft(), topM, child.getPaddingRight(), topM);
            }
        }

        for (int i = 0; i < ((ViewGroup) bodyScroll.getChildAt(0)).getChildCount(); i++) {

            View child = ((ViewGroup) bodyScroll.getChildAt(0)).getChildAt(i);

            if (child != null && child instanceof ScaleTextView) {

                child.setPadding(child.getPaddingLeft(), topM, child.getPaddingRight(), topM);
            }
        }
    }


}
