package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.elvaren.android.engine.d.FilterEngine;
import com.elvaren.android.engine.d.FocusHandle;
import com.elvaren.android.engine.d.ImageFilter;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.drawable.DateDrawable;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraModels;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController.EditCallback;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomHorizontalScrollView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.EditDrawView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.AppUtil;

public class FragmentEditImage extends EditFragment implements EditCallback, StartPointSeekBar.OnSeekBarChangeListener {
    private StartPointSeekBar startPointSeekBar;
    private CandyFilterManager filterManager;
    private FocusHandle focusEffectA;
    private boolean isAdjustActive = false;
    private StartPointSeekBar cropSeekbar;
    private ProgressBar progressBar;
    private CustomHorizontalScrollView toolScrollA;
    private ScaleTextView cropButton;
    private boolean hasChanges2;
    private FilterEngine filterEngine;
    private Bitmap bitmap;
    private boolean isGpuReady;
    private boolean fromAlbum;
    private boolean isFirstLoad;
    private UriListener editListener2;
    private CustomHorizontalScrollView bodyScroll;
    private io.reactivex.b.a_2 disposables;
    private String guideName;
    private LogoDateManager logoController;
    private String pendingFilePath;
    private boolean isLogoVisible = false;
    private EngineView engineView;
    private ImageFilter adSettings;
    private ImageView adIconImage;
    private ScaleTextView chinLabel;
    private ScaleTextView centerLabel;
    private float cropScaleX;
    private View shadowView;
    private ScaleTextView footerLabel;
    private boolean isCustomFlag = false;
    private int logoIndex = -1;
    private ImageView firstLogoHint;
    private boolean isBusy;
    private SharedPreferences preferences;
    private EditDrawView drawView;
    private ImageView logoView;
    private ScaleTextView noseLabel;
    private ImageView adIconBeautyImage;
    private PointF logoOffset;
    private ScaleTextView lipLabel;
    private float logoScale = 1f;
    private float baseScale;
    private ScaleTextView captionLabel;
    private float logoShift = 0f;
    private boolean logoEnabled = true;
    private boolean allowAdClick = false;
    private View rootView;
    private TextView infoText;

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
        void onResult(boolean check);
    }

    public interface PanelListener {
        void onStart2();

        void onCancel();
    }

    public interface ConfirmCancelListener {
        void onShow();

        void onHide();
    }

    public interface FinishListener {
        void onFinish();
    }

    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE,
    }

    private void onCaptureResult(CameraModels.ShareCallback shareCallback) throws Exception {
        engineView.refresh();
    }


    @Override
    public void onPause() {
        Logger.error("");
        // Disposes pending reactive work so its callbacks cannot touch views after the pause.
        this.disposables.c();
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.error("");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.error("");
        if (filterManager != null) {
            filterManager.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.error("");
        stopLandingAnimations();
        // Hides the draw view before the bitmap below is recycled.
        if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
            drawView.setVisibility(View.INVISIBLE);
        }
        // Nulled after recycling, so a second destroy-view pass skips it.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        // Cleared so the delayed showGpuImage post in hideProgressThenFinish is not scheduled
        // after the view is gone.
        messageHandler = null;
        engineView = null;
        BitmapUtil.unbindDrawables(rootView);
        ResourceRecycler.recycleAll();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.error("");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.error("" + hidden + " " + (CameraSettings.lastBitmap != null) + " " + (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()));
        if (!hidden) {
            if (rootView != null) {
                rootView.setVisibility(View.INVISIBLE);
            }
            // Runs the deferred load once. Album edits reload every time the fragment is shown.
            if (isFirstLoad || fromAlbum) {
                applyLogoWhenReady();
                isFirstLoad = false;
            }
            try {
                EventTracker tracker = EventTracker.getInstance(getActivity());
                String eventData = fromAlbum ? "Gallery_detail" : "Unknown";
                // A tracking failure is logged and swallowed so that showing the fragment still
                // goes on.
                tracker.logEvent("AdBox_Imp", "AdBox", "Imp", eventData, new String[]{"Value1", null});
            } catch (Exception e) {
                Logger.error("sendFirebaseAnalytics error");
            }
        } else {
            // Rendering is paused only for camera shots. Album edits keep the view rendering while
            // hidden.
            if (!fromAlbum && engineView != null) {
                engineView.pauseRendering();
            }
            stopLandingAnimations();
        }
    }

    public void setUriListener(UriListener editListener) {
        this.editListener2 = editListener;
    }


    private void stopLandingAnimations() {
        try {
            if (adIconImage != null) {
                // The cast throws if the background is not an AnimationDrawable. The catch below
                // absorbs that failure.
                AnimationDrawable animatedBody = (AnimationDrawable) adIconImage.getBackground();
                if (animatedBody != null && animatedBody.isRunning()) {
                    animatedBody.stop();
                }
            }
            if (adIconBeautyImage != null) {
                AnimationDrawable animatedBody = (AnimationDrawable) adIconBeautyImage.getBackground();
                if (animatedBody != null && animatedBody.isRunning()) {
                    animatedBody.stop();
                }
            }
        } catch (Exception e) {
            try {
                Logger.error("robin landing error : " + e.toString());
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void applyLogoWhenReady() {
        // Deferred until the layout is ready and the fragment is shown
        if (!mIsLayoutComplete) {
            isFirstLoad = true;
            return;
        }
        if (this.isHidden()) {
            isFirstLoad = true;
            return;
        }

        updateZoomControls();
        resetFlags();

        if (fromAlbum && guideName != null) {
            if (!allowAdClick) {
                loadExternalImageAsync();
            } else {
                openSelectedNav();
            }
        }

        showEditPanel();

        if (getContext() != null) {
            logoController = LogoDateManager.getInstance(getContext());
            logoController.refreshAllDates();
            // The saved tag check runs only for album images or when the logo is disabled. These
            // are the same conditions that refreshLogoState acts on.
            if (fromAlbum || !logoEnabled) {
                if (logoController != null) {
                    logoController.checkSaveInfo(new LogoDateManager.OnSaveListener() {
                        @Override
                        public void onSaved() {
                            // Mirrors the saved tag into isCustomFlag before the visibility is
                            // refreshed.
                            if (!logoController.isSaveTagged()) {
                                isCustomFlag = false;
                            } else {
                                isCustomFlag = true;
                            }

                            refreshLogoState();
                        }
                    });
                }
            }
        }
    }

    public void clearLogo() {
        if (logoView != null) {
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.INVISIBLE);
            logoIndex = -1;
        }
        if (logoController != null) {
            logoController.checkSaveInfo(new LogoDateManager.OnSaveListener() {
                @Override
                public void onSaved() {
                    // The listener may run after the controller has been cleared, so it checks
                    // again.
                    if (logoController != null) {
                        isCustomFlag = logoController.isSaveTagged();
                        if (!isCustomFlag) {
                            setLogoVisible(false);
                        }

                        refreshLogoState();
                    }
                }
            });
        }
    }

    public void refreshLogoState() {
        // Does nothing until the screen size is known, or for camera shots while the logo is
        // enabled.
        if (CameraSettings.screenSize != null && (this.fromAlbum || !logoEnabled)) {
            isLogoVisible = false;
            if (logoController != null) {
                if (!this.logoController.isSaveTagged()) {
                    setLogoVisible(false);
                    // The first-use hint shows only while the preference is unset or true.
                    if (this.preferences != null && this.preferences.getBoolean("isFirstLogo", true)) {
                        if (firstLogoHint != null) {
                            firstLogoHint.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    setLogoVisible(true);

                    if (firstLogoHint != null) {
                        firstLogoHint.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void applySelectedLogo() {
        // Returns early after one layout has run, since layoutLogo sets isAdjustActive. A missing
        // context also returns early.
        if (getContext() == null || this.isAdjustActive) {
            return;
        }
        LogoDateManager manager = LogoDateManager.getInstance(this.getContext());
        LogoDateManager.LogoSaveInfo info = manager.getSaveInfo();
        DateDrawable drawable = null;
        // The selected date is applied only when an index is chosen and the flag setting is on.
        // The size check protects the get against a list shorter than the index.
        if (CameraSettings.lastIndex > -1 && CameraSettings.isFlashEnabled) {
            if (manager != null && manager.getDateDrawables() != null
                    && manager.getDateDrawables().size() > CameraSettings.lastIndex) {
                drawable = (DateDrawable) manager.getDateDrawables().get(CameraSettings.lastIndex);
                if (drawable != null) {
                    info.setDate(drawable);
                }
            }
        }

        // The save info is tagged only when a drawable was actually found and set.
        if (drawable != null) {
            info.setTagged(true);
        }

        if (CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
            // Negative share of the image height that does not fit below the center line
            int diff = CameraSettings.screenSize.y - CameraSettings.centerY - CameraSettings.lastBitmap.getHeight();
            if (diff < 0) {
                logoShift = ((float) (diff) / CameraSettings.lastBitmap.getHeight());
            }
            layoutLogo(CameraSettings.lastBitmap.getWidth(),
                    CameraSettings.lastBitmap.getHeight(), true, true);
        }
    }

    public void layoutLogo(int width, int height, Context context, boolean isCustom, boolean isScale) {
        // Widens the width by the overflow share for the scaled fit. For example, logoShift -0.2
        // turns width 1000 into 1200. It has no effect while logoShift is still 0.
        int scaleWidth = isScale ? (int) (width * (Math.abs(logoShift) + 1f)) : width;

        if (context != null) {
            logoController = LogoDateManager.getInstance(context);
        }
        if (logoOffset == null) {
            logoOffset = new PointF();
        }
        // Both fits use the screen height minus the tool strip, so the logo is laid out against
        // the area left above the tools. toolScrollA must already be laid out or its height reads
        // as zero.
        Point scaledPoint = AppUtil.adjustImageScaling(CameraSettings.screenSize.x, CameraSettings.screenSize.y - toolScrollA.getHeight(), scaleWidth, height);
        Point requestedPoint = AppUtil.adjustImageScaling(CameraSettings.screenSize.x, CameraSettings.screenSize.y - toolScrollA.getHeight(), width, height);

        if (scaledPoint != null && requestedPoint != null && logoOffset != null) {
            // Stores the full leftover space on each axis. It is halved below, so the logo is
            // moved by the centered image's margin.
            logoOffset.set((CameraSettings.screenSize.x - requestedPoint.x),
                    (CameraSettings.screenSize.y - toolScrollA.getHeight() - requestedPoint.y));
            // The scale is taken from the shorter side of the fitted image. In both branches it is
            // divided by the screen width.
            if (requestedPoint.x < requestedPoint.y) {
                logoScale = ((float) requestedPoint.x / CameraSettings.screenSize.x);
            } else {
                logoScale = ((float) requestedPoint.y / CameraSettings.screenSize.x);
            }
        }
        // Half the leftover space is the margin on one side of a centered image. For example, a
        // leftover width of 200 gives offsetX 100.
        float offsetX = logoOffset != null ? (logoOffset.x / 2f) : 0;
        float offsetY = logoOffset != null ? (logoOffset.y / 2f) : 0;

        if (isCustom) {
            // A custom layout adopts the globally selected date index. Otherwise the index from
            // the previous layout is kept, and it is -1 after clearLogo.
            logoIndex = CameraSettings.lastIndex;
        }

        if (logoController != null) {
            logoController.checkSaveInfo(new LogoDateManager.OnSaveListener() {
                @Override
                public void onSaved() {
                    refreshLogoState();
                }
            });
            if (context != null) {
                // The padding base scales a 10-unit dimension by the same factor as the logo. It
                // keeps its earlier value when context is null.
                baseScale = ScreenLayoutHelper.getInstance(context).scaledDimension(10) * logoScale;
            }
            if (logoView != null) {
                if (logoIndex > -1) {
                    // The index is bounds-checked against the current drawable list because the
                    // list can be shorter than the saved index.
                    if (logoController.getDateDrawables().size() > logoIndex) {
                        DateDrawable dateDrawable = (DateDrawable) logoController.getDateDrawables().get(logoIndex);
                        if (dateDrawable != null) {
                            // Clears the filter and state before reuse, so a drawable shared
                            // through the manager does not carry tint or state from its last use.
                            dateDrawable.clearColorFilter();
                            dateDrawable.resetState();
                            dateDrawable.setBounds(new Rect(0, 0,
                                    (int) dateDrawable.getDrawWidth(), (int) dateDrawable.getDrawHeight()));
                            ScreenLayoutHelper.fitImageSize((int) dateDrawable.getDrawWidth(), (int) dateDrawable.getDrawHeight(), logoView);
                            logoView.setImageDrawable(dateDrawable);
                            // Pivoting at the bottom-left corner keeps that corner fixed while
                            // scaling, so the translation below stays measured from the image
                            // margin.
                            logoView.setPivotX(0);
                            logoView.setPivotY(dateDrawable.getDrawHeight());
                            logoView.setScaleX(logoScale);
                            logoView.setScaleY(logoScale);
                        }
                    }
                }
                logoView.setTranslationX(offsetX);
                // Negative Y moves the logo up by half the leftover height.
                logoView.setTranslationY(-offsetY);
                ScreenLayoutHelper.placeLogo(
                        (int) baseScale, 0, 0, (int) (baseScale * 2),
                        logoView);
            }
            // Once set, this makes applySelectedLogo return early on later calls.
            isAdjustActive = true;
        }
    }

    public void layoutLogoWithContext(int width, int height, boolean isCustom, boolean isScale) {
        if (getActivity() != null) {
            layoutLogo(width, height, getContext(), isCustom, isScale);
        }
    }

    private void updateZoomControls() {
        try {
            if (startPointSeekBar != null) {
                startPointSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (cropSeekbar != null) {
                cropSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.thumb_zoom));
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        if (chinLabel != null) {
            chinLabel.setVisibility(View.VISIBLE);
        }

        if (lipLabel != null && CameraSettings.lastBitmap != null && !CameraSettings.lastBitmap.isRecycled()) {
            // The lip label is hidden for bitmaps under 50 pixels on either side.
            if (CameraSettings.lastBitmap.getWidth() < 50 || CameraSettings.lastBitmap.getHeight() < 50) {
                lipLabel.setVisibility(View.GONE);
            }
        }
    }

    private void resetFlags() {
        hasChanges2 = false;
        isBusy = false;
        // Resets the per-load state before the ad views are set up again.
        isGpuReady = false;
        setupAdViews();
    }

    private void hideProgressThenFinish() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (messageHandler != null) {
            // The GPU image is shown 100 ms after the progress bar is hidden. The post is skipped
            // when the handler is already cleared.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGpuImage();
                }
            }, 100);
        }
    }

    public void setEditScale(float scale) {
        cropScaleX = scale;
    }

}
