package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraUtils;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.event.FilterChangedEvent;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController.EditCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEditImage extends EditFragment implements EditCallback, StartPointSeekBar.OnSeekBarChangeListener {

    /**
     * A labelled range from start to end.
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
     * Two ints.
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

    public interface ConfirmCancelListener {
        void onShow();

        void onHide();
    }

    private ConstraintLayout rootLayout;
    private View rootView;
    private View overlayView;
    private TextView bottomLabel1;
    private ScaleImageView okButton;
    private ScaleImageView cancelButton;
    private ImageView logoView;
    private ObjectAnimator fadeOutAnimator;
    private boolean isAnimating;
    private EngineView engineView;
    private ImageFilter primaryFilter;
    private ImageFilter secondaryFilter;
    private PointF touchPoint;
    private LogoDateManager logoController;

    private ConfirmCancelListener listener;

    private void sendSaveEvent(String state) {
        // Analytics failures are logged and swallowed so that saving never fails because of
        // tracking.
        try {
            EventTracker.getInstance(getActivity()).logEvent(
                    "Edit_Save",
                    "Edit",
                    "Save",
                    state);
        } catch (Exception e) {
            Logger.error("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    private void sendBackEvent(String state) {
        try {
            // Album sessions report "2" for Value1; everything else reports "Unknown".
            EventTracker.getInstance(getActivity()).logEvent(
                    "Edit_Back",
                    "Edit",
                    "Back",
                    state,
                    "Value1",
                    fromAlbum ? "2" : "Unknown");
        } catch (Exception e) {
            Logger.error("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    public void setInEditMode(boolean inEditMode) {
        // Marks whether a tool is active; the small-image and logo state are not touched here.
        hasActiveTool = inEditMode;
    }

    public void setListener(ConfirmCancelListener listener) {
        this.listener = listener;
    }

    private boolean isSmallImage;

    private void updateToolVisibility(boolean isHide) {
        // Hiding only acts on small images; for a large image this returns before the logo state
        // below is touched.
        if (isHide) {
            if (!isSmallImage)
                return;
            if (cropButton != null)
                cropButton.setVisibility(View.GONE);
            if (captionView != null) {
                captionView.setVisibility(View.GONE);
            }
            if (layoutHelper != null) {
                // Wider padding while tools are hidden: on a 1080 px wide screen this is 1080 /
                // 4.25 ≈ 254 before scaling, against 1080 / 5.75 ≈ 187 when the tools are shown.
                ScreenLayoutHelper.applyPadding((int) layoutHelper.scaleDimension(CameraSettings.screenSize.x / 4.25f),
                        new View[]{autoBeautyLabel, blurLabel, backLabel, blurLabel2, alphaLabel});
            }
        } else {
            if (cropButton != null)
                cropButton.setVisibility(View.VISIBLE);
            if (captionView != null) {
                captionView.setVisibility(View.VISIBLE);
            }
            if (layoutHelper != null) {
                ScreenLayoutHelper.applyPadding((int) layoutHelper.scaleDimension(CameraSettings.screenSize.x / 5.75f),
                        new View[]{autoBeautyLabel, blurLabel, backLabel, blurLabel2, alphaLabel});
            }
        }
        // The custom flag forces the logo hidden. Otherwise the logo shows only when tools are
        // shown and it was not hidden before.
        if (isCustomFlag) {
            setLogoHidden(true);
        } else if (!isHide && !isLogoHidden) {
            setLogoHidden(false);
        } else {
            setLogoHidden(true);
        }
    }

    private boolean isLogoHidden = false;
    private boolean isCustomFlag = false;
    private boolean logoEnabled = true;

    private void setLogoHidden(boolean hidden) {
        if (logoView != null) {
            // The image is always cleared and the view made invisible first; the visibility call
            // below then makes it visible again when it is not hidden.
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.INVISIBLE);
        }

        if (alphaLabel != null) {
            alphaLabel.setAlpha(hidden ? 0.3f : 1);
        }

        setLogoVisibility(!hidden ? View.VISIBLE : View.INVISIBLE);

        // Only hiding marks the logo save info as changed.
        if (logoController != null && hidden) {
            logoController.getSaveInfo().setChanged(true);
        }

        isLogoHidden = hidden;
    }

    public void setLogoVisibility(int visibility) {
        if (logoView != null) {
            logoView.setVisibility(visibility);
        }
    }

    /**
     * 이미지가 200px보다 작으면 일부 편집 도구를 숨긴다.
     */
    private void refreshBitmapState() {
        // Keeps the previous small-image state when there is no usable bitmap.
        if (CameraSettings.lastBitmap == null || CameraSettings.lastBitmap.isRecycled())
            return;
        // Both sides must be at least 200 px, so a 199 x 4000 image still counts as small.
        if (CameraSettings.lastBitmap.getWidth() >= 200 && CameraSettings.lastBitmap.getHeight() >= 200) {
            isSmallImage = false;
        } else {
            isSmallImage = true;
        }
        updateToolVisibility(isSmallImage);
    }

    public void loadMenuConfig() {
        if (getContext() == null)
            return;
        // A parse failure is only printed; the lists keep whatever they held when it was thrown.
        try {

            String beautyMenu = "{\n" +
                    "\t\"version\": 1,\n" +
                    "\t\"beautyMenuMap\": [{\n" +
                    "\t\t\"name\": \"auto_beauty\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"liquify\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"remove_mean\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"facelift\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"bulge_eye\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"darkcircle\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"smile\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"noselift\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"smoothskin\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"whitenning\"\n" +
                    "\t}]\n" +
                    "}";
            JSONObject data = new JSONObject(beautyMenu);
            parseBeautyMenu(data);

            String bodyMenu =  "{\n" +
                    "\t\"version\": 1,\n" +
                    "\t\"bodyMenuMap\": [{\n" +
                    "\t\t\"name\": \"sexy\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"waist\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"pelvis\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"spring\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"female_abs\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"male_abs\"\n" +
                    "\t}, {\n" +
                    "\t\t\"name\": \"pecs\"\n" +
                    "\t}]\n" +
                    "}";
              data = new JSONObject(bodyMenu);
            parseBodyMenu(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;

    private void parseBeautyMenu(JSONObject config) {
        if (beautyMenuNames == null) {
            beautyMenuNames = new ArrayList<>();
        }
        try {
            // The list is cleared before parsing, so a repeated call replaces the names rather
            // than appending. On a JSON error it can be left partly filled.
            beautyMenuNames.clear();
            JSONArray beautyMenuMap = config.getJSONArray("beautyMenuMap");
            for (int i = 0; i < beautyMenuMap.length(); i++) {
                JSONObject data = beautyMenuMap.getJSONObject(i);
                beautyMenuNames.add(data.getString("name"));
            }
        } catch (JSONException e) {
            Logger.error("cache parsed 2 " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void parseBodyMenu(JSONObject config) {
        if (bodyMenuNames == null) {
            bodyMenuNames = new ArrayList<>();
        }
        try {
            // Same rule as the beauty list: cleared first, and partly filled on error.
            bodyMenuNames.clear();
            JSONArray bodyMenuMap = config.getJSONArray("bodyMenuMap");
            for (int i = 0; i < bodyMenuMap.length(); i++) {
                JSONObject data = bodyMenuMap.getJSONObject(i);
                bodyMenuNames.add(data.getString("name"));
            }
        } catch (JSONException e) {
            Logger.error("cache parsed 2 " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public void animateHint(boolean on) {
        if (on) {
            if (bottomLabel1 != null) {
                bottomLabel1.setVisibility(View.VISIBLE);
                // Brought to front so the hint is drawn above sibling views during the slide.
                bottomLabel1.bringToFront();
                bottomLabel1.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
            }
        } else {
            if (bottomLabel1 != null) {
                bottomLabel1.setVisibility(View.INVISIBLE);
                bottomLabel1.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
            }
        }
    }

    /**
     * The paused state is the animation flag.
     */
    public boolean isPausedState() {
        return isAnimating;
    }

    private int lastGuideVideoRes = -1;
    private int lastGuideTextRes = -1;

    protected void showGuideOnce(String toolName, int guideVideoRes, int guideTextRes) {
        // The last resources are recorded even when the guide is not played, so they can be
        // replayed later.
        lastGuideVideoRes = guideVideoRes;
        lastGuideTextRes = guideTextRes;

        // The preference defaults to true, so the first request per tool name plays the guide, and
        // the flag is then stored as false.
        if (getPref().getBoolean("isGuide" + toolName, true)) {
            playGuideVideo(guideVideoRes, guideTextRes);
            getPref().edit().putBoolean("isGuide" + toolName, false).apply();
        }
    }

    private boolean gpuReleased = false;

    @SuppressLint("NewApi")
    private void playGuideVideo(int guideVideoRes, int guideTextRes) {
        // -1 means no guide resource.
        if (guideVideoRes == -1 || guideTextRes == -1)
            return;
        if (guideLayout == null || guideVideo == null || guideText == null)
            return;
        ConstraintLayout guideVideoLayout = (ConstraintLayout) rootLayout.findViewById(R.id.ly_guide_video);
        if (guideVideoLayout != null) {
            guideVideoLayout.setVisibility(View.VISIBLE);
        }
        guideLayout.setVisibility(View.VISIBLE);
        guideLayout.bringToFront();

        // Builds a raw resource URI from the package name and the resource id, which VideoView can
        // play.
        String uri = "android.resource://" + getContext().getPackageName() + "/" + guideVideoRes;

        guideVideo.setVideoURI(Uri.parse(uri));
        guideVideo.requestFocus();
        // setOnInfoListener on VideoView exists only from API 17, so older devices keep the
        // background view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            guideVideo.setOnInfoListener((mediaPlayer, what, extra) -> {
                switch (what) {
                    // The background view stays up until the first video frame renders, and is
                    // hidden then.
                    case MediaPlayer.MEDIA_INFO_RENDERING_START: {
                        View bgVideo = rootLayout.findViewById(R.id.bg_video);
                        if (bgVideo != null) {
                            bgVideo.setVisibility(View.GONE);
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            });
        }
        // Looping is set on prepare, so the guide repeats while it is shown.
        guideVideo.setOnPreparedListener(mp -> mp.setLooping(true));
        guideVideo.start();
        guideText.setText(guideTextRes);
    }

    protected boolean isGuideShowing() {
        return guideLayout != null && guideLayout.getVisibility() == View.VISIBLE;
    }

    // bitmap 무결성 검사
    private boolean ensureBitmap() {
        // Returns true only for a non-null, not-recycled shared bitmap. Otherwise it reports an
        // error, drops the shared bitmap and hides the editing panels.
        boolean bitmapAvailable = CameraSettings.lastBitmap != null && CameraSettings.lastBitmap.isRecycled() == false;
        if (bitmapAvailable)
            return true;

        showToast(true, getString(R.string.error_edit_bitmap_recycle));
        if (CameraSettings.lastBitmap != null && CameraSettings.lastBitmap.isRecycled() == false) {
            CameraSettings.lastBitmap.recycle();
        }
        CameraSettings.lastBitmap = null;

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.INVISIBLE);
        }

        // Only one panel is closed: the side panel wins when it is visible, and the beauty layout
        // is closed only otherwise.
        if (sidePanel != null && sidePanel.getVisibility() == View.VISIBLE) {
            sidePanel.setVisibility(View.GONE);
        } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
            beautyLayout.setVisibility(View.GONE);
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the filter result pair 1003 / 2002; -1 is passed when the intent has no
        // filter id.
        if (requestCode == 1003 && resultCode == 2002) {
            // 프리뷰 필터를 초기화 하면 기존 config값을 초기화한다.
            filterManager = null;
            setupFilters(data.getIntExtra("filterId", -1));
            showFragment("frag_filter", false);
        }
    }

    private void applyFilter(int value) {
        // The strength and the change event are both skipped when no filter effect exists.
        if (filterFactory != null) {
            filterFactory.setStrength(CameraUtils.interpolate(value, 0.f, 1f));
            EventBus.getInstance().post(new FilterChangedEvent());
        }
    }

    /**
     * Maps a seek bar progress onto the range from start to end, with 80 as the full-scale step;
     * for example progress 40 with start 0 and end 1 gives 0.5, and progress 80 gives exactly end.
     * The math is done in float, so nothing is truncated, and progress above 80 or below 0 runs
     * past the range.
     */
    protected float interpolate(int progress, float start, float end) {
        return (start + (end - start) * progress / 80);
    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(StartPointSeekBar seekBar) {}

    public interface OnToggleListener {
        void onResult(boolean on);
    }

    public interface PanelListener {
        void onStart();

        void onCancel();
    }

    public interface FinishListener {
        void onFinish();
    }

    public interface AnimationEndListener {
        void onDone();
    }

    private void openSelectedNav() {
        if (isDetachPending) {
            return;
        }
        Bitmap bitmap = CameraSettings.lastBitmap;
        // Starts at 1 so that "nav_filter", which sets nothing in the switch, still opens the
        // filter tab.
        int navigation = 1;
        // && binds tighter than ||, so this reads as (bitmap, engine view, released GPU and loaded
        // data) or (logo disabled with GPU and bitmap ready); either group alone marks the detach
        // as pending.
        if (bitmap != null && engineView != null && gpuReleased && dataLoaded || !logoEnabled && gpuReady && bitmapReady) {
            isDetachPending = true;
        } else {
            // When neither group holds, navigation stops here unless ad clicks are allowed and the
            // overlay exists.
            if (!allowAdClick) {
                return;
            }
            if (overlayView == null) {
                return;
            }
            overlayView.setBackgroundColor(Color.WHITE);
        }
        if (guideName == null) {
            return;
        }

        // Only the first space-separated word of the guide name selects the screen; the rest is
        // ignored.
        String screen = guideName.split(" ")[0];
        switch (screen) {
            case "nav_body_edit":
                navigation = 3;
                break;
            case "nav_decoration":
                navigation = 4;
                break;
            case "nav_face_edit":
                navigation = 2;
                break;
            case "nav_filter":
                break;
            case "nav_default_edit":
                navigation = 0;
                break;
            // Unknown screens get -1, which matches no case below, so nothing is opened.
            default:
                navigation = -1;
                break;
        }

        switch (navigation) {
            case 0:
                sidePanel.setVisibility(View.VISIBLE);
                break;
            case 1:
                onClickRipple(filterTab);
                break;
            case 2:
                onClickView(beautyButton);
                break;
            case 3:
                onClickView(bodyButton);
                break;
            case 4:
                onClickRipple(decorationTab);
                break;
        }
    }

    /**
     * 요청 코드에 맞는 편집 도구를 한 번만 연다. 패널이 닫혀 있으면 해당 탭을 먼저 연다.
     */
    private void handleMenuRequest(int requestCode) {
        // Each request is served once. The flag is set only when the tool itself opens, so a call
        // that only opens the beauty or body tab leaves it unset and must be repeated after the
        // panel becomes visible.
        if (menuRequestHandled) {
            return;
        }
        // Only the beauty layout is checked, even for body requests, to decide whether a tool can
        // open directly.
        boolean panelOpen = beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE;
        switch (requestCode) {
            // 100, 112 and 200 need no open panel, so they mark the request handled right away.
            case 100:
                menuRequestHandled = true;
                onClickView(beautyButton);
                break;
            case 101:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openBeautyPanel();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 102:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openLiquifyTool();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 103:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openBodyPanel();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 104:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openHipTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 105:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openWaistTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 106:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openBodyShapeTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 107:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openBulgeTool();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 108:
                if (panelOpen) {
                    menuRequestHandled = true;
                    // Same panel as 101, but it also asks for a point check afterwards.
                    needToCheckPoint = true;
                    openBeautyPanel();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 109:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openAbsTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 110:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openNoseTool();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 111:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openDarkCircleTool();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 112:
                menuRequestHandled = true;
                onClickView(bodyButton);
                break;
            case 113:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openSpringTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 114:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openChestTool();
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 115:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openFragment("frag_skintone");
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 116:
                if (panelOpen) {
                    menuRequestHandled = true;
                    openFragment("frag_white_skintone");
                } else {
                    onClickView(bodyButton);
                }
                break;
            case 200:
                menuRequestHandled = true;
                confirmEdit();
                break;
            default:
                break;
        }
    }

    /**
     * Save progress of the edited image.
     */
    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE,
    }

    private boolean needToCheckPoint;
    private boolean menuRequestHandled = false;
    private boolean allowAdClick = false;
    private ConstraintLayout sidePanel, beautyLayout, bottomPanel, bottomPanel2;
    private ScaleTextView cropButton, backLabel, blurLabel, blurLabel2, alphaLabel, captionView, autoBeautyLabel;
    private ScaleImageView deleteButton;

    private ScaleImageView decorationIcon;
    private ScaleTextView decorationTab, defaultTab;

    private ScaleTextView beautyButton, bodyButton;
    private ScaleTextView filterTab;

    private ScaleTextView titleLabel;

    private ScaleTextView autoBeautyButton, bulgeEyeButton;
    private ConstraintLayout guideLayout;
    private TextView guideText;
    private VideoView guideVideo;
    private String guideName;
    private ScreenLayoutHelper layoutHelper;
    private CandyFilterManager filterManager;
    private FilterEffect filterFactory;
    private boolean hasActiveTool;
    private boolean fromAlbum;
    private boolean isDetachPending;
    private boolean gpuReady;
    private boolean dataLoaded;
    private boolean bitmapReady;

}
