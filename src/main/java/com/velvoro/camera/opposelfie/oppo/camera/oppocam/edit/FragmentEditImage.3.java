package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.elvaren.android.engine.filter.FocusHandle;
import com.elvaren.android.engine.filter.SkinSmoothFilter;
import com.elvaren.android.engine.filter.WhitenFilter;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.EditDrawView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.MoveGestureDetector;

import java.util.ArrayList;

/**
 * 编辑图片界面
 */
public class FragmentEditImage extends EditFragment implements EditController.EditCallback, StartPointSeekBar.OnSeekBarChangeListener {
    private EngineView engineView;
    private EditDrawView drawView;
    private View overlayView;

    private ConstraintLayout rootLayout;

    private View rootView;
    private ConstraintLayout beautyLayout;

    private SharedPreferences preferences;
    private SharedPreferences.Editor prefsEditor;

    private TextView bottomLabel1;

    private ImageView guideButton;
    private VideoView guideVideo;
    private ConstraintLayout guideLayout;
    private TextView guideText;

    private EditController editController;

    private int canvasWidth, canvasHeight;
    private int brushRadius = 120;

    private ConstraintLayout controlPanel;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;

    private CustomHorizontalScrollView toolScrollA, beautyScroll, bodyScroll;
    private ConstraintLayout toolbarLayout;
    private ConstraintLayout bottomLayout;
    private ConstraintLayout sidePanel;
    private View shadowView;

    //whitenning
    private ConstraintLayout whiteningPanel;
    private StartPointSeekBar startPointSeekBar;
    //outfocusing
    private ConstraintLayout outfocusPanel;
    private StartPointSeekBar blurSeekbar;
    private FocusHandle focusEffectA;
    private FocusHandle filterShader;

    private ConstraintLayout cropPanel;
    private SkinSmoothFilter cropParams;
    private StartPointSeekBar cropSeekbar;

    private ConstraintLayout logoPanel;
    private ImageView logoView;
    private boolean logoEnabled = true;

    //filter
    private ConstraintLayout filterPanel;
    private NumberSeekbar intensitySeekbar;
    private ConstraintLayout filterFavorLayout;
    private TextView filterFavorText, descriptionText, titleText, filterLabelSubText;
    private CandyFilterManager filterManager;

    //beauty
    private NumberSeekbar beautySeekBar;

    private WhitenFilter filterEngine;

    private Bitmap bitmap;

    private ScaleTextView beautyButton, defaultTab, bodyButton, autoBeautyLabel, decorationTab;
    private ConstraintLayout beautyTitleLayout, bottomPanel;
    private TextView beautyTitleText;
    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;

    private ScaleTextView colorSettingButton, outfocusingButton, rotateButton, cropButton, watermarkButton, mosaicButton, tiltButton,
            removeMeanButton, whiteningButton, smoothSkinButton, faceliftButton, springButton, bulgeEyeButton, beautyAutomationButton,
            darkCircleButton, noseLiftButton, smileButton, waistButton, pelvisButton, liquifyButton, sexyButton, femaleAbsButton,
            maleAbsButton, pecsButton, skinToneButton, liquifyBodyButton, femaleBreastButton;

    private View dividerView;

    private ProgressBar progressBar;
    private ScaleImageView okButton, cancelButton, deleteButton, decorationIcon;
    private ScaleTextView titleText2;
    private ConstraintLayout bottomPanel2;
    private boolean fromAlbum;

    private ScaleConstraintLayout adBoxLayout;
    private ScaleConstraintLayout adLayout;

    private ScreenLayoutHelper layoutHelper;

    /**
     * Callback for panel events: cancel and a second start action.
     */
    public interface PanelListener {
        void onCancel();

        void onStart2();
    }

    /**
     * Builds every view reference and listener for the edit screen. Returns at once when the
     * fragment has no activity, which leaves all fields null, so later code must tolerate unset
     * views.
     */
    private void initViews(View rootViewInternal) {
        if (getActivity() == null) {
            Logger.error("start get acitivity is null");
            return;
        }

        Logger.error("start");

        preferences = getActivity().getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();

        // The controller receives the same message handler as the engine view, so both report to
        // one handler.
        editController = new EditController(getActivity(), messageHandler);

        this.rootView = rootViewInternal;
        this.layout_toast = rootViewInternal.findViewById(R.id.layout_toast);

        bottomPanel2 = rootViewInternal.findViewById(R.id.layout_filter_label);

        filterFavorLayout = rootViewInternal.findViewById(R.id.layout_filter_favor);
        filterFavorText = rootViewInternal.findViewById(R.id.tv_filter_favor);
        filterFavorText.setTypeface(ContextUtil.getMainTypeface(getContext()));
        descriptionText = rootViewInternal.findViewById(R.id.tv_filter_favor_sub);
        descriptionText.setTypeface(ContextUtil.getMainTypeface(getContext()));
        titleText = rootViewInternal.findViewById(R.id.tv_filter_label);
        titleText.setTypeface(ContextUtil.getMainTypeface(getContext()));
        filterLabelSubText = rootViewInternal.findViewById(R.id.tv_filter_label_sub);
        filterLabelSubText.setTypeface(ContextUtil.getMainTypeface(getContext()));

        progressBar = rootView.findViewById(R.id.pb_save);
        progressBar.setVisibility(View.GONE);

        rootLayout = rootView.findViewById(R.id.layout_root);

        beautyLayout = rootView.findViewById(R.id.layout_edit_beauty);

        engineView = (GLTextureBase) rootView.findViewById(R.id.surfaceView);
        ((GLTextureBase) engineView).setClearColor(1.0f, 1.0f, 1.0f);
        ((View) engineView).setVisibility(View.VISIBLE);
        ((View) engineView).setAlpha(0f);
        ((GLTextureBase) engineView).setHandler(messageHandler);
        overlayView = rootView.findViewById(R.id.layout_camera);
        // Touches are ignored while the save progress bar is visible. Outside album mode every
        // touch is consumed. In album mode the gesture detector's result is used, but it is
        // overridden to true when a whitening or skin panel, the rotate fragment, or the fully
        // shown engine view is active.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                    return false;
                try {
                    boolean reval = gestureDetector.onTouchEvent(event);
                    Logger.error("reval " + reval + " " + event.getAction());
                    if (fromAlbum) {
                        if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                            reval = true;
                        } else if (cropPanel != null && cropPanel.getVisibility() == View.VISIBLE) {
                            reval = true;
                        }
                        if (getRotateFragment() != null) {
                            reval = true;
                        }
                        // The engine view starts at alpha 0 (set above), so this only counts once
                        // it has been faded fully in. A partly faded view does not hold the touch.
                        if (engineView != null && ((View) engineView).getAlpha() == 1 && ((View) engineView).getVisibility() == View.VISIBLE) {
                            reval = true;
                        }
                        return reval;
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        controlPanel = rootView.findViewById(R.id.sticker_view);
        gestureDetector = new GestureDetector(getActivity(), new EditGestureListener());
        scaleDetector = new ScaleGestureDetector(getActivity(), new EditScaleListener());
        moveDetector = new MoveGestureDetector(getActivity(), new OutFocusMoveListener());
        brushRadius = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);
        sidePanel = rootView.findViewById(R.id.layout_edit);
        // The empty click listener makes the panel consume clicks, so taps on it do not reach
        // views underneath. The other empty listeners in this method serve the same purpose.
        sidePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        toolbarLayout = rootView.findViewById(R.id.layout_bottom_top);

        titleText2 = rootView.findViewById(R.id.btn_save);
        titleText2.setOnClickListener(this);
        Drawable drawable = titleText2.getBackground();
        if (drawable != null) {
            drawable.setColorFilter(getActivity().getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        }
        dividerView = rootView.findViewById(R.id.view_background);
        bottomLayout = rootView.findViewById(R.id.layout_bottom);

        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        shadowView = rootView.findViewById(R.id.layout_edit_bottom_dummy);

        bottomPanel = rootView.findViewById(R.id.layout_bottom_ox);
        cancelButton = rootView.findViewById(R.id.btn_edit_cancel);
        // Cancel and OK each take half the screen width, so together they span the bottom row.
        cancelButton.getLayoutParams().width = CameraSettings.screenSize.x / 2;

        cancelButton.setOnClickListener(this);
        okButton = rootView.findViewById(R.id.btn_edit_ok);
        okButton.getLayoutParams().width = CameraSettings.screenSize.x / 2;
        okButton.setOnClickListener(this);

        decorationIcon = rootView.findViewById(R.id.btn_share);
        decorationIcon.setOnClickListener(this);

        deleteButton = rootView.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);

        // With the logo disabled, the share icon is removed from layout rather than just hidden.
        if (!logoEnabled)
            decorationIcon.setVisibility(View.GONE);

        // Starts from the shared offset and is replaced by the album dimension when that resource
        // resolves. A lookup failure keeps the fallback.
        int guideBottomMargin = CameraSettings.extraOffset;

        try {
            guideBottomMargin = (int) getResources().getDimension(R.dimen.btn_guide_margin_album);

        } catch (Exception e) {

        }

        toolScrollA = rootView.findViewById(R.id.layout_edit_scroll);
        toolScrollA.setShowArrow(false);
        toolScrollA.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        toolScrollA.setFadingEdgeLength(0);
        toolScrollA.setHorizontalFadingEdgeEnabled(false);
        toolScrollA.setVerticalFadingEdgeEnabled(false);
        toolScrollA.setEnableBounceOverScroll(true);

        defaultTab = bottomLayout.findViewById(R.id.btn_edit_filter);
        defaultTab.setOnClickListener(this);

        autoBeautyLabel = bottomLayout.findViewById(R.id.btn_edit_edit);
        autoBeautyLabel.setOnClickListener(this);

        beautyButton = bottomLayout.findViewById(R.id.btn_edit_beauty);
        beautyButton.setOnClickListener(this);

        bodyButton = bottomLayout.findViewById(R.id.btn_edit_body);
        bodyButton.setOnClickListener(this);

        decorationTab = bottomLayout.findViewById(R.id.btn_edit_sticker);
        decorationTab.setOnClickListener(this);

        adBoxLayout = rootView.findViewById(R.id.layout_iconAdPresent);
        adLayout = rootView.findViewById(R.id.layout_iconAdPresent_beauty);
        // The same setting controls both icon areas, so they are always shown or hidden together.
        adBoxLayout.setVisibility(CameraSettings.showGrid ? View.VISIBLE : View.GONE);
        adLayout.setVisibility(CameraSettings.showGrid ? View.VISIBLE : View.GONE);

        colorSettingButton = sidePanel.findViewById(R.id.btn_color_setting);
        colorSettingButton.setOnClickListener(this);
        colorSettingButton.setTypeface(getMainFont());

        //아웃포커싱 버튼
        outfocusingButton = sidePanel.findViewById(R.id.btn_outfocusing);
        outfocusingButton.setOnClickListener(this);
        outfocusingButton.setTypeface(getMainFont());

        rotateButton = sidePanel.findViewById(R.id.btn_rotate);
        rotateButton.setTypeface(getMainFont());
        rotateButton.setOnClickListener(this);

        cropButton = sidePanel.findViewById(R.id.btn_crop);
        cropButton.setTypeface(getMainFont());
        cropButton.setOnClickListener(this);

        watermarkButton = sidePanel.findViewById(R.id.btn_watermark);
        watermarkButton.setTypeface(getMainFont());
        watermarkButton.setOnClickListener(this);

        mosaicButton = sidePanel.findViewById(R.id.btn_mosaic);
        mosaicButton.setTypeface(getMainFont());
        mosaicButton.setOnClickListener(this);

        tiltButton = sidePanel.findViewById(R.id.btn_edit_tilt);
        tiltButton.setTypeface(getMainFont());
        tiltButton.setOnClickListener(this);

        beautyScroll = beautyLayout.findViewById(R.id.layout_beauty_scroll);
        beautyScroll.setShowArrow(false);
        beautyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        beautyScroll.setFadingEdgeLength(0);
        beautyScroll.setHorizontalFadingEdgeEnabled(false);
        beautyScroll.setVerticalFadingEdgeEnabled(false);
        beautyScroll.setEnableBounceOverScroll(true);

        bodyScroll = beautyLayout.findViewById(R.id.layout_body_scroll);
        bodyScroll.setShowArrow(false);
        bodyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        bodyScroll.setFadingEdgeLength(0);
        bodyScroll.setHorizontalFadingEdgeEnabled(false);
        bodyScroll.setVerticalFadingEdgeEnabled(false);
        bodyScroll.setEnableBounceOverScroll(true);


        //잡티제거
        removeMeanButton = beautyLayout.findViewById(R.id.btn_remove_mean);
        removeMeanButton.setTag("remove_mean");
        removeMeanButton.setTypeface(getMainFont());
        removeMeanButton.setOnClickListener(this);

        //미백
        whiteningButton = beautyLayout.findViewById(R.id.btn_whitenning);
        whiteningButton.setTag("whitenning");
        whiteningButton.setTypeface(getMainFont());
        whiteningButton.setOnClickListener(this);

        //피부보정
        smoothSkinButton = beautyLayout.findViewById(R.id.btn_smoothskin);
        smoothSkinButton.setTag("smoothskin");
        smoothSkinButton.setTypeface(getMainFont());
        smoothSkinButton.setOnClickListener(this);

        //얼굴살리프팅
        faceliftButton = beautyLayout.findViewById(R.id.btn_facelift);
        faceliftButton.setTag("facelift");
        faceliftButton.setTypeface(getMainFont());
        faceliftButton.setOnClickListener(this);

        springButton = beautyLayout.findViewById(R.id.btn_spring);
        springButton.setTag("spring");
        springButton.setTypeface(getMainFont());
        springButton.setOnClickListener(this);

        //큰눈
        bulgeEyeButton = beautyLayout.findViewById(R.id.btn_bulge_eye);
        bulgeEyeButton.setTag("bulge_eye");
        bulgeEyeButton.setTypeface(getMainFont());
        bulgeEyeButton.setOnClickListener(this);

        //자동뷰티
        beautyAutomationButton = beautyLayout.findViewById(R.id.btn_beauty_automation);
        beautyAutomationButton.setTag("auto_beauty");
        beautyAutomationButton.setTypeface(getMainFont());
        beautyAutomationButton.setOnClickListener(this);

        //다크써클
        darkCircleButton = beautyLayout.findViewById(R.id.btn_darkcircle);
        darkCircleButton.setTag("darkcircle");
        darkCircleButton.setTypeface(getMainFont());
        darkCircleButton.setOnClickListener(this);

        noseLiftButton = beautyLayout.findViewById(R.id.btn_noselift);
        noseLiftButton.setTag("noselift");
        noseLiftButton.setTypeface(getMainFont());
        noseLiftButton.setOnClickListener(this);

        //미소
        smileButton = beautyLayout.findViewById(R.id.btn_smile);
        smileButton.setTag("smile");
        smileButton.setTypeface(getMainFont());
        smileButton.setOnClickListener(this);

        //허리살
        waistButton = beautyLayout.findViewById(R.id.btn_waist);
        waistButton.setTag("waist");
        waistButton.setTypeface(getMainFont());
        waistButton.setOnClickListener(this);

        //골반살
        pelvisButton = beautyLayout.findViewById(R.id.btn_pelvis);
        pelvisButton.setTag("pelvis");
        pelvisButton.setTypeface(getMainFont());
        pelvisButton.setOnClickListener(this);

        liquifyButton = beautyLayout.findViewById(R.id.btn_liquify);
        liquifyButton.setTag("liquify");
        liquifyButton.setTypeface(getMainFont());
        liquifyButton.setOnClickListener(this);

        sexyButton = beautyLayout.findViewById(R.id.btn_sexy);
        sexyButton.setTag("sexy");
        sexyButton.setTypeface(getMainFont());
        sexyButton.setOnClickListener(this);

        //여자복근
        femaleAbsButton = beautyLayout.findViewById(R.id.btn_female_abs);
        femaleAbsButton.setTag("female_abs");
        femaleAbsButton.setTypeface(getMainFont());
        femaleAbsButton.setOnClickListener(this);

        //남자복근
        maleAbsButton = beautyLayout.findViewById(R.id.btn_male_abs);
        maleAbsButton.setTag("male_abs");
        maleAbsButton.setTypeface(getMainFont());
        maleAbsButton.setOnClickListener(this);

        //가슴라인
        pecsButton = beautyLayout.findViewById(R.id.btn_pecs);
        pecsButton.setTag("pecs");
        pecsButton.setTypeface(getMainFont());
        pecsButton.setOnClickListener(this);

        //피부톤
        skinToneButton = beautyLayout.findViewById(R.id.btn_skintone);
        skinToneButton.setTag("skintone");
        skinToneButton.setTypeface(getMainFont());
        skinToneButton.setOnClickListener(this);

        liquifyBodyButton = beautyLayout.findViewById(R.id.btn_liquify_body);
        liquifyBodyButton.setTag("liquify_body");
        liquifyBodyButton.setTypeface(getMainFont());
        liquifyBodyButton.setOnClickListener(this);


        femaleBreastButton = beautyLayout.findViewById(R.id.btn_female_breast);
        femaleBreastButton.setTag("female_abs");
        femaleBreastButton.setTypeface(getMainFont());
        femaleBreastButton.setOnClickListener(this);

        bottomLabel1 = rootLayout.findViewById(R.id.tv_move);
        if (bottomLabel1 != null) {
            bottomLabel1.setText(getString(R.string.beauty_move_mode));
            layoutHelper.applyFont(ContextUtil.getSubTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_move_text_size, new TextView[]{
                    bottomLabel1
            });

            bottomLabel1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        beautyTitleText = rootLayout.findViewById(R.id.tv_beauty_title);
        beautyTitleLayout = rootLayout.findViewById(R.id.ly_beauty_title);
        beautyTitleLayout.setOnClickListener(this);

        guideButton = rootLayout.findViewById(R.id.btn_guide);

        // move the saved menu order to the front of each scroll list
        if (beautyScroll != null) {
            if (beautyMenuNames != null && beautyMenuNames.size() > 0) {
                ViewGroup scrollViewWrapper = (ViewGroup) beautyScroll.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
                for (int j = beautyMenuNames.size() - 1; j >= 0; j--) {
                    String menu = beautyMenuNames.get(j);

                    // Only RippleConstraintLayout children with a non-null tag are matched,
                    // ignoring case. The loop breaks after the first match, so a duplicate tag
                    // moves only one view. A name with no matching view is skipped.
                    for (int i = 0; i < scrollViewWrapper.getChildCount(); i++) {
                        View v = scrollViewWrapper.getChildAt(i);
                        if (v instanceof RippleConstraintLayout) {
                            Object tagObject = v.getTag();
                            if (tagObject != null) {
                                String tag = tagObject.toString();

                                if (tag.equalsIgnoreCase(menu)) {
                                    scrollViewWrapper.removeView(v);
                                    scrollViewWrapper.addView(v, 0);

                                    break;
                                }
                            }
                        }
                    }
                }

                scrollViewWrapper.requestLayout();
            }
        }

        // Same front-reordering as the beauty list, applied to the body menu with its own saved
        // names.
        if (bodyScroll != null) {
            if (bodyMenuNames != null && bodyMenuNames.size() > 0) {
                ViewGroup scrollViewWrapper = (ViewGroup) bodyScroll.findViewById(R.id.layout_body_bottom_scroll_wrapper);
                for (int j = bodyMenuNames.size() - 1; j >= 0; j--) {
                    String menu = bodyMenuNames.get(j);

                    for (int i = 0; i < scrollViewWrapper.getChildCount(); i++) {
                        View v = scrollViewWrapper.getChildAt(i);
                        if (v instanceof RippleConstraintLayout) {
                            Object tagObject = v.getTag();
                            if (tagObject != null) {
                                String tag = tagObject.toString();

                                if (tag.equalsIgnoreCase(menu)) {
                                    scrollViewWrapper.removeView(v);
                                    scrollViewWrapper.addView(v, 0);

                                    break;
                                }
                            }
                        }
                    }
                }

                scrollViewWrapper.requestLayout();
            }
        }

        canvasWidth = R.drawable.draw_thumb_zoom;
        canvasHeight = R.drawable.progress_horizon;

        int margin = (int) layoutHelper.getDimension(R.dimen.seekbar_thumb_offset);
        int thumbPadding = (int) layoutHelper.getDimension(R.dimen.seekbar_thumb_offset_padding);
        int seekbarMargin = (int) layoutHelper.getDimension(R.dimen.seekbar_margin_lr);

        whiteningPanel = rootView.findViewById(R.id.layout_effect_whitenning_bottom);
        whiteningPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) whiteningPanel.getLayoutParams();
        // Each effect panel takes the shared bottom panel height so all panels line up.
        lp2.height = CameraSettings.bottomPanelHeight;
        layoutHelper.applyFont(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{
                (TextView) rootLayout.findViewById(R.id.tv_whitenning_amount)});
        // Whitening starts at 50, outfocusing at 30 and skin smoothing at 50. These are the
        // initial values passed to the setup helper.
        startPointSeekBar = setupSeekBar(whiteningPanel, R.id.sb_effect_whitenning_one, seekbarMargin, thumbPadding, 50);

        if (CameraSettings.screenSize != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) startPointSeekBar.getLayoutParams();
            // When the screen size is known, the bar is 60% of the screen width and centered on
            // the parent. On a 1080 px wide screen that is 648 px.
            lp.width = (int) (CameraSettings.screenSize.x * 0.6f);
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            startPointSeekBar.setLayoutParams(lp);
        }

        startPointSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (filterEngine != null) {
                    // Maps progress to intensity with an offset of 0.3. Progress 0 gives 0.3 and
                    // progress 50 gives 0.8, so the effect is never fully off at the low end.
                    float contrast = ((float) progress) / 100f + 0.3f;
                    filterEngine.setIntensity(contrast);
                    if (engineView != null) {
                        engineView.requestRender();
                    }
                }
            }
        });

        outfocusPanel = rootView.findViewById(R.id.layout_effect_outfocusing_bottom);
        outfocusPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ConstraintLayout.LayoutParams lp3 = (ConstraintLayout.LayoutParams) outfocusPanel.getLayoutParams();
        lp3.height = CameraSettings.bottomPanelHeight;
        layoutHelper.applyFont(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{
                (TextView) rootLayout.findViewById(R.id.tv_outfocusing_amount)});
        blurSeekbar = setupSeekBar(outfocusPanel, R.id.sb_effect_outfocusing_one, seekbarMargin, thumbPadding, 30);

        if (CameraSettings.screenSize != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) blurSeekbar.getLayoutParams();
            lp.width = (int) (CameraSettings.screenSize.x * 0.6f);
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            blurSeekbar.setLayoutParams(lp);
        }

        blurSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
                // The fade guide is shown only while the thumb is dragged, and only when the draw
                // view is visible. The matching stop callback hides it.
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.showFadeGuide();
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.hideFadeGuide();
                }
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (focusEffectA != null) {
                    //최소값 0.1
                    float radius = Math.min((float) progress / 200f + 0.1f, 0.5f);


                    // Both focus handles receive a further 0.1 on top of the clamped value.
                    // Progress 30 therefore sets 0.35 on the shaders, and the maximum is 0.6. Both
                    // handles must stay in step.
                    focusEffectA.setRadius(0.1f + radius);
                    filterShader.setRadius(0.1f + radius);
                    engineView.requestRender();

                    if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                        // The on-screen guide uses the radius without the extra 0.1, scaled by the
                        // shorter side of the draw view. With a shorter side of 1000 px and
                        // progress 30, the guide radius is 250 px.
                        int maxSize = Math.min(drawView.getWidth(), drawView.getHeight());

                        int fadeRadius = (int) (maxSize * radius);
                        drawView.setFadeRadius(fadeRadius);
                        drawView.invalidate();
                    }
                }
            }
        });

        cropPanel = rootView.findViewById(R.id.layout_effect_smoothskin_bottom);
        cropPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ConstraintLayout.LayoutParams lp4 = (ConstraintLayout.LayoutParams) cropPanel.getLayoutParams();
        lp4.height = CameraSettings.bottomPanelHeight;

        cropSeekbar = setupSeekBar(cropPanel, R.id.sb_effect_smoothskin_one, seekbarMargin, thumbPadding, 50);
        if (CameraSettings.screenSize != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) cropSeekbar.getLayoutParams();
            lp.width = (int) (CameraSettings.screenSize.x * 0.6f);
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            cropSeekbar.setLayoutParams(lp);
        }

        layoutHelper.applyFont(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{
                (TextView) rootLayout.findViewById(R.id.tv_smoothskin_amount)});

        cropSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                if (cropParams != null) {
                    // Zero disables the skin filter outright instead of applying strength 0. Any
                    // other value re-enables it with the interpolated strength.
                    if ((int) progress == 0) {
                        cropParams.setEnabled(false);
                    } else {
                        cropParams.setEnabled(true);
                        cropParams.setStrength(interpolate((int) progress, 0f, 1f));
                    }
                    if (engineView != null) {
                        engineView.requestRender();
                    }
                }
            }
        });

        logoPanel = rootView.findViewById(R.id.layout_logo_wrapper);
        logoView = logoPanel.findViewById(R.id.iv_date);

        drawView = (EditDrawView) rootView.findViewById(R.id.mEditDrawView);
        drawView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        drawView.setVisibility(View.INVISIBLE);
        drawView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While saving is in progress the draw view passes touches through without
                // handling them.
                if (progressBar.isShown())
                    return false;
                try {
                    // Scale detection runs for every touch, before the panel check, so it sees
                    // each event even when the focus panel is hidden.
                    scaleDetector.onTouchEvent(event);
                    if (outfocusPanel != null && outfocusPanel.getVisibility() == View.VISIBLE) {
                        // Pressing down turns both focus handles off so the unblurred image shows
                        // while the focus point moves. Lifting the finger turns them back on. Both
                        // handles are toggled together.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (focusEffectA != null) {
                                focusEffectA.setEnabled(false);
                                filterShader.setEnabled(false);
                                engineView.requestRender();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (focusEffectA != null) {
                                focusEffectA.setEnabled(true);
                                filterShader.setEnabled(true);
                                engineView.requestRender();
                            }
                        }
                        // Movement is tracked only while the focus panel is visible. The touch is
                        // then consumed; otherwise it falls through.
                        moveDetector.onTouchEvent(event);
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        filterPanel = rootView.findViewById(R.id.layout_sb);
        intensitySeekbar = rootView.findViewById(R.id.sb_strength);
        intensitySeekbar.setTypeface(ContextUtil.getSubTypeface(getContext()));
        intensitySeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb_b));
        intensitySeekbar.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        intensitySeekbar.setSuffix("%");
        intensitySeekbar.setMagnetic(false);
        intensitySeekbar.setRangeColor(0xFF454545);
        intensitySeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                // The current filter is saved as a favorite once per drag, when the thumb is
                // released, not on every progress step.
                if (filterManager != null)
                    filterManager.favoriteCurrent();
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // Strength changes are ignored when no filter is selected. When one is, the seek
                // bar value, the filter and the manager all get the same integer progress.
                FilterEffect selectedFilter = FilterEffect.FilterEffectHolder.getCurrent();
                if (selectedFilter != null) {
                    intensitySeekbar.setValue((int) progress, false);
                    selectedFilter.setStrength((int) progress);
                    if (filterManager != null)
                        filterManager.setCurrentStrength((int) progress);
                }
            }
        });

        beautySeekBar = rootView.findViewById(R.id.sb_beauty);
        beautySeekBar.setVisibility(View.VISIBLE);
        beautySeekBar.setTypeface(ContextUtil.getSubTypeface(getContext()));
        beautySeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // The beauty seek bar sends every progress step directly to applyFilter as an
                // integer.
                applyFilter((int) progress);
            }
        });
        // The zero position is labeled "OFF", and the thumb snaps, unlike the filter strength bar,
        // which is set non-magnetic.
        beautySeekBar.setZero("OFF");
        beautySeekBar.setMagnetic(true);
        beautySeekBar.setRangeColor(0xFF454545);
        beautySeekBar.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        beautySeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb_b));
        beautySeekBar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek_b));


        guideLayout = rootViewInternal.findViewById(R.id.ly_guide);
        // The guide layout may be absent from the inflated view, so its click listener is attached
        // only when it exists.
        if (guideLayout != null)
            guideLayout.setOnClickListener(this);
        guideVideo = rootViewInternal.findViewById(R.id.video_guide);
        guideText = rootViewInternal.findViewById(R.id.tv_guide);

        Logger.error("end");
    }

    /**
     * Immutable pair of ints, set once in the constructor.
     */
    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int f, int s) {
            first = f;
            second = s;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

    /**
     * Immutable label with a start and an end value, set once in the constructor.
     */
    public static class ItemInfo {
        private String label;
        private int start;
        private int end;

        public ItemInfo(String l, int s, int e) {
            label = l;
            start = s;
            end = e;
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
     * Save status of the edited image.
     */
    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
    }
}
