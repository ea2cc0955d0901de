package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.android.sticker.base.StickerListener;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StampMaker;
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
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty.JPBeautyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentAbs;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentBreast;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentPelvis;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentSkintone;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentSpring;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.body.FragmentWaist;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.FragmentLogo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker.FragmentStickerEdit;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui.FilterFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentAlbumDetail;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;

public class FragmentEditImage extends EditFragment implements EditController.EditCallback,
        StartPointSeekBar.OnSeekChangeListener {

    //view
    private ScaleTextView hintLabel;
    private ScaleTextView captionView;
    private ScaleTextView confirmButton;
    private ScaleTextView centerLabel;
    private StartPointSeekBar startPointSeekBar;
    private Bitmap bitmap;
    private PointF touchPoint;
    private ProgressBar progressBar;
    private SharedPreferences.Editor prefsEditor;
    private EditController editController;
    private ScaleTextView blurLabel2;
    private ScaleTextView bodyButton;
    private ConstraintLayout bottomPanel;
    private TextView descriptionText;
    private TextView filterFavorText;
    private boolean fromAlbum;
    private float cropScaleY;
    private boolean fromEdit;
    private ImageView logoView;
    private StampMaker.StampDrawable cropOverlay;
    private ConstraintLayout filterPanel;
    private float baseScale;
    private ImageView firstLogoHint;
    private LogoDateManager logoController;
    private boolean isBeautyActive;
    private ConstraintLayout logoPanel;
    private ScreenLayoutHelper layoutHelper;
    private CandyFilterManager filterManager;
    private boolean beautyActive;
    private boolean faceLiftPending;
    private JPBeautyFragment beautyFragment;
    private ConstraintLayout beautyTitleLayout;
    private View rootView;
    private EngineView engineView;
    private View overlayView;
    private ConstraintLayout controlPanel;
    private MoveGestureDetector moveDetector;
    private CustomHorizontalScrollView bodyScroll;
    private View shadowView;
    private ConstraintLayout sidePanel;
    private FragmentLogo logoFragment = null;
    private boolean isLogoShown = false;
    private float logoScale = 1.0f;
    private int logoIndex = -1;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean adjustPending = false;
    private boolean logoEnabled = true;
    private boolean filterShowing = false;

    private OnToggleListener toggleListener = new OnToggleListener() {
        @Override
        public void onResult(boolean isOn) {
            animateHint(isOn);
        }
    };

    private EditListener editListener;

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

    public interface OnToggleListener {
        void onResult(boolean isOn);
    }

    public interface EditActionListener {
        void onStart();

        void onEnd();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
    }

    /**
     * Opens the editing tool named by tag in one of the child containers and wires it to the
     * shared bitmap and listeners. Tags with no matching case do nothing beyond the save-state
     * change. isFirst is not read here.
     */
    private void showFragment(String tag, boolean isFirst) {
        // Nothing is opened, and the save state is left alone, when no bitmap can be secured,
        // because every tool below reads CameraSettings.lastBitmap.
        if (!ensureBitmap()) return;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Set before the switch, so even an unknown tag marks the image as being edited once a
        // bitmap exists.
        setSaveState(FragmentEditImage.SaveState.EDIT);

        switch (tag) {
            // Both skintone tags share one fragment and differ only in mode. Exactly
            // "frag_skintone" darkens and the other tag whitens.
            case "frag_skintone":
            case "frag_white_skintone":
                Logger.error("robin skintone " + tag);
                FragmentSkintone fragSkin = FragmentSkintone.newInstance();
                fragSkin.setMode(tag.equals("frag_skintone") ? FragmentSkintone.SkintoneMode.DARKEN : FragmentSkintone.SkintoneMode.WHITEN);
                fragSkin.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragSkin.setEditListener(editListener);
                // commitAllowingStateLoss lets the tool open after the host state has been saved,
                // at the cost of losing the transaction if that state is later restored.
                transaction.replace(R.id.ly_abs_fragment, fragSkin, tag).commitAllowingStateLoss();
                break;

            case "frag_breast":
                FragmentBreast fragBreast = FragmentBreast.newInstance();
                fragBreast.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragBreast.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragBreast, tag).commitAllowingStateLoss();
                break;

            // Four tags share FragmentAbs. The chained ternary maps male_abs to MALE, female_abs
            // to FEMALE, chest to PECS, and anything else reaching this case to FEMALE_BREAST.
            // Adding a tag here without extending the chain makes it FEMALE_BREAST.
            case "frag_male_abs":
            case "frag_female_abs":
            case "frag_chest":
            case "frag_female_breast":
                FragmentAbs fragAbs = FragmentAbs.newInstance();
                fragAbs.setBodyType(tag.equals("frag_male_abs") ? FragmentAbs.BodyType.MALE : tag.equals("frag_female_abs") ? FragmentAbs.BodyType.FEMALE : tag.equals("frag_chest") ? FragmentAbs.BodyType.PECS : FragmentAbs.BodyType.FEMALE_BREAST);
                fragAbs.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragAbs.setEditListener(editListener);
                transaction.replace(R.id.ly_abs_fragment, fragAbs, tag).commitAllowingStateLoss();
                break;

            // Crop is not a beauty tool, so beautyFragment is cleared and later beauty-only
            // handling skips it.
            case "frag_crop":
                beautyFragment = null;
                FragmentCrop fragCrop = FragmentCrop.newInstance(CameraSettings.lastBitmap);
                fragCrop.setBitmap(CameraSettings.lastBitmap, false);
                fragCrop.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragCrop, tag);
                transaction.commitAllowingStateLoss();
                // Rotation parameters are set on the instance right after commit. The commit is
                // asynchronous, so this runs before the fragment is attached, and the fragment
                // must accept the value while detached. The same order is used by every tool below
                // that calls setRotationParams.
                fragCrop.setRotationParams(cropScaleY, 0);
                break;

            // A fresh FragmentAdjust is built each time. adjustPending stays false until the
            // listener is wired and is true only while the panel is open.
            case "frag_adjust":
                beautyFragment = null;
                adjustPending = false;
                if (adjustFragment != null) {
                    adjustFragment = null;
                }
                adjustFragment = new FragmentAdjust();

                adjustFragment.setListener2(new FragmentAdjust.AdjustListener() {
                    @Override
                    public void onClose() {
                        resetViewState();
                        if (sidePanel != null) {
                            sidePanel.setVisibility(View.VISIBLE);
                        }

                        if (shadowView != null) {
                            shadowView.setVisibility(View.INVISIBLE);
                        }

                        adjustFragment = null;
                        adjustPending = false;

                        setRippleListeners(true);
                        applyShader();
                        ResourceRecycler.recycle();
                    }

                    @Override
                    public void onProgressChanged(StartPointSeekBar seekBar, int progress, boolean isCanceled) {
                        // Seek events are forwarded to this fragment's own seek handler, so adjust
                        // sliders behave like the main seek bar.
                        onSeekChanged(seekBar, progress);
                    }

                    @Override
                    public void onValueChanged(float v) {

                    }
                });

                adjustPending = true;

                // The shadow is shown before the commit so it covers the screen as the panel
                // appears. onClose hides it again.
                if (shadowView != null) {
                    shadowView.setVisibility(View.VISIBLE);
                }
                transaction.replace(R.id.ly_adjust_fragment, adjustFragment, tag);
                transaction.commitAllowingStateLoss();
                break;


            case "frag_facelift":
                FragmentFaceLift faceLiftFrag = FragmentFaceLift.newInstance();
                // faceLiftPending is handed to the fragment once and then cleared, so only the
                // first face-lift opening after it is set sees true.
                faceLiftFrag.setBitmapWithFlags(CameraSettings.lastBitmap, false, faceLiftPending, null);
                faceLiftFrag.setEditImageListener(toggleListener);
                faceLiftFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, faceLiftFrag, tag);
                transaction.commitAllowingStateLoss();
                faceLiftFrag.setRotationParams(cropScaleY, 0);
                // The beauty tools record themselves in beautyFragment so later code can reach the
                // active one. Tools without this line leave the previous value in place unless
                // they clear it.
                beautyFragment = faceLiftFrag;
                faceLiftPending = false;
                break;

            case "frag_eye":
                FragmentEye eyeFrag = FragmentEye.newInstance();
                eyeFrag.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                eyeFrag.setEditImageListener(toggleListener);
                eyeFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, eyeFrag, tag);
                transaction.commitAllowingStateLoss();
                eyeFrag.setRotationParams(cropScaleY, 0);
                beautyFragment = eyeFrag;
                break;

            case "frag_darkcircle":
                FragmentDarkCircle darkFrag = FragmentDarkCircle.newInstance();
                darkFrag.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                darkFrag.setEditImageListener(toggleListener);
                darkFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, darkFrag, tag);
                transaction.commitAllowingStateLoss();
                darkFrag.setRotationParams(cropScaleY, 0);
                beautyFragment = darkFrag;
                break;


            case "frag_blur":
                FragmentBlur fragBlur = FragmentBlur.newInstance();
                fragBlur.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragBlur.setEditImageListener(toggleListener);
                fragBlur.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragBlur, tag);
                transaction.commitAllowingStateLoss();
                fragBlur.setRotationParams(cropScaleY, 0);
                beautyFragment = fragBlur;
                break;

            case "frag_spring":
                FragmentSpring fragSpring = FragmentSpring.newInstance();
                fragSpring.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragSpring.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragSpring, tag);
                transaction.commitAllowingStateLoss();
                fragSpring.setRotationParams(cropScaleY, 0);
                beautyFragment = fragSpring;
                break;


            case "frag_smile":
                FragmentSmile smileFrag = FragmentSmile.newInstance();
                smileFrag.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                smileFrag.setEditImageListener(toggleListener);
                smileFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, smileFrag, tag);
                transaction.commitAllowingStateLoss();
                smileFrag.setRotationParams(cropScaleY, 0);
                beautyFragment = smileFrag;
                break;

            case "frag_waist":
                FragmentWaist waistFrag = FragmentWaist.newInstance();
                waistFrag.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                waistFrag.setEditImageListener(toggleListener);
                waistFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, waistFrag, tag);
                transaction.commitAllowingStateLoss();
                waistFrag.setRotationParams(cropScaleY, 0);
                beautyFragment = waistFrag;
                break;

            case "frag_pelvis":
                FragmentPelvis pelvisFrag = FragmentPelvis.newInstance();
                pelvisFrag.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                pelvisFrag.setEditImageListener(toggleListener);
                pelvisFrag.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, pelvisFrag, tag);
                transaction.commitAllowingStateLoss();
                pelvisFrag.setRotationParams(cropScaleY, 0);
                beautyFragment = pelvisFrag;
                break;

            case "frag_nose":
                FragmentNose fragNose = FragmentNose.newInstance();
                fragNose.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragNose.setEditImageListener(toggleListener);
                fragNose.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragNose, tag);
                transaction.commitAllowingStateLoss();
                fragNose.setRotationParams(cropScaleY, 0);
                beautyFragment = fragNose;
                break;

            case "frag_tilt":
                beautyFragment = null;
                FragmentTilt fragTilt = FragmentTilt.newInstance();
                fragTilt.setBitmap(CameraSettings.lastBitmap, false);
                fragTilt.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragTilt, tag);
                transaction.commitAllowingStateLoss();
                fragTilt.setRotationParams(cropScaleY, 0);
                break;

            // Rotate works on the live engine view and controller rather than on a bitmap copy, so
            // it is bound to them instead of receiving lastBitmap.
            case "frag_rotate":
                beautyFragment = null;
                FragmentRotate fragRotate = FragmentRotate.newInstance();
                fragRotate.bind(engineView, editController);
                fragRotate.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragRotate, tag);
                transaction.commitAllowingStateLoss();
                fragRotate.setRotationParams(cropScaleY, 0);
                break;

            case "frag_mosaic":
                FragmentMosaic fragMosaic = FragmentMosaic.newInstance();
                fragMosaic.setBitmap(CameraSettings.lastBitmap, false);
                fragMosaic.setEditImageListener(toggleListener);
                fragMosaic.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragMosaic, tag);
                transaction.commitAllowingStateLoss();
                fragMosaic.setRotationParams(cropScaleY, 0);
                beautyFragment = fragMosaic;
                break;

            case "frag_autobeauty":
                FragmentAutoBeauty fragAutoBeauty = FragmentAutoBeauty.newInstance();
                fragAutoBeauty.setBitmapWithText(CameraSettings.lastBitmap, false, null);
                fragAutoBeauty.setEditListener(editListener);
                transaction.replace(R.id.ly_beauty_fragment, fragAutoBeauty, tag);
                transaction.commitAllowingStateLoss();
                fragAutoBeauty.setRotationParams(cropScaleY, 0);
                beautyFragment = fragAutoBeauty;
                break;

            // Stickers go into their own container and are tracked by beautyActive rather than
            // beautyFragment.
            case "frag_sticker":
                beautyFragment = null;
                stickerFragment = new FragmentStickerEdit();
                // The start position is shifted up by startOffset from the stored start point. For
                // example, a start point y of 900 with an offset of 120 gives 780.
                stickerFragment.setStartPosition(CameraSettings.startPoint.x, CameraSettings.startPoint.y - CameraSettings.startOffset);
                stickerFragment.setControlPanel(controlPanel);
                stickerFragment.showSticker(new StickerListener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        setSaveButtonShown(false);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        beautyActive = false;
                        if (stickerFragment != null) {
                            stickerFragment = null;
                        }
                        setSaveButtonShown(false);
                        if (!fromEdit) {
                            recycleGpuImage();
                        } else {
                            fadeSaveHint(true);
                        }
                    }
                });
                transaction.replace(R.id.ly_effect_fragment, stickerFragment, tag);
                transaction.commitAllowingStateLoss();
                if (beautyTitleLayout != null) {
                    beautyTitleLayout.setVisibility(View.GONE);
                }

                beautyActive = true;
                break;

            // Landing animations are stopped first so they do not run under the filter panel.
            case "frag_filter":
                stopLandingAnimations();
                filterShowing = true;
                // The filter manager is created lazily on the first opening. Later openings only
                // re-notify the current filter, so existing state is kept.
                if (filterManager == null) {
                    setupFilters(-1);
                } else {
                    filterManager.notifyCurrent();
                }
                beautyFragment = null;
                transaction.replace(R.id.ly_edit_filter_fragment, FilterFragment.Companion.newInstance(filterManager, new FilterFragment.FilterCallback() {
                    @Override
                    public void onDismiss() {
                        showToast(getString(R.string.filter_favor_explain_way));
                    }

                    @Override
                    public void onUnavailable() {
                        showToast(true, getString(R.string.problem_retry));
                        if (getFilterFragment() != null) {
                            getFilterFragment().detachFragment();
                        }
                    }

                    @Override
                    public void onApply() {
                    }
                }), tag).commitAllowingStateLoss();
                if (filterPanel != null) {
                    filterPanel.setVisibility(View.VISIBLE);
                }
                if (beautyTitleLayout != null) {
                    beautyTitleLayout.setVisibility(View.GONE);
                }

                break;
            case "frag_logo":
                // The logo panel is built only when not already showing, so repeated taps do not
                // stack a second panel.
                if (!isLogoShowing()) {
                    logoFragment = new FragmentLogo();
                    logoFragment.setRootView(overlayView);
                    logoFragment.setLogoSelectedListener(new FragmentLogo.LogoSelectedListener() {
                        @Override
                        public void onLogoSelected(Drawable drawable) {
                            // A null drawable clears the logo image, which is how "no logo" is
                            // applied.
                            if (drawable == null) {
                                if (logoView != null) {
                                    logoView.setImageDrawable(null);
                                }
                            } else {
                                if (logoView != null && getContext() != null) {
                                    ScreenLayoutHelper.setViewSize(drawable.getBounds().width(), drawable.getBounds().height(), logoView);
                                    // Stamp drawables are rebuilt as DATE stamps at scale 0.3 from
                                    // their source, and the view is resized to the stamp's own
                                    // size. Other drawables keep the size from their bounds.
                                    if (drawable instanceof StampMaker.StampDrawable) {
                                        cropOverlay = new StampMaker(getContext()).create(((StampMaker.StampDrawable) drawable).getSource(), StampMaker.StampType.DATE, 0.3f);
                                    }
                                    if (cropOverlay != null) {
                                        ScreenLayoutHelper.setViewSize((int) cropOverlay.getStampWidth(), (int) cropOverlay.getStampHeight(), logoView);
                                        logoView.setVisibility(View.VISIBLE);
                                        logoView.setImageDrawable(cropOverlay);
                                    }

                                    logoView.setAlpha(0.74f);
                                    // The scale can only be applied once the view has been laid
                                    // out, since the pivot uses its measured height. The listener
                                    // removes itself after the first pass so the scale is not
                                    // reapplied on every layout. The older removal method is used
                                    // below API 16.
                                    logoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            if (logoView != null) {
                                                // The pivot is the bottom-left corner, so scaling
                                                // grows the logo up and to the right while its
                                                // baseline stays put.
                                                logoView.setPivotX(0);
                                                logoView.setPivotY(logoView.getHeight());

                                                logoView.setScaleX(logoScale);
                                                logoView.setScaleY(logoScale);
                                                if (logoView.getViewTreeObserver().isAlive()) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                        logoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                    } else {
                                                        logoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }

                                // Places the logo with a left offset of baseScale and a right
                                // bound of twice baseScale, both truncated to int. For example, a
                                // baseScale of 12.5 gives 12 and 25.
                                ScreenLayoutHelper.setViewRect((int) baseScale, 0, 0, (int) (baseScale * 2.0f), logoView);
                                // Picking a logo other than the remembered index marks the image
                                // as changed.
                                if (logoFragment != null && logoIndex != logoFragment.getSelectedIndex()) {
                                    isBeautyActive = true;
                                }
                            }
                        }
                    });
                    logoFragment.setAnimationStartListener(new FragmentLogo.AnimationStartListener() {
                        @Override
                        public void onStart() {

                            layoutHelper.applyScale(2.0f);
                            // Target y for the preview views while the logo panel is open
                            int margin = 0;
                            if (CameraSettings.startPoint != null && bottomPanel != null) {

                                // The margin lifts the preview so it sits above the logo panel.
                                // For example, a logoY of 1500, centerY of 400, topOffset of 100
                                // and a bottom panel of 200 gives 800. The margin stays 0 when the
                                // start point or bottom panel is missing.
                                margin = (int) (logoFragment.getLogoY() - CameraSettings.centerY - CameraSettings.topOffset - bottomPanel.getHeight());
                            }

                            if (getActivity() != null) {
                                // The album pager, the engine view and the logo panel all move to
                                // the same y over 250 ms so they stay aligned.
                                FragmentAlbumDetail fragDetail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                if (fragDetail != null) {
                                    if (fragDetail.getViewPager() != null) {
                                        fragDetail.getViewPager().animate().y(margin).setDuration(250).start();
                                    }
                                }
                            }

                            if (engineView != null) {
                                ((View) engineView).animate().y(margin).setDuration(250).start();
                            }
                            if (logoPanel != null) {
                                logoPanel.animate().y(margin).setDuration(250).start();
                            }
                            // The logo is laid out against the bitmap size only while the bitmap
                            // is still usable. A recycled bitmap would throw on getWidth.
                            if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
                                layoutLogoWithContext(CameraSettings.lastBitmap.getWidth(), CameraSettings.lastBitmap.getHeight(), false, false);
                            }
                            if (logoController != null && logoController.getSaveInfo() != null) {
                                LogoDateManager.LogoSaveInfo info = logoController.getSaveInfo();
                                if (logoFragment != null && info != null) {
                                    // Opened from the album, or with logos disabled, the panel is
                                    // told whether the saved image already carries a tag. A tagged
                                    // image hides the overlay so it is not drawn twice.
                                    if (fromAlbum || !logoEnabled) {
                                        logoFragment.setAlreadyAttached(info.isTagged());
                                        if (info.isTagged() && logoView != null) {
                                            logoView.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }

                                if (logoFragment != null && info != null && getContext() != null) {
                                    // Any selected index at or above 0 marks the image as changed.
                                    // The flash-and-untagged condition only adds cases where the
                                    // index is -1, and it requires the index not to be -1, so it
                                    // adds none.
                                    if ((CameraSettings.isFlashEnabled && logoIndex != -1 && !info.isTagged()) || logoIndex >= 0) {
                                        isBeautyActive = true;
                                    }

                                    if (isBeautyActive) {

                                    }
                                }
                            }
                            if (firstLogoHint != null) {
                                firstLogoHint.setVisibility(View.GONE);
                            }
                            if (prefsEditor != null) {
                                // Cleared on the first panel opening so the first-use hint hidden
                                // above is not shown again.
                                prefsEditor.putBoolean("isFirstLogo", false).apply();
                            }
                            isLogoShown = true;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                    if (!fromAlbum && logoEnabled) {
                        // For camera shots with logos enabled, the disabled option is available
                        // only when flash is enabled and a last index is set.
                        logoFragment.setDisabledOff(!CameraSettings.isFlashEnabled || CameraSettings.lastIndex <= -1);
                    }
                    logoFragment.setSelectedIndex(logoIndex);
                    // The panel's search text is the photo URI path when there is one, otherwise
                    // the last image path.
                    logoFragment.setSearchText(CameraSettings.photoUri != null ? CameraSettings.photoUri.getPath() : CameraSettings.lastImagePath);
                    logoFragment.setHideListener(new FragmentLogo.HideListener() {
                        @Override
                        public void onHide() {
                            // Only the flag is reset on hide. logoFragment keeps its reference.
                            isLogoShown = false;
                        }
                    });
                    transaction.replace(R.id.ly_beauty_fragment, logoFragment, tag);
                    transaction.commitAllowingStateLoss();
                }
                break;
            default:
                break;
        }
    }
}
