package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.text.Spanned;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.filter.NormalFilter;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.drawable.DateDrawable;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.FragmentLogo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker.FragmentStickerEdit;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentAlbumDetail;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;

public class FragmentEditImage extends EditFragment implements EditController.EditCallback,
        StartPointSeekBar.OnSeekBarChangeListener {

    private ConstraintLayout beautyLayout;
    private ScaleTextView menuTitleText;
    private ScaleTextView subMenuTitleText;
    private ScaleTextView beautyTitleText;
    private ScaleTextView editTitleText;
    private ScaleTextView filterTitleText;
    private ScaleTextView logoTitleText;
    private ScaleTextView stickerTitleText;
    private ScaleTextView adjustTitleText;
    private ScaleTextView bodyTitleText;
    private ScaleTextView faceTitleText;
    private ScaleTextView guideTitleText;
    private ScaleTextView saveText;
    private ScaleTextView cancelText;
    private ImageFilter outfocusFilter;
    private ImageFilter skinSmoothFilter;
    private ImageFilter drawFilter;
    private ImageFilter whiteningFilter;
    private ConstraintLayout whiteningPanel;
    private Bitmap originBitmap;
    private ConstraintLayout outfocusPanel;
    private ConstraintLayout smoothSkinPanel;
    private ProgressBar progressBar;
    private TextView sizeLabel;
    private boolean isLogoApplied;
    private ImageView adIconImage;
    private ImageView adIconBeautyImage;
    private boolean canDetach;
    private Animation panelAnimation;
    private boolean isAnimating;
    private boolean fromEdit;
    private boolean isDetachPending;
    private ImageView logoView;
    private PointF logoOffset;
    private ConstraintLayout filterPanel;
    private LogoDateManager logoController;
    private ConstraintLayout logoPanel;
    private boolean hasSelection;
    private boolean hasActiveTool;
    private VisibilityListener visibilityListener;
    private ConstraintLayout beautyTitleLayout;
    private ConstraintLayout guideLayout;
    public FinishListener closeCallback;
    private View rootView;
    private ConstraintLayout rootLayout;
    private EngineView engineView;
    private View shadowForEdit;
    private ScaleGestureDetector scaleGestureDetector;
    private MoveGestureDetector moveGestureDetector;
    private ConstraintLayout topMenuLayout;
    private ScaleTextView titleText;
    private View bottomShadow;
    private ConstraintLayout bottomLayout;
    private CustomHorizontalScrollView editScrollView;
    private CustomHorizontalScrollView beautyScrollView;
    private CustomHorizontalScrollView bodyScrollView;
    private View shadowView;
    private ConstraintLayout sidePanel;
    private int brushRadius = 120;
    private FragmentLogo logoFragment = null;
    private boolean isLogoShown = false;
    private int logoIndex = -1;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean isFromAlbum = true;

    /**
     * Describes one menu entry by name, with resource ids for its icon and its label text.
     */
    public static class ItemInfo {
        private String name;
        private int iconResId;
        private int textResId;

        public ItemInfo(String name, int iconResId, int textResId) {
            this.name = name;
            this.iconResId = iconResId;
            this.textResId = textResId;
        }

        public String getName() {
            return name;
        }

        public int getTextResId() {
            return textResId;
        }

        public int getIconResId() {
            return iconResId;
        }
    }

    /**
     * An immutable pair of ints.
     */
    public static class ValuePair {
        private int first;
        private int second;

        public ValuePair(int first, int second) {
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

    public interface ResultListener {
        void onResult(boolean success);
    }

    public interface ProcessListener {
        void onStart();

        void onComplete();
    }

    public interface VisibilityListener {
        void onShow();

        void onHide();
    }

    public interface AnimationEndListener {
        void onDone();
    }

    public interface FinishListener {
        void onFinish();
    }

    /**
     * SAVED means no pending changes. NEED_SAVE is set when back leaves an edit flow.
     */
    public enum SaveState {
        SAVED, EDIT, NEED_SAVE
    }

    @Override
    public boolean onBackPressed() {
        // The base class gets the first chance at the back key. When it consumes the event, none
        // of the panel handling below runs.
        if (super.onBackPressed()) return true;

        boolean ret = true;

        // The video guide overlay sits above everything else, so back only closes it and is
        // consumed. The background view is shown again so the screen underneath is not left blank.
        if (isGuideShowing()) {
            View bg = rootLayout.findViewById(R.id.bg_video);
            ConstraintLayout ly_guide = (ConstraintLayout) rootLayout.findViewById(R.id.ly_guide_video);

            if (ly_guide != null) {
                ly_guide.setVisibility(View.GONE);
            }

            if (bg != null) {
                bg.setVisibility(View.VISIBLE);
            }

            if (guideLayout != null) {
                guideLayout.setVisibility(View.GONE);
            }
            return true;
        }

        // This path applies when the editor was opened from the album and may detach.
        // Sub-fragments are removed before the fragment itself is detached. Returning false lets
        // the host continue its own back handling. canDetach is cleared so the shortcut fires only
        // once.
        if (isFromAlbum && canDetach) {
            removeSubFragments();
            detachFragment();
            canDetach = false;
            return false;
        }
        // While work is in progress, back is swallowed so the screen cannot change under the
        // running job. The pending selection is dropped, though.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            hasSelection = false;
            return true;
        }
        // While a tool is active and any of these tool fragments exists, back is consumed here.
        // The fragment must end its own interaction first.
        if (hasActiveTool && (getMosaicFragment() != null || getFaceLiftFragment() != null || getNoseFragment() != null || getBlurFragment() != null || getEyeFragment() != null || getDarkCircleFragment() != null || getSpringFragment() != null || getSmileFragment() != null || getWaistFragment() != null || getPelvisFragment() != null || getBreastFragment() != null)) {
            return true;
        }
        // Back is ignored while the panel animation is running, so a second transition cannot
        // start on top of it.
        if (this.panelAnimation != null && panelAnimation.hasStarted()) {
            return true;
        }
        if (isAnimating && isFromAlbum) {
            return true;
        }

        // From here on, back is dispatched to exactly one screen. The first matching branch wins,
        // so the order of checks decides which panel closes. Panels are matched by visibility and
        // tool fragments by non-null getters.
        this.hasActiveTool = false;
        Logger.error("kang ");
        setRippleListeners(true);
        // When the sticker editor handles back itself, the event is consumed. Otherwise it has
        // closed, and false is returned to the caller after the save state is updated.
        if (isStickerShowing()) {
            if (stickerFragment.handleBack()) {
                return true;
            }
            ret = false;
        } else {
            // Each tool branch below follows the same pattern. It reports the back event, cancels
            // or removes its own effect, resets view state, reopens the menu it came from, and
            // releases cached resources.
            if (isAdjustShowing()) {
                sendBackEvent("Adjust");

                if (adjustFragment != null) {
                    adjustFragment.cancel();
                }

                resetViewState();
                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                sendBackEvent("Whitenning");

                // Before the beauty menu returns, the temporary filter is removed so the preview
                // no longer shows the effect.
                animateViewVisibility(false, whiteningPanel);
                resetViewState();
                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                removeWhiteningFilter();
                ResourceRecycler.recycle();
            } else if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
                sendBackEvent("Outfocusing");

                animateViewVisibility(false, outfocusPanel);
                resetViewState();

                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                // Out-of-focus editing also leaves brush strokes in the draw view, so those are
                // cleared as well as the filter.
                removeOutfocusFilter();
                clearDrawView();
                ResourceRecycler.recycle();
            } else if (smoothSkinPanel != null && smoothSkinPanel.getVisibility() == View.VISIBLE) {
                sendBackEvent("SmoothSkin");

                animateViewVisibility(false, smoothSkinPanel);
                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                removeSkinSmoothFilter();
                ResourceRecycler.recycle();
            } else if (getFaceLiftFragment() != null) {
                sendBackEvent("FaceLift");

                // A tool fragment that returns true is still inside one of its own steps. Back is
                // consumed and the surrounding layout is left untouched.
                if(getFaceLiftFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getSpringFragment() != null) {
                sendBackEvent("Spring");

                if(getSpringFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getNoseFragment() != null) {
                sendBackEvent("Nose");

                if(getNoseFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getEyeFragment() != null) {
                sendBackEvent("Eye");

                if(getEyeFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getBreastFragment() != null) {
                sendBackEvent("Breast");

                if(getBreastFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                // These body tools hide the beauty title bar when returning to the beauty menu.
                // The other beauty tools leave it as it is.
                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycle();
            } else if (getSkintoneFragment() != null) {
                sendBackEvent("Skintone");

                if(getSkintoneFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycle();
            } else if (this.getMaleAbsFragment() != null) {
                sendBackEvent("MaleAbs");

                if(getMaleAbsFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycle();
            } else if (this.getFemaleAbsFragment() != null) {
                sendBackEvent("FemaleAbs");

                if(getFemaleAbsFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycle();
            } else if (this.getChestAbsFragment() != null) {
                sendBackEvent("Chest");

                if(getChestAbsFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycle();
            } else if (this.getFemaleBreastFragment() != null) {
                sendBackEvent("FemaleBreast");

                if(getFemaleBreastFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);

                if(beautyTitleLayout!=null)
                    beautyTitleLayout.setVisibility(ConstraintLayout.GONE);

                ResourceRecycler.recycle();
            } else if (getBlurFragment() != null) {
                sendBackEvent("Blur");

                if(getBlurFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getDarkCircleFragment() != null) {
                sendBackEvent("DarkCircle");

                if(getDarkCircleFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getSmileFragment() != null) {
                sendBackEvent("Smile");

                if(getSmileFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getWaistFragment() != null) {
                sendBackEvent("Waist");

                if(getWaistFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getPelvisFragment() != null) {
                sendBackEvent("Pelvis");

                if(getPelvisFragment().onBackPressed()) return  true;

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (this.getTiltFragment() != null) {
                sendBackEvent("Tilt");

                if(getTiltFragment().onBackPressed()) return  true;

                resetViewState();

                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getCropFragment() != null) {
                sendBackEvent("Crop");

                if(getCropFragment().onBackPressed()) return  true;

                resetViewState();

                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getRotateFragment() != null) {
                sendBackEvent("Rotate");

                if(getRotateFragment().onBackPressed()) return  true;

                resetViewState();
                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getMosaicFragment() != null) {

                sendBackEvent("Mosaic");

                if(getMosaicFragment().onBackPressed()) return  true;

                resetViewState();
                sidePanel.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (getAutoBeautyFragment() != null) {
                sendBackEvent("AutoBeauty");

                if(getAutoBeautyFragment().onBackPressed()) {
                    Logger.error("jayden is auto beauty");
                    return  true;
                }

                resetViewState();

                beautyLayout.setVisibility(ConstraintLayout.VISIBLE);
                ResourceRecycler.recycle();
            } else if (isLogoShowing()) {
                sendBackEvent("Logo");

                // The logo fragment uses the opposite convention from the other tools. false means
                // it wants to stay open, so back is consumed.
                if (!logoFragment.onBackPressed()) {
                    return true;
                }

                isLogoShown = false;
                if (logoController != null && logoController.getSaveInfo() != null) {
                    logoController.getSaveInfo();

                    if (logoView != null)
                    {
                        // A logoIndex of -1 means no logo was picked, so the preview view is
                        // hidden rather than filled.
                        if (logoIndex > -1) {
                            DateDrawable dd = (DateDrawable) logoController.getDateDrawables().get(logoIndex);
                            dd.clearColorFilter();

                            if (dd != null) {

                                // The view is sized to the drawable's drawn size, so the logo is
                                // not stretched.
                                ScreenLayoutHelper.resizeView((int) dd.getDrawWidth(), (int) dd.getDrawHeight(), logoView);

                                logoView.setImageDrawable(dd);
                            }
                        } else {
                            logoView.setVisibility(View.INVISIBLE);
                        }
                    }

                    applyLogoDrawable();
                }

                resetViewState();
                ResourceRecycler.recycle();

                if (getActivity() != null) {
                    // The album pager, engine view and logo panel were moved up while the logo
                    // editor was open. Here each slides back to y = 0 over 250 ms.
                    FragmentAlbumDetail albumDetail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");

                    if (albumDetail != null) {
                        if (albumDetail.getViewPager() != null)
                            albumDetail.getViewPager().animate().y(0).setDuration(250).start();
                    }
                }

                if (engineView != null)
                    ((View) engineView).animate().y(0).setDuration(250).start();

                if (logoPanel != null)
                    logoPanel.animate().y(0).setDuration(250).start();

                // The logo is placed at half of the stored offset, with the y sign flipped. For
                // example, an offset of (40, 30) gives a translation of (20, -15).
                float tx = 0, ty = 0;
                if (logoOffset != null) {
                    tx = logoOffset.x / 2;
                    ty = logoOffset.y / 2;
                }

                if (logoView != null) {
                    logoView.setTranslationX(tx);
                    logoView.setTranslationY(-ty);
                }
            } else if (getFilterFragment() != null) {
                sendBackEvent("Filter");

                boolean filterHandled = getFilterFragment().onBackPressed();
                if (filterHandled) {
                    return filterHandled;
                }

                Logger.error("filter mode exit");

                // In recording mode the cached last frame is released before leaving. If the
                // fragment is already hidden, false hands back to the host without detaching a
                // second time.
                if (CameraSettings.isRecording) {
                    if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
                        CameraSettings.lastBitmap.recycle();
                        CameraSettings.lastBitmap = null;
                    }

                    if (isHidden()) {
                        return false;
                    }

                    detachFragment();
                } else {
                    // Outside recording, the engine shader is reset to the plain filter so the
                    // preview drops the filter that was being tried.
                    if (this.engineView != null) {
                        this.engineView.setShader(new FilterShader(new NormalFilter()));
                    }

                    this.bottomLayout.setVisibility(View.VISIBLE);
                    this.shadowView.setVisibility(View.INVISIBLE);

                    if (filterPanel != null) {
                        filterPanel.setVisibility(View.GONE);
                    }

                    getFilterFragment().remove();
                }

                // GPU image resources are released only when the editor was not entered from an
                // edit flow. In the edit flow the image is still needed.
                if (!fromEdit)
                    this.recycleGpuImage();
            } else if (sidePanel != null && sidePanel.getVisibility() == View.VISIBLE) {
                sendBackEvent("Edit");
                animateEditPanel(false);

                if (!fromEdit)
                    this.recycleGpuImage();

            } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                sendBackEvent("Edit_Beauty");
                // When leaving the beauty menu, its ad icon animation stops and the main ad icon
                // animation starts again. Failures here are only logged, so back handling still
                // completes.
                animateFilterPanel(false, true);

                try {
                    if (adIconBeautyImage != null) {
                        AnimationDrawable adAni = (AnimationDrawable) adIconBeautyImage.getBackground();

                        if (adAni != null && adAni.isRunning()) {
                            adAni.stop();
                        }
                    }

                    if (adIconImage != null) {
                        AnimationDrawable adAni = (AnimationDrawable) adIconImage.getBackground();

                        if (adAni != null && !adAni.isRunning()) {
                            adAni.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!fromEdit)
                    this.recycleGpuImage();

            } else {
                Logger.error("kang4 ");
                sendBackEvent("Album_Or_Extern");

                // When in an edit flow from the album, a confirmation dialog is shown and the
                // event is consumed. The dialog decides whether the edit is kept.
                if (fromEdit) {

                    if (isFromAlbum) {
                        this.showAlbumExitDialog();
                        return true;
                    }

                    // Outside the album, the edit flow ends quietly. Observers are told the editor
                    // is hidden, and false lets the host continue.
                    if (this.visibilityListener != null)
                        this.visibilityListener.onHide();

                    fromEdit = false;
                    this.recycleGpuImage();
                    return false;
                }

                // When not opened from the album, back closes the whole activity. The event still
                // counts as consumed.
                if (!isFromAlbum) {

                    if (getActivity() != null)
                        getActivity().finish();

                    return true;
                }
                // The cleanup runs in onDone, so the views, cached bitmap and sub-fragments stay
                // alive until the hide animation has finished.
                if (bottomLayout != null) {
                    this.recycleGpuImage();

                    hideEditPanel(new AnimationEndListener() {

                        @Override
                        public void onDone() {
                            rootView.setVisibility(View.INVISIBLE);
                            bottomLayout.setVisibility(View.INVISIBLE);

                            if (CameraSettings.lastBitmap != null) {
                                if (!CameraSettings.lastBitmap.isRecycled())
                                    CameraSettings.lastBitmap.recycle();

                                CameraSettings.lastBitmap = null;
                            }

                            removeSubFragments();

                            hideFragment();
                        }
                    });
                }

                ret = false;
            }
        }

        // Every path that reaches this point updates the save state. That includes paths returning
        // false. Branches that returned early leave the state unchanged.
        if (fromEdit) {
            this.setSaveState(SaveState.NEED_SAVE);
        } else {
            setSaveState(SaveState.SAVED);
        }

        return ret;
    }

    /**
     * This dialog asks whether to leave the album edit. Each "/" in the message string becomes a
     * line break.
     */
    private void showAlbumExitDialog() {
        Spanned span = Html.fromHtml(getString(R.string.album_alert_cancel).replace("/", "<br>"));

        CandyDialog cancelDialog = new CandyDialog(getContext(), span, new DialogBase.DialogResultListener() {
            @Override
            public void onResultPositive(DialogBase dialogBase) {

                // The positive answer finishes the edit through the normal path.
                finishEditing();

                if (dialogBase != null)
                    dialogBase.dismiss();
            }

            @Override
            public void onResultNegative(DialogBase dialogBase) {

                // The negative answer leaves without finishing. It hides the editor, ends the edit
                // flow, releases GPU resources and removes any applied logo.
                if (visibilityListener != null)
                    visibilityListener.onHide();

                fromEdit = false;
                recycleGpuImage();
                clearLogo();
                if (dialogBase != null)
                    dialogBase.dismiss();
            }
        }) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();

                // The soft-key spacer is collapsed. The dialog body height is set to exactly the
                // top and bottom insets.
                View dummy_softkey = findViewById(R.id.dummy_softkey);

                if (dummy_softkey != null) {
                    dummy_softkey.getLayoutParams().height = 0;
                }

                if (ly_dialog != null) {
                    ly_dialog.getLayoutParams().height = CameraSettings.dialogTopInset + CameraSettings.dialogBottomInset;
                }
            }

            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }
        };

        cancelDialog.setDialogType(DialogBase.DialogType.CUSTOM);
        // The dialog type must be CUSTOM for the custom layout below to be used.
        cancelDialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        cancelDialog.show();
    }

    @Override
    public void detachFragment() {
        // detachFragment and hideFragment reset the same state before delegating. The shared
        // static GIF flag is cleared, and the close callback is dropped so it cannot fire after
        // the editor has gone.
        isDetachPending = false;

        if (beautyLayout != null)
            beautyLayout.setVisibility(View.INVISIBLE);

        fromEdit = false;
        CameraSettings.isGifMode = false;
        closeCallback = null;
        super.detachFragment();
    }

    @Override
    public void hideFragment() {
        isDetachPending = false;

        if (beautyLayout != null)
            beautyLayout.setVisibility(View.INVISIBLE);

        fromEdit = false;
        CameraSettings.isGifMode = false;
        closeCallback = null;
        super.hideFragment();
    }

    /**
     * Removes every tool fragment that exists, whichever one is showing. This lets the editor
     * leave from any state.
     */
    private void removeSubFragments() {

        if (getNoseFragment() != null)
            getNoseFragment().remove();

        if (getRotateFragment() != null)
            getRotateFragment().remove();

        if (adjustFragment != null) {
            // The adjust fragment is held in a field, so it is removed only while still attached.
            // The field is then cleared so later checks see no active adjust screen.
            if (!adjustFragment.isDetached()) {
                adjustFragment.remove();
                adjustFragment = null;
            }
        }

        if (getBlurFragment() != null)
            getBlurFragment().remove();

        if (getCropFragment() != null)
            getCropFragment().remove();

        if (getDarkCircleFragment() != null)
            getDarkCircleFragment().remove();

        if (getEyeFragment() != null)
            getEyeFragment().remove();

        if (getFaceLiftFragment() != null)
            getFaceLiftFragment().remove();

        if (getMosaicFragment() != null)
            getMosaicFragment().remove();

        if (getAutoBeautyFragment() != null)
            getAutoBeautyFragment().remove();

        if (getSmileFragment() != null)
            getSmileFragment().remove();

        if (getWaistFragment() != null)
            getWaistFragment().remove();

        if (getPelvisFragment() != null)
            getPelvisFragment().remove();

        if (getSpringFragment() != null)
            getSpringFragment().remove();

        if (getTiltFragment() != null)
            getTiltFragment().remove();

        // The filter fragment is detached rather than removed. Its panel is hidden first so no
        // empty panel stays on screen.
        if (getFilterFragment() != null) {
            if (this.filterPanel != null) {
                filterPanel.setVisibility(View.GONE);
            }

            getFilterFragment().detachFragment();
        }
    }
}
