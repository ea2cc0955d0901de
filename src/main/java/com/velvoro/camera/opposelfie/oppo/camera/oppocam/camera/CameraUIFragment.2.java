package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.elvaren.base.ui.ArcProgress;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
import com.elvaren.base.util.ContextUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CollageView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CollagueIconView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.FocusCirclularView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.RotateTextView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VerticalSeekBar;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VideoShutterView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.ZoomView;

/**
 * Binds the camera screen's views in findViews and routes their clicks to this fragment, which
 * acts as the click listener. The shutter button additionally reports long presses through the
 * View.OnLongClickListener implementation.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener{
    public static String TAG = "CameraUIFragment";

    private ConstraintLayout rootLayout;
    private FrameLayout frameCamera;
    private View focusHint;
    private ScaleImageView moreButton;
    private ScaleImageView flashButton;
    private ScaleImageView settingsButton;
    private CollagueIconView collageIcon;
    private ConstraintLayout moreLayout;
    private ScaleTextView labelView;
    private ScaleTextView conshotView;
    private ScaleTextView effectButton;
    private ScaleTextView gridButton;
    private ScaleTextView flashButton2;
    private ScaleTextView brightnessButton;
    private ScaleTextView timerButton;
    private ScaleTextView filterSettingButton;
    private ScaleTextView settingButton;
    private TouchableViewPager modePager;
    private RecyclerView filterList;
    private ImageView ratioBalloonTail;
    private ImageView moreBalloonTail;
    private ScaleImageView albumButton;
    private ScaleImageView beautyButton;
    private ScaleImageView stickerButton;
    private ScaleImageView blingButton;
    private ScaleImageView filterButton;
    private ScaleImageView randomButton;
    private ScaleImageView captureButton;
    private ScaleImageView addFilterButton;
    private VideoShutterView videoShutter;
    private FrameLayout socialFrame;
    private TextView countdownText;
    private ConstraintLayout bottomBarLayout;
    private ConstraintLayout controlsLayout;
    private ImageView filterFavorIcon;
    private TextView filterLabelText;
    private TextView filterLabelSubText;
    private TextView filterFavorText;
    private TextView filterFavorSubText;
    private View bottomSubView;
    private ConstraintLayout beautyLayout;
    private NumberSeekbar beatSeekbar;
    private LetterSpacingTextView beautyText;
    private ConstraintLayout bottomPanel;
    private LetterSpacingTextView cykikText;
    private NumberSeekbar beautySeekBar;
    private CollageView collageView;
    private ArcProgress arcProgress;
    private RoundedImageView avatarImage;
    private FocusCirclularView focusCircleView;
    private RotateTextView rotateText;
    private TextView timerText;
    private ScaleTextView modeButton;
    private ScaleTextView modeText;
    private VerticalSeekBar verticalSeekBar;
    private ZoomView zoomView;
    private View overlayView;
    private ConstraintLayout optionsPanel;
    private ScaleImageView previousButton;
    private ScaleImageView nextButton;
    private TextView cykikGuideText;
    private ImageView cykikTail;
    private TextView beautyGuideText;
    private ImageView beautyTail;
    private TextView filterGuideText;
    private ImageView filterSettingTail;
    private ImageView previewImage;
    private View brightnessOverlay;
    private NumberSeekbar filterSeekBar;


    /**
     * Called with the inflated layout. Every lookup here is dereferenced right away or later, so
     * each id must exist in that layout, or the call fails with a NullPointerException. setUpViews
     * runs last, so it can rely on every field below being assigned.
     */
    @Override
    protected void findViews(View view) {
        rootLayout = view.findViewById(R.id.layoutRoot);
        frameCamera = view.findViewById(R.id.frame_camera);
        focusHint = view.findViewById(R.id.view_softkey);

        moreButton = view.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);
        flashButton = view.findViewById(R.id.btn_home);
        flashButton.setOnClickListener(this);
        collageIcon = view.findViewById(R.id.btn_change_ratio);
        collageIcon.setOnClickListener(this);
        settingsButton = view.findViewById(R.id.btn_switch_cam);
        settingsButton.setOnClickListener(this);

        // The options inside the more panel are looked up in moreLayout instead of the whole view.
        // Their ids only need to be unique inside that panel, but the panel itself must be found
        // first.
        moreLayout = view.findViewById(R.id.ly_more);
        labelView = moreLayout.findViewById(R.id.btn_touch_shot);
        labelView.setOnClickListener(this);
        conshotView = moreLayout.findViewById(R.id.btn_show_result);
        conshotView.setOnClickListener(this);
        effectButton = moreLayout.findViewById(R.id.btn_vignette);
        effectButton.setOnClickListener(this);
        gridButton = moreLayout.findViewById(R.id.btn_grid);
        gridButton.setOnClickListener(this);
        flashButton2 = moreLayout.findViewById(R.id.btn_flash);
        flashButton2.setOnClickListener(this);
        brightnessButton = moreLayout.findViewById(R.id.btn_brightness);
        brightnessButton.setOnClickListener(this);
        timerButton = moreLayout.findViewById(R.id.btn_timer);
        timerButton.setOnClickListener(this);
        filterSettingButton = moreLayout.findViewById(R.id.btn_filter_setting);
        filterSettingButton.setOnClickListener(this);
        settingButton = moreLayout.findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);
        modePager = view.findViewById(R.id.pager_mode);

        filterList = view.findViewById(R.id.rv_ratio_collage);
        ratioBalloonTail = view.findViewById(R.id.iv_ratio_balloon_tail);
        moreBalloonTail = view.findViewById(R.id.iv_more_balloon_tail);
        albumButton = view.findViewById(R.id.btn_album);
        albumButton.setOnClickListener(this);
        beautyButton = view.findViewById(R.id.btn_beauty);
        // Beauty, the second filter setting button and cykik start out disabled. They still get a
        // click listener so that they respond once something enables them, but until then they
        // ignore taps.
        beautyButton.setEnabled(false);
        beautyButton.setOnClickListener(this);
        addFilterButton = view.findViewById(R.id.btn_filter_setting2);
        addFilterButton.setEnabled(false);
        addFilterButton.setOnClickListener(this);
        stickerButton = view.findViewById(R.id.btn_sticker);
        stickerButton.setOnClickListener(this);
        blingButton = view.findViewById(R.id.btn_cykik);
        blingButton.setEnabled(false);
        blingButton.setOnClickListener(this);
        filterButton = view.findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(this);
        randomButton = view.findViewById(R.id.btn_random);
        randomButton.setOnClickListener(this);
        captureButton = view.findViewById(R.id.btn_shot);
        captureButton.setOnClickListener(this);
        // Only the shutter gets a long-click listener, so onLongClick in this class only ever sees
        // the shutter button.
        captureButton.setOnLongClickListener(this);
        videoShutter = view.findViewById(R.id.btn_video_shot);
        videoShutter.setOnClickListener(this);

        socialFrame = view.findViewById(R.id.frame_social);
        countdownText = view.findViewById(R.id.tv_toast);
        bottomSubView = view.findViewById(R.id.view_bottom_sub);

        bottomBarLayout = view.findViewById(R.id.layout_filter_label);

        controlsLayout = view.findViewById(R.id.layout_filter_favor);
        filterFavorIcon = view.findViewById(R.id.iv_filter_favor);
        filterLabelText = view.findViewById(R.id.tv_filter_label);
        // The four filter label and favor texts share the primary typeface from ContextUtil. The
        // beauty, cykik, timer and guide texts below use the secondary typeface instead.
        filterLabelText.setTypeface(ContextUtil.getTypeface(getContext()));
        filterLabelSubText = view.findViewById(R.id.tv_filter_label_sub);
        filterLabelSubText.setTypeface(ContextUtil.getTypeface(getContext()));
        filterFavorText = view.findViewById(R.id.tv_filter_favor);
        filterFavorText.setTypeface(ContextUtil.getTypeface(getContext()));
        filterFavorSubText = view.findViewById(R.id.tv_filter_favor_sub);
        filterFavorSubText.setTypeface(ContextUtil.getTypeface(getContext()));
        zoomView = view.findViewById(R.id.layout_zoomview);
        overlayView = view.findViewById(R.id.layout_touch);
        previewImage = view.findViewById(R.id.layout_flash_frame);

        beautyLayout = view.findViewById(R.id.layout_beauty);
        // The beauty text and seek bar are searched inside beautyLayout, and the cykik ones inside
        // bottomPanel. Both seek bars' ids are scoped to their own panels.
        beautyText = beautyLayout.findViewById(R.id.tv_beauty);
        beautyText.setTypeface(ContextUtil.getSecondaryTypeface(getContext()));
        beatSeekbar = beautyLayout.findViewById(R.id.sb_beauty);

        bottomPanel = view.findViewById(R.id.layout_cykik);
        cykikText = bottomPanel.findViewById(R.id.tv_cykik);
        cykikText.setTypeface(ContextUtil.getSecondaryTypeface(getContext()));
        beautySeekBar = bottomPanel.findViewById(R.id.sb_cykik);
        collageView = view.findViewById(R.id.view_collage);
        arcProgress = view.findViewById(R.id.pb_save);
        avatarImage = view.findViewById(R.id.iv_save_status);

        timerText = view.findViewById(R.id.tv_recording_infinite);
        modeButton = view.findViewById(R.id.btn_video_cancel);
        modeButton.setOnClickListener(this);
        modeText = view.findViewById(R.id.btn_video_save);
        modeText.setOnClickListener(this);

        focusCircleView = view.findViewById(R.id.focus_view);
        rotateText = view.findViewById(R.id.tv_timer);
        rotateText.setTypeface(ContextUtil.getSecondaryTypeface(getContext()));

        verticalSeekBar = view.findViewById(R.id.sb_exposure);

        optionsPanel = view.findViewById(R.id.layout_video_popup);
        previousButton = view.findViewById(R.id.btn_remove);
        previousButton.setOnClickListener(this);

        // This id comes from the engine library's R class, not the app's own R. The button must
        // therefore be declared with that library's id in this layout.
        nextButton = view.findViewById(com.elvaren.android.engine.R.id.btn_ok);
        nextButton.setOnClickListener(this);

        cykikGuideText = view.findViewById(R.id.cykik_guide);
        cykikGuideText.setTypeface(ContextUtil.getSecondaryTypeface(getContext()));
        // The cykik, beauty and filter guide texts are clickable, so a tap on a guide reaches the
        // same click handler as the buttons. Their tail images are looked up without a listener.
        cykikGuideText.setOnClickListener(this);
        cykikTail = view.findViewById(R.id.iv_cykik_tail);
        beautyGuideText = view.findViewById(R.id.beauty_guide);
        beautyGuideText.setTypeface(ContextUtil.getSecondaryTypeface(getContext()));
        beautyGuideText.setOnClickListener(this);
        beautyTail = view.findViewById(R.id.iv_beauty_tail);
        filterGuideText = view.findViewById(R.id.filter_guide);
        filterGuideText.setTypeface(ContextUtil.getSecondaryTypeface(getContext()));
        filterGuideText.setOnClickListener(this);
        filterSettingTail = view.findViewById(R.id.iv_filter_setting_tail);
        brightnessOverlay = view.findViewById(R.id.flash_view);
        filterSeekBar = view.findViewById(R.id.sb_strength);

        // setUpViews must stay the final step. Moving it earlier would let it read fields that are
        // still null.
        setUpViews();
    }
}
