/*
 * Hosts the live camera preview and turns bus events and handler messages into camera work:
 * opening and configuring the device, switching aspect ratio, focusing, and starting, pausing and
 * saving video. newInstance injects the CameraView, the MessageHandler and the listener. init
 * builds the preview view and registers subscriptions that last until onDestroy, while onStart
 * registers per-visibility subscriptions that onStop clears. onResume calls startPreview, which
 * opens or reuses the camera. A CameraOpened event then runs prepareCamera and startPreviewSafely,
 * and handler message 807 runs onCameraReady, which fades the cover overlay and replays any
 * deferred capture. A preview-frame callback feeds detected points to the shared FilterEffect, and
 * many boolean fields (needsCameraOpen, frameAvailable, focusing, saving, startResult, capture)
 * gate which of these steps may run next.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.joeware.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.util.DeviceUtil;
import com.elvaren.android.engine.base.util.FileUtil;
import com.elvaren.android.engine.device.DeviceSpec;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.fps.FpsCounter;
import com.elvaren.android.engine.shader.BlendFilter;
import com.elvaren.android.engine.shader.PointDetector;
import com.elvaren.android.engine.shader.ShaderFilter;
import com.elvaren.android.engine.shader.ShaderGroup;
import com.elvaren.android.engine.video.VideoRatio;
import com.elvaren.android.engine.video.VideoRecorder;
import com.elvaren.android.engine.view.CameraEvents;
import com.elvaren.android.engine.view.CameraPreviewView;
import com.elvaren.android.engine.view.CameraView;
import com.elvaren.android.engine.view.preview.PreviewMode;
import com.elvaren.base.JPApplication;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ResourceRecycler;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.GuideOverlayView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Fragment that owns the preview view for a CameraView it does not create. The PictureCallback
 * side (onImageReady, start, stop, enable, disable, isRunning) drives video recording on the
 * shared VideoRecorder rather than still capture.
 */
public class CameraFragment extends CandyFragment implements PictureCallback {

    public static String TAG = "CameraFragment";
    private MessageHandler handler;
    private OrientationSensor sensorHelper;
    /**
     * pendingRotation, pendingBitmap and pendingCapture hold one onImageReady request that arrived
     * while the camera was not previewing. onCameraReady replays it once and clears
     * pendingCapture, and a newer request overwrites an older one.
     */
    private int pendingRotation;
    private Bitmap pendingBitmap;
    private boolean pendingCapture;
    /**
     * Set true only when prepareCamera reaches its end, and set back to false by onCameraFailed.
     */
    private boolean cameraReady;
    private int orientation = -1;
    /**
     * While true, the next startPreview opens or reuses the camera and then clears it.
     * stopPreview, and a CameraOpened event that arrives while paused, set it again so that the
     * following resume retries.
     */
    private boolean needsCameraOpen = true;
    private CameraPreviewView previewView;
    private CameraView cameraView;
    private CameraCallback listener;
    private boolean surfaceReady;
    /**
     * frameAvailable is set by message 807 or a reused open camera and cleared when the surface is
     * destroyed. capture blocks requestCapture until resetBusy. saving blocks stop until a
     * RecordingFlag event or start clears it. startResult blocks start and new recordings until
     * message 5883 clears it.
     */
    private boolean frameAvailable, capture, saving, startResult, isImageCaptureIntent, isVideoCaptureIntent, hasWideArea, hasWideSize;
    /**
     * Last picture size chosen by selectPictureSize, written both by prepareCamera and by
     * updatePictureSize.
     */
    private Camera.Size pictureSize;
    private ConstraintLayout layoutRoot;
    private View layoutOverlay;
    private GuideOverlayView overlayView;

    // FPS
    private int surfaceWidth, surfaceHeight, tickCount, mFPS0Count;
    /**
     * previewLevel is the last point-detection level requested through setPreviewFps, and
     * startPreview reapplies it. previewThreshold is derived from that level in applyFpsLevel and
     * passed to the native detector.
     */
    private int previewThreshold, previewLevel;
    /**
     * fpsCallback is true while point detection is on. fpsReady ensures PointDetector.maxCount is
     * computed only on the first enable.
     */
    private boolean fpsCallback, fpsReady;
    private String recordingSizeText;
    private String storageSpaceText;
    /**
     * Both arrays go to the native frame routine. pointBuffer is sized to PointDetector.maxCount
     * and read back as x,y pairs, where -1 marks an empty slot.
     */
    private int[] previewBuffer, pointBuffer;
    private TextView tvFps;
    /**
     * Per-camera thresholds passed to the native routine: the back value is used for the back
     * camera and the front value for every other camera.
     */
    private int mBackThreshold = 500;
    private int mFrontThreshold = 600;
    // Focus
    private Camera.CameraInfo cameraInfo;
    private boolean canFocus;
    private View layoutRec;
    /**
     * zoomReset makes prepareCamera force zoom 0 on a zoom-capable front camera.
     * isUpdatingPictureSize stops updatePictureSize from running again while it is already
     * running.
     */
    private boolean zoomReset, isUpdatingPictureSize;

    /**
     * scheduleRatioChange adopts the requested ratio only while this is null.
     */
    private PictureRatio pendingRatio;
    /**
     * Subscriptions made in onStart, cleared in onStop so that they are made again on the next
     * start.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Subscriptions made in init, cleared only in onDestroy so that they survive stop and start
     * cycles.
     */
    private CompositeDisposable lifetimeDisposables = new CompositeDisposable();
    /**
     * Current shot ratio. It decides the preview and picture size ratio, the surface layout, the
     * video ratio and how point coordinates are scaled.
     */
    private PictureRatio aspectRatio = PictureRatio.PIC_4X3;
    /**
     * Current mode. Its isVideo flag selects the continuous focus mode, and together with
     * recording it decides isRunning.
     */
    private CaptureMode cameraMode = CaptureMode.PICTURE;

    private boolean videoReady = false;

    //List of detected focus point
    ArrayList<PointF> finalPoints = new ArrayList<>();

    /**
     * Callback for each rendered preview frame.
     * Real-time "Focus Points" capability.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A null frame buffer is ignored before any state changes.
            if (data == null)
                return;

            if (fpsCallback) {

                // A device detection level of zero or less turns the work off even while the
                // callback stays attached.
                if (DeviceSpec.pointDetectionLevel <= 0)
                    return;

                if (cameraView == null)
                    return;

                if (cameraView.getCameraHelper() == null)
                    return;

                // Only every second frame is processed: the counter is incremented first, so calls
                // 1 and 3 return and calls 2 and 4 proceed. This halves the native work.
                callbackCount++;
                if (callbackCount % 2 != 0) {
                    return;
                }

                Camera.Size size = cameraView.getCameraHelper().getPreviewSize();
                if (size == null) return;

                try {
                    int size1 = PointDetector.maxCount;
                    // The buffer is reallocated when maxCount changes. It is then refilled with -1
                    // so that slots the native call leaves alone read as empty in the loop below.
                    if (pointBuffer == null || pointBuffer.length != size1) {
                        pointBuffer = new int[size1];
                    }
                    for (int i = 0; i < pointBuffer.length; i++) {
                        pointBuffer[i] = -1;
                    }

                    // 1 for the back camera and 0 otherwise. It chooses the threshold and whether
                    // x is un-mirrored.
                    int isCameraBack = cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isBackCamera() ? 1 : 0;

                    // On a device model matched by these model-string tests, the back threshold
                    // drops to 400. The field keeps that value for every later frame.
                    if (!Build.MODEL.contains("NXT-DL00") && !Build.MODEL.contains("J111F") && Build.MODEL.contains("TG-L800S")) {
                        mBackThreshold = 400;
                    }

                    // Hands the frame, its size, both buffers and the two thresholds to the native
                    // routine. Afterwards pointBuffer is read as x,y pairs.
                    ImageNativeLibrary.nv21ToRgbaNeon(data, size.width, size.height, previewBuffer, pointBuffer, previewThreshold, isCameraBack != 0 ? mBackThreshold : mFrontThreshold);
                    finalPoints.clear();
                    // Steps over pairs, and keeps a pair only when both of its values are
                    // non-negative.
                    for (int m = 0; m < pointBuffer.length; m += 2) {
                        if (pointBuffer[m] > -1 && pointBuffer[m + 1] > -1) {
                            // Normalizes to 0..1 and mirrors x. For example, with a width of 1280
                            // a value of 320 becomes x = 1 - 0.25 = 0.75.
                            float x = 1.0f - (float) pointBuffer[m] / size.width;
                            float y = (float) pointBuffer[m + 1] / size.height;

                            //Scale points within screen coordinates.
                            float scaleX = previewView.getScaleX();
                            // In 1:1 mode x is spread away from the centre by width/viewHeight
                            // when that exceeds 1. For example, 1440/1080 = 1.333 turns x = 0.75
                            // into 0.25*1.333+0.5 = 0.833.
                            if (aspectRatio == PictureRatio.PIC_1X1) {
                                float ratio = (float) size.width / previewView.getHeight();
                                if (ratio > 1.0f) {
                                    if (x > 0.5f) {
                                        x = (x - 0.5f) * ratio + 0.5f;
                                    } else {
                                        x = 0.5f - (0.5f - x) * ratio;
                                    }
                                }
                            } else if (scaleX > 1.0f) {
                                if (x > 0.5f) {
                                    x = (x - 0.5f) / scaleX + 0.5f;
                                } else {
                                    x = 0.5f - (0.5f - x) / scaleX;
                                }
                            }

                            // The mirroring done at normalization is reversed for the back camera.
                            if (isCameraBack != 0) {
                                x = 1.0f - x;
                            }

                            // The axes are swapped: screen x comes from 1 - y and screen y from
                            // the adjusted x.
                            finalPoints.add(new PointF(1.0f - y, x));
                        }
                    }

                    if (filter != null) {
                        // The filter receives the view's width/height aspect together with the
                        // point list.
                        filter.updatePoints((float) previewView.getWidth() / previewView.getHeight(), finalPoints);
                    }
                } catch (Exception exception) {
                    // Any failure in conversion or scaling is only printed, so that frame simply
                    // yields no point update.
                    exception.printStackTrace();
                }
            }
        }
    };

    /**
     * The shared FilterEffect instance taken in init. It receives beauty levels, points and the
     * enable flag.
     */
    private FilterEffect filter;
    /**
     * Counts every non-null frame while detection is on, for the every-second-frame skip.
     */
    private int callbackCount;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_camera;
    }

    /**
     * init dereferences cameraView and passes handler on, so instances must be built here or have
     * these setters called before init runs.
     */
    public static CameraFragment newInstance(CameraView cameraView, MessageHandler handler, CameraCallback listener) {
        CameraFragment fragment = new CameraFragment();
        fragment.setListener(listener);
        fragment.setCameraView(cameraView);
        fragment.setHandler(handler);
        return fragment;
    }

    @Override
    protected void enterAnim() {

    }

    @Override
    protected void init() {
        // Launch flags taken from the activity intent. isVideoCaptureIntent makes a saved video
        // return its Uri as the activity result and finish the activity.
        isImageCaptureIntent = getActivity().getIntent().getBooleanExtra("isImageCaptureIntent", false);
        isVideoCaptureIntent = getActivity().getIntent().getBooleanExtra("isVideoCaptureIntent", false);

        // The guide overlay's 16:9 mode follows the starting ratio, and changeRatio updates it
        // later.
        overlayView.setIs16x9(aspectRatio == PictureRatio.PIC_FULL);
        setGuideline(CameraSettings.gridType);

        cameraInfo = new Camera.CameraInfo();

        // A new preview view is installed, then read back through getPreview so that the id and
        // layout below apply to the instance cameraView uses.
        cameraView.setPreview(new CameraPreviewView(getContext()));
        cameraView.setHandler(handler);
        previewView = cameraView.getPreview();
        previewView.setId(R.id.surfaceView);
        cameraView.setDisablePreview(false);
        cameraView.setCheckCameraOpenOverlap(true);

        filter = FilterEffect.FilterEffectHolder.getInstance();

        // A width of 0 with left and right constraints lets the preview fill the parent width,
        // while its height wraps its content.
        ConstraintLayout.LayoutParams layoutParams0 = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams0.leftToLeft = 0;
        layoutParams0.topToTop = 0;
        layoutParams0.rightToRight = 0;
        previewView.setLayoutParams(layoutParams0);
        // Index 0 puts the preview under every child inflated from the layout, such as the overlay
        // and the guide.
        layoutRoot.addView(previewView, 0);

        // Runs on each FPS report. In video mode it counts zero-FPS reports and checks storage on
        // every fifth report.
        previewView.setFps(new FpsCounter((fps) -> {

            // FPS update callback: watches storage while recording
            tvFps.setVisibility(View.GONE);

            if (cameraMode.isVideo()) {

                if (fps == 0) {
                    mFPS0Count++;
                }

                Logger.debug("mLeftMBStr:" + storageSpaceText + ":mFPS0Count:" + mFPS0Count);

                // Post-increment makes reports 0, 5, 10 and so on do the check, so the first
                // report already checks.
                if (tickCount++ % 5 == 0) {
                    // Free space on the recorder's output volume, in whole MB.
                    int leftMb = (int) DeviceUtil.getAvailableSpaceMb(new File(VideoRecorder.getOutputDir()));
                    storageSpaceText = "" + leftMb;
                    if (VideoRecorder.isRecording() && previewView.isRecording()) {
                        // Current file size in MB. For example, 52,428,800 bytes divided by 1024
                        // and by 1024 gives 50.
                        int remainedMb = (int) (FileUtil.getFolderSize(VideoRecorder.getCurrentFilePath()) / 1024L / 1024L);
                        recordingSizeText = "" + remainedMb;
                        // Low free space is tested first and posts 6051. Only when space is
                        // sufficient is the size cap tested, which posts 6052. Both messages end
                        // in stopping the recording in onHandlerMessage.
                        if (leftMb < VideoRecorder.getMinFreeSpaceMb()) {
                            Logger.warn("ERROR_STORAGE_INSUFFICIENT");

                            handler.sendEmptyMessage(6051);
                        } else if (remainedMb >= VideoRecorder.getInstance().getMaxFileSizeMb()) {
                            Logger.warn("ERROR_STORAGE_MAXSIZE_EXCEED");

                            handler.sendEmptyMessage(6052);
                        }
                    }

                    // When storage alerts are enabled, every checked report also asks for message
                    // 6030, which runs VideoRecorder.checkStorage.
                    if (CameraSettings.storageAlertEnabled && handler != null) {
                        handler.sendEmptyMessage(6030);
                    }
                }
            }
        }));

        // Pins the recording layout to all four edges of the preview so that it covers the same
        // area.
        ConstraintSet set = new ConstraintSet();
        set.clone(layoutRoot);
        set.connect(layoutRec.getId(), ConstraintSet.LEFT, previewView.getId(), ConstraintSet.LEFT);
        set.connect(layoutRec.getId(), ConstraintSet.TOP, previewView.getId(), ConstraintSet.TOP);
        set.connect(layoutRec.getId(), ConstraintSet.RIGHT, previewView.getId(), ConstraintSet.RIGHT);
        set.connect(layoutRec.getId(), ConstraintSet.BOTTOM, previewView.getId(), ConstraintSet.BOTTOM);
        set.applyTo(layoutRoot);

        lifetimeDisposables.add(
                EventBus.getInstance().subscribe(CameraModels.ModeChangeCallback.class, (changeCallback) -> adjustSurfaceLayout()));
        lifetimeDisposables.add(
                EventBus.getInstance().subscribe(CameraEvents.CameraOpened.class, (b) -> {
                    // The camera is configured only if the helper reports it open and the fragment
                    // is resumed. Otherwise the camera is stopped and needsCameraOpen is set so
                    // that the next startPreview reopens it.
                    if (!cameraView.getCameraHelper().isCameraOpened() || paused) {
                        needsCameraOpen = true;
                        cameraView.onStop();
                    } else {
                        prepareCamera();
                        startPreviewSafely();
                    }
                }));
        lifetimeDisposables.add(
                EventBus.getInstance().subscribe(CameraModels.MessageHolder.class, (mainCallback) -> onHandlerMessage(mainCallback.getMessage())));
        // A raw Consumer that casts the event. Any RecordingFlag clears saving so that a later
        // stop can save again.
        lifetimeDisposables.add(
                EventBus.getInstance().subscribe(CameraModels.RecordingFlag.class, new Consumer() {
                    @Override
                    public void accept(Object recordingFlag) throws Exception {
                        onRecordingEvent((CameraModels.RecordingFlag) recordingFlag);
                    }

                    public void onRecordingEvent(CameraModels.RecordingFlag recordingFlag) throws Exception {
                        saving = false;
                    }
                }));

        // The sensor starts here and on every resume, and stops on every pause. Its callback
        // schedules a return to continuous focus.
        sensorHelper = new OrientationSensor((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE));
        sensorHelper.start();
        sensorHelper.setCallback(sensorCallback);
    }

    public void setCameraView(CameraView view) {
        cameraView = view;
    }

    private void setListener(CameraCallback listener) {
        this.listener = listener;
    }

    private void setHandler(MessageHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void findViews(View v) {
        overlayView = (GuideOverlayView) v.findViewById(R.id.layout_guide);
        overlayView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        layoutRoot = (ConstraintLayout) v.findViewById(R.id.layout_root);
        layoutOverlay = v.findViewById(R.id.view_overlay);

        tvFps = (TextView) v.findViewById(R.id.tv_fps);

        layoutRec = v.findViewById(R.id.view_rec);
    }

    /**
     * Both this method and setFpsAlert write the same background, so the most recent call decides
     * the colour.
     */
    private void setFpsHighlight(boolean on) {
        if (on) {
            tvFps.setBackgroundColor(Color.MAGENTA);
        } else {
            tvFps.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void setFpsAlert(boolean on) {
        if (on) {
            tvFps.setBackgroundColor(Color.RED);
        } else {
            tvFps.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Only stores the ratio. The layout and camera sizes follow it the next time
     * adjustSurfaceLayout or prepareCamera runs.
     */
    public CameraFragment setPictureRatio(PictureRatio ratio) {
        this.aspectRatio = ratio;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each subscription below routes one bus event type to one action. All of them are
        // disposed in onStop.
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.ProcessingFlag.class, (variable) -> requestCapture()));
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.ShotRatioInfo.class, (pictureRatio) -> changeRatio(pictureRatio.getRatio())));
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.ModeEntry.class, (value1) -> setCameraMode(value1.getMode())));
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.FilterState.class, (filterState) -> setFilterShader(filterState.getRenderer())));
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.RendererHolder.class, (shaderState) -> setFilterShader(shaderState.getRenderer())));
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.ShareCallback.class, (c) -> previewView.refresh()));
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.RatioHolder.class, (ratioState) -> setPreviewFps(ratioState.getRatio())));
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.ResultCallback.class, (c) -> updatePictureSize()));
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.CounterHolder.class, (counterState) -> setFpsAlert(counterState.getCounter() > 0)));
        // A PreviewSize event carries touch coordinates and starts a focus at that point.
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.PreviewSize.class, (value) -> focusAt(value.getWidth(), value.getHeight())));
        // An OrientationCallback event marks the end of a capture: the sensor resumes, the screen
        // stays on and focusing is cleared.
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.OrientationCallback.class, (value) -> onCaptureFinished()));
        // The ZoomLevel value is passed on as the grid type, where -1, 0 and 1 are the values
        // setGuideline handles.
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.ZoomLevel.class, (value) -> setGuideline(value.getZoom())));
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.CaptureSettings.class, (value) -> {
                    try {
                        scheduleRatioChange(value.getPictureRatio(), value.getMode());
                    } catch (Exception e) {
                        onCameraFailed(e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }));
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.CountHolder.class, (v) -> {
                    adjustSurfaceLayout();
                    previewView.refreshSurface();
                }));
        compositeDisposable.add(
                EventBus.getInstance().subscribe(CameraModels.FlagHolder.class, (flag) -> {
                    // Lets other components start or stop the preview without a lifecycle change.
                    if (flag.isFlag()) {
                        startPreview();
                    } else {
                        stopPreview();
                    }
                }));
        // The listener is told only after all subscriptions are in place.
        if (listener != null) {
            listener.onFragmentStarted();
        }
    }

    public void setFilterShader(ImageFilter shader) {
        previewView.setShader(shader);
    }

    /**
     * Starts as true, is cleared at the top of onResume and is set again in onPause after
     * stopPreview. The CameraOpened handler reads it to decide whether to configure the camera.
     */
    private boolean paused = true;

    @Override
    public void onResume() {
        // Cleared before the camera is opened below, so a CameraOpened event handled during this
        // resume sees the fragment as active.
        paused = false;
        super.onResume();
        startPreview();
        resumeSensor();
    }

    /**
     * Works only once per needsCameraOpen cycle. An already open camera is treated as having
     * frames, and a closed one is opened by id. The flag is cleared even after an exception, so no
     * retry happens until stopPreview sets it again.
     */
    private void startPreview() {
        if (needsCameraOpen) {
            try {
                if (cameraView.getCameraHelper().isCameraOpened()) {
                    frameAvailable = true;
                    onCameraReady();
                } else {
                    cameraView.openCamera(cameraView.getCameraHelper().getCameraId());
                }
                previewView.refreshSurface();
            } catch (Exception e) {
                e.printStackTrace();
            }
            needsCameraOpen = false;
        }

        // Reapplies the stored detection level, which reattaches the frame callback if the camera
        // is already previewing.
        setPreviewFps((double) previewLevel);
    }

    /**
     * Marks the camera for reopening, stops a running recording, stops the camera and covers the
     * preview. Detection is turned off with modify set to false, so previewLevel survives for the
     * next startPreview.
     */
    private void stopPreview() {
        needsCameraOpen = true;
        if (isRunning())
            stop();

        if (cameraView != null) {
            cameraView.onStop();
            cameraView.setStopFlag(true);
        }

        fadeOverlay(true);

        applyFpsLevel(0.0, false);
    }

    @Override
    public void onPause() {
        // Runs before paused is set, so the stop sequence happens while the fragment still counts
        // as resumed.
        stopPreview();
        paused = true;
        pauseSensor();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // This clears every subscription from onStart. The subscriptions in lifetimeDisposables,
        // including the mode-change one from init, remain until onDestroy.
        compositeDisposable.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Detaches the FPS counter and releases the preview before the long-lived subscriptions and
     * the listener are dropped.
     */
    @Override
    public void onDestroy() {
        if (previewView != null) {
            previewView.setFps(null);
            previewView.release();
        }

        if (lifetimeDisposables != null) {
            lifetimeDisposables.clear();
        }

        listener = null;
        super.onDestroy();
    }

    /**
     * True from the start of a focus request until the autofocus callback, a 5862 cancel or
     * onCaptureFinished clears it. While true, focusAt and the focus key do nothing.
     */
    private boolean focusing;

    /**
     * Handles messages posted by the camera engine and the recorder.
     */
    public void onHandlerMessage(Message message) {

        switch (message.what) {

            // Message 807 marks frames as flowing and runs the readiness steps in onCameraReady.
            case 807:
                // frame available
                Logger.error("FRAME_AVAILABLE");
                frameAvailable = true;
                onCameraReady();
                break;
            // Message 5858 clears surfaceReady and message 5859 sets it.
            case 5858:
                surfaceReady = false;
                Logger.error("SURFACE_CREATED");
                break;
            case 5859:
                surfaceReady = true;
                break;
            // Message 5860 clears both the frame and surface flags. It logs the app status only
            // when the application is a JPApplication.
            case 5860:
                {
                    if (getActivity() != null && getActivity().getApplication() != null && getActivity().getApplication() instanceof JPApplication) {
                        final JPApplication app = (JPApplication) getActivity().getApplication();
                        Logger.error("SURFACE_DESTROYED - app status : " + app.getAppStatus() + " from " + getActivity().getLocalClassName());
                    }
                    frameAvailable = false;
                    surfaceReady = false;
                    break;
                }
            // Message 5861 returns the camera to continuous focus. It is skipped without a camera,
            // while not previewing or while the preview is busy. Focus and metering areas are
            // cleared only where the camera supports them.
            case 5861:
                {
                    // back to continuous focus
                    if (cameraView == null || cameraView.getCameraHelper() == null) {
                        break;
                    }

                    Camera camera = cameraView.getCameraHelper().getCamera();
                    if (camera == null) {
                        break;
                    }

                    if (cameraView != null && !cameraView.isPreviewing()) {
                        break;
                    }

                    if (previewView != null && previewView.isBusy()) {
                        break;
                    }

                    try {
                        List<String> list = camera.getParameters().getSupportedFocusModes();
                        if (list != null) {
                            Camera.Parameters parameters = camera.getParameters();
                            if (parameters != null) {

                                if (parameters.getMaxNumFocusAreas() > 0) {
                                    parameters.setFocusAreas(null);
                                    parameters.setFocusAreas(null);
                                }

                                if (parameters.getMaxNumMeteringAreas() > 0) {
                                    parameters.setMeteringAreas(null);
                                }
                            }

                            // Continuous mode is applied only if supported. It is continuous-video
                            // while recording and continuous-picture otherwise, and any running
                            // autofocus is cancelled before the new parameters are set.
                            if (list.contains(getContinuousFocusMode())) {
                                parameters.setFocusMode(getContinuousFocusMode());
                                Logger.errorWithArgs("Robin", "setFocusMode : Continuous-picture");
                                Logger.error("initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
                                camera.cancelAutoFocus();
                                camera.setParameters(parameters);
                            }
                        }
                    } catch (RuntimeException error) {
                        Logger.error("initializeFocusMode : " + error.toString());
                    }

                    break;
                }
            // Message 5862 cancels a focus still in progress. It is posted 2 s after a focus
            // starts, and autoFocusCallback removes it when focus completes first.
            case 5862:
                {
                    // cancel focusing
                    if (cameraView == null || cameraView.getCameraHelper() == null || cameraView.getCameraHelper().getCamera() == null) {
                        break;
                    }

                    if (cameraView != null && !cameraView.isPreviewing()) {
                        break;
                    }

                    if (previewView != null && previewView.isBusy()) {
                        break;
                    }

                    // When nothing is focusing the message is ignored. Otherwise any pending 5861
                    // is dropped before the cancel.
                    if (focusing) {
                        if (handler != null) {
                            handler.removeMessages(5861);
                        }
                    } else {
                        break;
                    }
                    try {
                        focusing = false;
                        cameraView.getCameraHelper().getCamera().cancelAutoFocus();
                    } catch (RuntimeException error) {
                        Logger.error("CANCEL_FOCUSING fail e : " + error.toString());
                    }
                    break;
                }
            case 5863:
                // Message 5863 recycles every resource held by ResourceRecycler.
                ResourceRecycler.recycleAll();
                break;
            // Messages 5880 and 5881 switch the red FPS alert on and off. Messages 5890 and 5891
            // do the same for the magenta highlight.
            case 5880:
                setFpsAlert(true);
                break;
            case 5881:
                setFpsAlert(false);
                break;
            // Message 5883 clears startResult so that start or onImageReady may begin a new
            // recording. A set canFocus is cleared 200 ms later.
            case 5883:
                startResult = false;
                if (canFocus) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canFocus = false;
                        }
                    }, 200L);
                }
                break;
            // Message 5885 saves the finished video through VideoRecorder. It passes the screen
            // width and, only when geotagging is enabled, the last location.
            case 5885:
                // save the recorded video
                VideoRecorder.getInstance().save(previewView, handler, getContext().getContentResolver(),
                        new Observer() {
                            @Override
                            public void onNext(@io.reactivex.annotations.NonNull Object o) {
                                // Each emitted item is treated as the saved video's Uri.
                                handleUri((Uri) o);
                            }

                            public void handleUri(Uri data) {
                                try {
                                    // For a video capture intent, a non-null Uri becomes the
                                    // RESULT_OK data, and the activity finishes in either case.
                                    if (isVideoCaptureIntent) {
                                        if (data != null && getActivity() != null) {
                                            Intent intent = new Intent();
                                            intent.setData(data);
                                            getActivity().setResult(Activity.RESULT_OK, intent);
                                        }
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }

                                    }
                                    // Success is reported by calling onComplete directly. An
                                    // exception in this path goes to onError instead.
                                    onComplete();
                                } catch (Exception e) {
                                    onError(e);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // VIDEO SAVE FAILED
                                if (listener != null) {
                                    // On error the listener receives onSavingChanged(true). On
                                    // completion it receives onSavingChanged(false).
                                    listener.onSavingChanged(true);
                                }

                            }

                            @Override
                            public void onComplete() {
                                // VIDEO SAVE COMPLETED
                                if (listener != null) {
                                    listener.onSavingChanged(false);
                                }
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                            }
                        },
                        CameraSettings.screenSize.x,
                        CameraSettings.isGeoTag ? CameraSettings.lastLocation : null);
                break;
            case 5890:
                setFpsHighlight(true);
                break;
            case 5891:
                setFpsHighlight(false);
                break;
            // Message 6030 asks the recorder to check storage.
            case 6030:
                VideoRecorder.getInstance().checkStorage();
                break;
            // Messages 6040 and 6041 colour the FPS label yellow and red.
            case 6040:
                if (tvFps != null) {
                    tvFps.setBackgroundColor(Color.YELLOW);
                }
                break;
            case 6041:
                if (tvFps != null) {
                    tvFps.setBackgroundColor(Color.RED);
                }
                break;
            // Message 6050 posts the text carried in message.obj. It starts recording only if the
            // preview is in recording state and the camera is previewing.
            case 6050:
                EventBus.getInstance().post(new CameraModels.NamedFlag((String) message.obj, true));
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing()) {
                    startVideoRecording();
                }
                break;
            // Messages 6051, 6052 and 6053 each post their string and then stop an active
            // recording under the same recording-and-previewing test.
            case 6051:
                EventBus.getInstance().post(new CameraModels.NamedFlag(getString(R.string.video_error_storage_insufficient), true));
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing()) {
                    stopVideoRecording();
                }
                break;
            case 6052:
                EventBus.getInstance().post(new CameraModels.NamedFlag(getString(R.string.video_error_storage_maxsize_alert), true));
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing()) {
                    stopVideoRecording();
                }
                break;
            case 6053:
                EventBus.getInstance().post(new CameraModels.NamedFlag(getString(R.string.video_pref_stop_recording), true));
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing()) {
                    stopVideoRecording();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fades the cover overlay over 500 ms. After 1 s it clears the capture guard, reattaches point
     * detection when that is on, and replays a deferred onImageReady request once.
     */
    private void onCameraReady() {
        fadeOverlay(false);

        handler.postDelayed(() -> resetBusy(), 1000L);

        if (fpsCallback) {
            if (cameraView != null && cameraView.isPreviewing()) {
                previewView.setPreviewCallback(previewCallback);
            }
        }

        if (pendingCapture) {
            pendingCapture = false;
            onImageReady(pendingBitmap, pendingRotation);
        }
    }

    private void resetBusy() {
        capture = false;
    }

    /**
     * Does nothing while the preview is busy or recording, or without a CameraView.
     * onPreviewStarted runs after a successful start or when the camera is already previewing, and
     * failures are only logged.
     */
    private void startPreviewSafely() {
        if (previewView == null || previewView.isBusy()) {
            return;
        }

        if (previewView.isRecording()) {
            return;
        }

        if (cameraView == null) {
            return;
        }

        if (!cameraView.isPreviewing()) {
            try {
                if (cameraView.startPreview()) {
                    onPreviewStarted();
                }
            } catch (Exception e) {
                Logger.error(e.getLocalizedMessage());
            }
        } else {
            try {
                onPreviewStarted();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(e.getLocalizedMessage());
            }
        }
    }

    private void resumeSensor() {
        if (sensorHelper != null) {
            sensorHelper.start();
        }
    }

    private void pauseSensor() {
        if (sensorHelper != null) {
            sensorHelper.stop();
        }
    }

    /**
     * Ignored while a capture is in progress. With a listener, the overlay covers the preview.
     * Only when a handler exists is capture set, which resetBusy clears 1 s after onCameraReady,
     * and the listener asked to capture.
     */
    public void requestCapture() {
        if (capture) {
            return;
        }

        if (listener != null) {
            fadeOverlay(true);
            if (handler != null) {
                capture = true;
                if (listener != null) {
                    listener.onCaptureRequested();
                }
            }
        }
    }

    private void onPreviewStarted() {
    }

    /**
     * Back camera: the level comes from newBeautyLevelBack, which defaults to 0 when
     * onlyFrontBeauty is set (its default) and to beauty_level otherwise. Front camera: it comes
     * from newBeautyLevel, which defaults to beauty_level. The level is mapped through
     * CameraUtils.interpolate into 0..1 for the filter, and the raw level is posted.
     */
    private void applyBeautyLevel() {
        int savedPref = getPref().getInt("beauty_level", 0);
        boolean isDefault = getPref().getBoolean("onlyFrontBeauty", true);
        int level;
        if (cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isBackCamera()) {
            level = getPref().getInt("newBeautyLevelBack", isDefault ? 0 : savedPref);
            filter.setBeauty(CameraUtils.interpolate(level, 0.0f, 1.0f));
        } else {
            level = getPref().getInt("newBeautyLevel", savedPref);
            filter.setBeauty(CameraUtils.interpolate(level, 0.0f, 1.0f));
        }
        EventBus.getInstance().post(new CameraModels.LevelHolder(level));
    }

    /**
     * Configures focus, preview size and picture size of the opened camera.
     */
    @SuppressLint("NewApi")
    private void prepareCamera() {
        // Without a helper or an open camera it returns silently, and cameraReady stays unchanged.
        if (cameraView == null) {
            return;
        }

        if (cameraView.getCameraHelper() == null) {
            return;
        }

        if (cameraView.getCameraHelper().getCamera() == null) {
            return;
        }

        // The listener hears about preparation before any parameter is read or changed.
        if (listener != null) {
            listener.onPrepareCamera();
        }

        Logger.error("avery ready camera start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));

        List<Camera.Size> previewSizes = cameraView.getCameraHelper().getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = cameraView.getCameraHelper().getSupportedPictureSizes();
        int cameraId = cameraView.getCameraHelper().getCameraId();
        boolean isZoom = cameraView.getCameraHelper().isZoomSupported();
        List<String> focusModes = cameraView.getCameraHelper().getSupportedFocusModes();
        cameraView.getCameraHelper().getSupportedColorEffects();
        // Only a zoom-capable front camera gets its zoom reset to 0 further below.
        if (isZoom && !cameraView.getCameraHelper().isBackCamera()) {
            zoomReset = true;
        } else {
            zoomReset = false;
        }
        // Focus is chosen only for camera id 0. The order is continuous (picture or video per
        // getContinuousFocusMode), then auto, then infinity, each applied immediately. Any failure
        // is logged.
        if (focusModes != null && cameraId == 0) {
            try {
                Camera camera = cameraView.getCameraHelper().getCamera();
                if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters != null) {
                        if (focusModes.contains(getContinuousFocusMode())) {
                            parameters.setFocusMode(getContinuousFocusMode());
                            camera.setParameters(parameters);
                            Logger.errorWithArgs("Robin", "Set Camera Mode : Continuous-picture");
                        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            camera.setParameters(parameters);
                            Logger.errorWithArgs("Robin", "Set Camera Mode : Auto");
                        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                            camera.setParameters(parameters);
                            Logger.errorWithArgs("Robin", "set camera param : infinity");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.errorWithArgs("Robin", "Can't init focus Mode");
                e.printStackTrace();
            }
        }

        Camera camera = cameraView.getCameraHelper().getCamera();
        // Shutter sound is turned off on API 17 and above, and a refusal is only logged.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                camera.enableShutterSound(false);
            } catch (Exception e) {
                Logger.error("morgan");
            }
        }

        int screenWidth = CameraSettings.screenSize.x;
        int screenHeight = CameraSettings.screenSize.y;

        // In portrait the two screen values are swapped. For example, 1080x1920 becomes
        // screenWidth 1920 and screenHeight 1080.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenHeight = screenWidth;
            screenWidth = CameraSettings.screenSize.y;
        }

        Camera.Parameters parameters;
        try {
            // Failing to read parameters reports a restart error to the listener and stops
            // preparation.
            parameters = camera.getParameters();
        } catch (Exception e) {
            if (listener != null && getContext() != null) {
                listener.onCameraFailed(getContext().getString(R.string.error_camera_restart));
            }
            return;
        }

        if (parameters == null || previewSizes == null || pictureSizes == null) {
            if (listener != null && getContext() != null) {
                listener.onCameraFailed(getContext().getString(R.string.error_camera_restart));
            }
            return;
        }

        // Full ratio needs a 16:9-or-wider size in both the preview and the picture lists.
        // Otherwise the listener is told the ratio is unsupported and nothing is changed.
        boolean hasWidePreview = hasWideSize(previewSizes);
        if ((!hasWidePreview || !hasWideSize(pictureSizes)) && aspectRatio == PictureRatio.PIC_FULL) {
            listener.onUnsupportedRatio();
            return;
        }

        // The result is null when no supported size has the exact ratio, which fails preparation
        // below.
        Camera.Size optimalPreviewSize = selectPreviewSize(previewSizes, screenWidth, screenHeight, aspectRatio);

        if (optimalPreviewSize == null) {
            String strExceptionMessage = "optimalPreviewSize is null. Back to home";
            Crashlytics.logException(new CameraPreviewSizeNullException(strExceptionMessage));
            if (listener != null) {
                listener.onCameraFailed(getString(R.string.error_camera_restart));
            }
            return;
        }

        Logger.error("!!! 프리" + optimalPreviewSize.width + " - " + optimalPreviewSize.height);

        parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);

        // The preview size is read back after it is set, and a null read fails preparation in the
        // same way.
        if (parameters.getPreviewSize() == null) {
            String strExceptionMessage = "parameters.previewSize is null. Back to home";
            Crashlytics.logException(new CameraPreviewSizeNullException(strExceptionMessage));

            if (listener != null) {
                listener.onCameraFailed(getString(R.string.error_camera_restart));
            }
            return;
        } else {
            Logger.error("PreviewSize get check : " + parameters.getPreviewSize().width + " x " + parameters.getPreviewSize().height);
        }

        try {
            // The width cap is the smaller of the two engine limits. The target ratio is 4:3 for
            // both 4:3 and 1:1, and 16:9 only for full.
            int picSizeByMemory = Math.min(EngineConfig.MAX_PIC_SIZE, EngineConfig.MEMORY_PIC_SIZE);

            double ratio = 1.33333333333333;
            if (aspectRatio == PictureRatio.PIC_FULL) {
                ratio = 1.77777777777778;
            }

            pictureSize = selectPictureSize(pictureSizes, ratio, picSizeByMemory);
            if (pictureSize == null) {
                String strExceptionMessage = "optimalPicSize is null. Back to home";
                Crashlytics.logException(new CameraPicSizeNullException(strExceptionMessage));
                if (listener != null) {
                    listener.onCameraFailed(getString(R.string.error_camera_restart));
                }
                return;
            }

            Logger.error("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + picSizeByMemory + " RESIZE_SIZE : " + EngineConfig.RESIZE_SIZE + " !!!! 사진 " + pictureSize.width + " - " + pictureSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            Logger.error("check memory : " + AppUtil.checkBitmapFitsInMemory(pictureSize.width, pictureSize.height, 4));
        } catch (Exception e) {
            Logger.error("set picture param error : " + e.getLocalizedMessage());
        }

        try {
            if (zoomReset) {
                parameters.setZoom(0);
            }
        } catch (Exception e) {
        }


        // The collected parameters are written only when the camera is not previewing. If the
        // write fails, the preview size is retried with width and height swapped, and a second
        // failure is only logged.
        if (!cameraView.isPreviewing()) {
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                try {
                    parameters.setPreviewSize(optimalPreviewSize.height, optimalPreviewSize.width);
                    camera.setParameters(parameters);
                } catch (Exception e2) {
                    String strExceptionMessage = "setParam Failed : " + e2.getLocalizedMessage();
                    Crashlytics.logException(new Throwable(strExceptionMessage));
                    e2.printStackTrace();
                }
            }
        }

        try {
            // The focal length is stored in CameraSettings.zoomLevel, and the other values are
            // only logged.
            CameraSettings.zoomLevel = parameters.getFocalLength();
            String whiteBalance = parameters.getWhiteBalance();
            String iso = parameters.get("iso");
            String aperture = parameters.get("aperture");
            Logger.error("camera para info " + CameraSettings.zoomLevel + " " + whiteBalance + " " + iso + " " + aperture);
        } catch (Exception e) {
        }

        try {
            if (getActivity() != null) {
                // Display rotation sets the preview orientation: 0 gives 180, 90 gives 0, 180
                // gives 270 and 270 gives 180.
                int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                switch (displayRotation) {
                    case Surface.ROTATION_0: {
                        camera.setDisplayOrientation(180);
                        break;
                    }
                    case Surface.ROTATION_90: {
                        camera.setDisplayOrientation(0);
                        break;
                    }
                    case Surface.ROTATION_180: {
                        camera.setDisplayOrientation(270);
                        break;
                    }
                    case Surface.ROTATION_270: {
                        camera.setDisplayOrientation(180);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        // Reached only when none of the failure returns above were taken.
        cameraReady = true;
        Logger.error("avery ready camera end ");
    }

    /**
     * Recomputes and applies only the picture size for the current ratio, even while previewing.
     * If the camera or parameters cannot be read, it returns and clears the guard.
     */
    private void updatePictureSize() {
        if (isUpdatingPictureSize) {
            return;
        }

        isUpdatingPictureSize = true;
        final Camera camera;
        final Camera.Parameters parameters;
        List<Camera.Size> pictureSizes;

        try {
            camera = cameraView.getCameraHelper().getCamera();
            pictureSizes = cameraView.getCameraHelper().getSupportedPictureSizes();
            parameters = camera.getParameters();

        } catch (Exception e) {
            isUpdatingPictureSize = false;
            return;
        }

        int picSizeByMemory = 0;
        double ratio = 1.33333333333333;
        if (aspectRatio == PictureRatio.PIC_FULL) {
            ratio = 1.77777777777778;
        }

        try {
            picSizeByMemory = Math.min(EngineConfig.MAX_PIC_SIZE, EngineConfig.MEMORY_PIC_SIZE);
            // When no size is found, the logging line throws. The catch leaves the old picture
            // size in the parameters, and they are still written below.
            pictureSize = selectPictureSize(pictureSizes, ratio, picSizeByMemory);

            Logger.error("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + picSizeByMemory + " RESIZE_SIZE : " + EngineConfig.RESIZE_SIZE + " !!!! 사진 " + pictureSize.width + " - " + pictureSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        } catch (Exception e) {
            Logger.error("Casey set picture param error : " + e.getLocalizedMessage());
        }

        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        isUpdatingPictureSize = false;
    }

    // Picks the smallest matching size above the device limit, else the largest one within it
    private Camera.Size selectPreviewSize(List<Camera.Size> supportedPreviewSizes, int width, int height, PictureRatio ratio) {
        // Example at performance level 2, with a limit of 1280x960 and 4:3 sizes 1280x960,
        // 1440x1080 and 1920x1440: the first loop skips 1280x960, then keeps 1440x1080 because its
        // area is smaller than 1920x1440.
        if (supportedPreviewSizes == null) {
            return null;
        }

        // The limit depends on device level: level 3 and above gives 1440x1080, level 2 gives
        // 1280x960, and lower levels give 960x720.
        int optimalPreviewSizeWidth = 960;
        int optimalPreviewSizeHeight;
        int aLevel = DeviceUtil.getPerformanceLevel();
        if (aLevel >= 3) {
            optimalPreviewSizeWidth = 1440;
            optimalPreviewSizeHeight = 1080;
        } else if (aLevel == 2) {
            optimalPreviewSizeHeight = 960;
            optimalPreviewSizeWidth = 1280;
        } else {
            optimalPreviewSizeHeight = 720;
        }

        Camera.Size optimalPreviewSize = null;
        for (Camera.Size size : supportedPreviewSizes) {
            if (optimalPreviewSizeWidth >= size.width
                    && optimalPreviewSizeHeight >= size.height) {
                continue;
            }
            // The ratio test uses exact integers: 4*h == 3*w for 4:3 and 1:1, and 16*h == 9*w for
            // full. For example, 1920x1080 gives 17280 on both sides.
            if ((ratio == PictureRatio.PIC_FULL ? 16 : 4) * size.height == (ratio == PictureRatio.PIC_FULL ? 9 : 3) * size.width) {
                if (optimalPreviewSize == null || optimalPreviewSize.width * optimalPreviewSize.height > size.width * size.height) {
                    optimalPreviewSize = size;
                }
            }
        }

        // Used only when no exact-ratio size exceeds the limit: the largest-area exact-ratio size
        // within the limit is taken.
        if (optimalPreviewSize == null) {
            for (Camera.Size size : supportedPreviewSizes) {
                if (optimalPreviewSizeWidth >= size.width
                        && optimalPreviewSizeHeight >= size.height) {
                    if ((ratio == PictureRatio.PIC_FULL ? 16 : 4) * size.height == (ratio == PictureRatio.PIC_FULL ? 9 : 3) * size.width) {
                        if (optimalPreviewSize == null || optimalPreviewSize.width * optimalPreviewSize.height < size.width * size.height) {
                            optimalPreviewSize = size;
                        }
                    }
                }
            }
        }

        return optimalPreviewSize;
    }

    /**
     * Collects sizes near the target ratio in the order the camera lists them, picks one by
     * quality level, may step back to an earlier match for small results, and falls back to the
     * nearest height when no ratio fits. It returns null without an activity or a list.
     */
    private Camera.Size selectPictureSize(List<Camera.Size> supportedPicSizes, double minRatio, int maxSize) {
        if (getActivity() == null) {
            return null;
        }

        if (supportedPicSizes == null) {
            return null;
        }

        // A width cap of 0 is treated as 3000.
        if (maxSize == 0) {
            maxSize = 3000;
        }

        Camera.Size result = null;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // targetHeight, the shorter display side, is used only by the ratio-free fallback at the
        // end.
        int size = Math.min(display.getHeight(), display.getWidth());
        // some devices report 0 here
        if (size <= 0) {
            size = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        }
        Logger.error("getOptimalPicSize modelName " + Build.MODEL.toUpperCase());

        double targetRatio = minRatio;
        int targetHeight = size;
        int targetWidth = CameraSettings.screenSize.x;

        // Expected on-screen height for the ratio. For example, a width of 1080 gives 1919 for
        // full, 1439 for 4:3 and 1080 for 1:1, after int truncation.
        int realHeight = (int) (CameraSettings.screenSize.x * (aspectRatio == PictureRatio.PIC_FULL ? 1.77777777777778 : aspectRatio == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1.0));

        //Loop through all supported picture sizes
        ArrayList<Camera.Size> optimalSizes = new ArrayList<>();
        for (int i = 0; i < supportedPicSizes.size(); i++) {
            Camera.Size s3 = supportedPicSizes.get(i);
            // For example, 4000x3000 gives 1.333 and matches 4:3 within 0.05. 1920x1080 gives
            // 1.778 and is rejected for 4:3.
            double p = (double) s3.width / s3.height;
            Logger.error("getOptimalPicSize p ratio " + s3.width + "x" + s3.height + " : " + p + " " + targetWidth + " " + realHeight);
            //Check if deviation from optimal supported size is acceptable
            if (Math.abs(p - targetRatio) < 0.05
                    && s3.width <= maxSize) {
                Logger.error("getOptimalPicSize call ratio " + s3.width + "x" + s3.height + " : " + p);
                optimalSizes.add(s3);
                // The first accepted size that is narrower than the screen or shorter than
                // realHeight is still added, and collection stops there.
                if (s3.width < targetWidth || s3.height < realHeight) {
                    break;
                }
            }
        }

        // Example with width 1080, 4:3 and accepted 4000x3000, 3264x2448, 2048x1536, 1280x960
        // (collection stops after 1280x960 because 960 < 1439): HIGH takes 4000x3000, MEDIUM takes
        // index 2 (2048x1536), and the remaining level takes 1280x960.
        if (optimalSizes.size() > 0) {
            if (CameraSettings.quality == CameraSettings.QualityLevel.HIGH) {
                result = optimalSizes.get(0);
            } else if (CameraSettings.quality == CameraSettings.QualityLevel.MEDIUM) {
                if (optimalSizes.get(0).width >= targetWidth && optimalSizes.get(0).height >= realHeight) {
                    result = optimalSizes.get(optimalSizes.size() / 2);
                } else {
                    result = optimalSizes.get(0);
                }
            } else {
                if (optimalSizes.get(0).width >= targetWidth && optimalSizes.get(0).height >= realHeight) {
                    result = optimalSizes.get(optimalSizes.size() - 1);
                } else {
                    result = optimalSizes.get(0);
                }
            }
            Logger.error("getOptimalPicSize result call ratio " + result.width + "x" + result.height + " : " + ((double) result.width / result.height) + " " + optimalSizes.size() + " " + CameraSettings.quality);
        }

        //Handling edge case if current picture sizes are smaller than the screen
        if (result != null) {
            // When the result is under realHeight in width or under the screen width in height,
            // and quality is not NORMAL, the last ratio match listed before the result is used
            // instead.
            if (result.width < realHeight || result.height < targetWidth) {
                if (CameraSettings.quality != CameraSettings.QualityLevel.NORMAL) {
                    Camera.Size optimalSize = null;

                    //Loop through the sizes listed before the current result
                    for (int i = 0; i < supportedPicSizes.size(); i++) {
                        Camera.Size s5 = supportedPicSizes.get(i);
                        double p = (double) s5.width / s5.height;
                        if (s5.width == result.width && s5.height == result.height) {
                            break;
                        }

                        if ((Math.abs(p - targetRatio) < 0.05)) {
                            optimalSize = s5;
                        }
                    }

                    if (optimalSize != null) {
                        Logger.error("getOptimalPicSize is low display size - new Size " + optimalSize.width + " " + optimalSize.height);
                        result = optimalSize;
                    }
                }
            }
        }

        // No ratio match: the size whose height is closest to targetHeight is taken, and the first
        // such size wins a tie.
        if (result == null) {
            Logger.error("No preview size match the aspect ratio");
            double minDiff = Double.MAX_VALUE;

            //Loop through supported sizes and ignore ratio
            for (Camera.Size size2 : supportedPicSizes) {
                if (Math.abs(size2.height - targetHeight) < minDiff) {
                    minDiff = Math.abs(size2.height - targetHeight);
                    result = size2;
                }
            }
        }

        return result;
    }

    /**
     * Sizes the preview, the guide overlay and the recording layout for the current ratio, and
     * tells the preview how to scale.
     */
    private void adjustSurfaceLayout() {
        surfaceWidth = CameraSettings.screenSize.x;
        // For example, width 1080 at 4:3 gives 1080*1.33333333333333 = 1439.99…, which truncates
        // to 1439. At 16:9 it gives 1920, and at 1:1 it gives 1080.
        surfaceHeight = (int) (CameraSettings.screenSize.x * (aspectRatio == PictureRatio.PIC_FULL ? 1.77777777777778 : (aspectRatio == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1.0d)));

        Logger.error("adjustSurfaceLayoutSize " + surfaceWidth + " / " + surfaceHeight);

        // An odd height is raised to even, so the 1439 above becomes 1440.
        if (surfaceHeight % 2 == 1)
            surfaceHeight += 1;

        if (previewView != null) {
            previewView.setFinalWidth(surfaceWidth);
            previewView.setFinalHeight(surfaceHeight);
        }

        try {
            if (previewView != null) {
                int marginTop = 0;
                // Only 1:1 is pushed down, by CameraSettings.horizontalOffset, and the same top
                // margin is applied to all three views.
                if (aspectRatio == PictureRatio.PIC_1X1) {
                    marginTop = (int) CameraSettings.horizontalOffset;
                }

                ConstraintSet set = new ConstraintSet();
                set.clone(layoutRoot);
                set.constrainWidth(previewView.getId(), CameraSettings.screenSize.x);
                set.constrainWidth(overlayView.getId(), CameraSettings.screenSize.x);
                set.constrainWidth(layoutRec.getId(), CameraSettings.screenSize.x);
                // Full ratio uses the whole screen height, while the other ratios use the computed
                // surfaceHeight.
                set.constrainHeight(previewView.getId(), aspectRatio == PictureRatio.PIC_FULL ? CameraSettings.screenSize.y : surfaceHeight);
                set.constrainHeight(overlayView.getId(), aspectRatio == PictureRatio.PIC_FULL ? CameraSettings.screenSize.y : surfaceHeight);
                set.constrainHeight(layoutRec.getId(), aspectRatio == PictureRatio.PIC_FULL ? CameraSettings.screenSize.y : surfaceHeight);
                set.connect(previewView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                set.connect(overlayView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                set.connect(layoutRec.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                set.setMargin(previewView.getId(), ConstraintSet.TOP, marginTop);
                set.setMargin(overlayView.getId(), ConstraintSet.TOP, marginTop);
                set.setMargin(layoutRec.getId(), ConstraintSet.TOP, marginTop);
                set.applyTo(layoutRoot);
                // For full, the preview scale is the ratio scale raised to at least 1, and the raw
                // scale becomes the max-screen ratio. 4:3 uses 1 and 1:1 uses 0.
                if (aspectRatio == PictureRatio.PIC_FULL) {
                    float gap = CameraUtils.getPictureRatioScale(aspectRatio);
                    previewView.setPreviewScaleRatio(gap < 1.0f ? 1.0f : gap);
                    previewView.setMaxScreenSizeRatio(gap);
                } else {
                    previewView.setPreviewScaleRatio(1.0f);
                    previewView.setMaxScreenSizeRatio((aspectRatio == PictureRatio.PIC_1X1) ? 0.0f : 1.0f);
                }
            }
        } catch (Exception e) {
            Logger.error("adjust layout e : " + e.toString());
        }
    }

    //To set "Focus Point" manually or programatically
    private void setFocusArea(Camera camera, int x, int y, int radius, boolean isRotate, Point screenSize) {
        if (x >= 0 && y >= 0) {
            int width, height, left, top;
            // Not rotated: width is half the view height and height is half the view width.
            // Rotated: the halves swap, and top is measured from the opposite edge.
            if (!isRotate) {
                width = screenSize.y >> 1;
                height = screenSize.x >> 1;
                left = x;
                top = y;
            } else {
                width = screenSize.x >> 1;
                height = screenSize.y >> 1;
                top = screenSize.x - x;
                left = y;
            }
            Logger.error("setAutoFocusArea " + x + " " + y + " " + screenSize.x + " " + screenSize.y + " " + width + " " + height);
            // For a 1080x1440 view touched at its centre (540,720): height = 540 and width = 720,
            // so l = t = 0 - 100 = -100 and r = b = 0.
            float l = (int) (1000.0f / height * (left - height)) - radius;
            int t = (int) (1000.0f / width * (top - width)) - radius;

            float r = radius + l;
            int b = radius + t;

            Logger.error("setAutoFocusArea22 " + l + " " + r + " " + t + " " + b);
            // Each edge is clamped to the camera area range of -1000..1000.
            if (l < -1000.0f) {
                l = -1000.0f;
            }
            if (t < -1000) {
                t = -1000;
            }
            if (r > 1000.0f) {
                r = 1000.0f;
            }
            if (b > 1000) {
                b = 1000;
            }

            // area coordinates run from -1000 to 1000
            Rect rect = new Rect(t, (int) -r, b, (int) -l);
            List<Camera.Area> areaList = new ArrayList<Camera.Area>();
            Camera.Area area = new Camera.Area(rect, 1000);
            areaList.add(area);

            // A failure to apply the area is dropped, so the autofocus call that follows still
            // runs.
            try {
                applyFocusAreas(camera, areaList);
            } catch (Exception e) {
            }
            return;
        }

        applyFocusAreas(camera, null);
    }

    /**
     * Areas, or null to clear them, are set only where the camera reports a non-zero maximum. The
     * focus mode becomes continuous-video when recording in video mode and supported, and
     * otherwise auto if supported. A failed parameter write is ignored.
     */
    private void applyFocusAreas(Camera camera, List<Camera.Area> areaList) {
        Camera.Parameters params = camera.getParameters();
        int maxFocusAreas = params.getMaxNumFocusAreas();
        int maxMeteringAreas = params.getMaxNumMeteringAreas();

        if (maxFocusAreas > 0) {
            params.setFocusAreas(areaList);
        }

        if (maxMeteringAreas > 0) {
            params.setMeteringAreas(areaList);
        }

        if (getContinuousFocusMode() != null && getContinuousFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            Logger.errorWithArgs("Robin", "setFocusMode : continuous-video");
        } else if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Logger.errorWithArgs("Robin", "setFocusMode : auto");
        }

        try {
            camera.setParameters(params);
        } catch (Exception e) {
        }
    }

    /**
     * Ends a focus: drops the pending 5862 cancel and clears focusing. After success with a
     * registered sensor, the sensor filter is reset and notifications are enabled, so the next
     * orientation change restores continuous focus. Otherwise continuous focus returns after 5 s
     * on success or 3 s on failure.
     */
    protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public void onAutoFocus(boolean success, Camera camera) {
            if (handler != null) {
                handler.removeMessages(5862);
            }

            focusing = false;
            if (success) {
                if (sensorHelper != null && sensorHelper.isRegistered()) {
                    sensorHelper.resetFilter();
                    sensorHelper.enable();
                } else {
                    scheduleFocusReset(5000);
                }
            } else {
                scheduleFocusReset(3000);
            }

            onAutoFocusResult(success, camera);
        }
    };

    /**
     * Reports a failed focus on cameras without continuous focus support.
     *
     * @param success
     * @param camera
     */
    private void onAutoFocusResult(boolean success, Camera camera) {
        try {
            // A notice is posted only for a failed focus on a camera that is not the back camera
            // and lacks continuous-picture focus. notifyCameraReady runs in every case.
            if (!success && camera != null && camera.getParameters() != null
                    && !camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    && cameraView != null && !cameraView.getCameraHelper().isBackCamera()) {
                EventBus.getInstance().post(new CameraModels.NamedFlag(getString(R.string.camera_no_support_focus), true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyCameraReady();
    }

    private void notifyCameraReady() {
        // Listener readiness is reported only while touch-shot (CameraSettings.touchShot) is on.
        if (CameraSettings.touchShot) {
            if (listener != null) {
                listener.onCameraReady();
            }
        }
    }

    /**
     * Replaces any pending 5861, so only the latest timeout restores continuous focus.
     */
    private void scheduleFocusReset(int timeout) {
        if (handler != null) {
            handler.removeMessages(5861);
            handler.sendEmptyMessageDelayed(5861, timeout);
        }
    }

    // Schedules cancelling the focus started at the given coordinates
    private void scheduleFocusRequest(int x, int y, int timeout) {
        if (handler != null) {
            handler.removeMessages(5862);
            Message msg = new Message();
            msg.what = 5862;
            msg.arg1 = x;
            msg.arg2 = y;
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * Focuses on the centre of the preview with radius 100 and schedules a cancel after 2 s.
     * onFocusKey posts it with a 250 ms delay.
     */
    protected Runnable autoFocusRunnable = new Runnable() {

        @Override
        public void run() {
            Camera camera = cameraView.getCameraHelper().getCamera();
            if (camera != null) {
                focusing = true;
                float x = previewView.getWidth() / 2;
                float y = previewView.getHeight() / 2;

                try {
                    camera.cancelAutoFocus();
                    setFocusArea(camera, (int) x, (int) y, 100, false, new Point(previewView.getWidth(), previewView.getHeight()));
                    camera.autoFocus(autoFocusCallback);
                    scheduleFocusRequest((int) x, (int) y, 2000);
                } catch (Exception e) {
                    try {
                        camera.cancelAutoFocus();
                    } catch (RuntimeException error) {
                    }
                }
            }
        }
    };

    /**
     * Switches ratio right away: the preview is covered, then on a later UI pass the layout is
     * rebuilt, the preview stopped, the camera reconfigured if needed and the preview restarted.
     */
    private void changeRatio(PictureRatio ratio) {
        if (previewView == null) return;
        PictureRatio previousRatio = aspectRatio;
        aspectRatio = ratio;

        fadeOverlay(true);

        layoutOverlay.post(() -> {
            try {
                adjustSurfaceLayout();

                if (aspectRatio == PictureRatio.PIC_FULL) {
                    previewView.setMaxScreenSizeRatio(CameraUtils.getPictureRatioScale(aspectRatio));
                } else {
                    if (aspectRatio == PictureRatio.PIC_1X1) {
                        previewView.setMaxScreenSizeRatio(0.0f);
                    } else {
                        previewView.setMaxScreenSizeRatio(1.0f);
                    }
                }

                cameraView.stopPreview();

                // prepareCamera runs only when entering or leaving full, because 4:3 and 1:1 use
                // the same 4:3 preview and picture sizes.
                if (previousRatio == PictureRatio.PIC_FULL || aspectRatio == PictureRatio.PIC_FULL) {
                    prepareCamera();
                }

                startPreviewSafely();

                previewView.invalidate();

                if (overlayView != null) {
                    overlayView.setIs16x9(ratio == PictureRatio.PIC_FULL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Like changeRatio, but without covering or restarting the preview. It hands the gravity value
     * to cameraView.changeCameraRatio and reapplies the beauty level afterwards.
     */
    private void scheduleRatioChange(PictureRatio pictureRatio, int gravity) {
        if (previewView == null) {
            return;
        }

        PictureRatio previousRatio = aspectRatio;

        // The new ratio is adopted only while pendingRatio is null. Otherwise the posted work
        // below reapplies the current ratio.
        if (pendingRatio == null) {
            aspectRatio = pictureRatio;
        }

        layoutOverlay.post(() -> {
            try {

                adjustSurfaceLayout();

                if (aspectRatio == PictureRatio.PIC_FULL) {
                    previewView.setMaxScreenSizeRatio(CameraUtils.getPictureRatioScale(aspectRatio));
                } else {
                    if (aspectRatio == PictureRatio.PIC_1X1) {
                        previewView.setMaxScreenSizeRatio(0.0f);
                    } else {
                        previewView.setMaxScreenSizeRatio(1.0f);
                    }
                }

                if (previousRatio == PictureRatio.PIC_FULL || aspectRatio == PictureRatio.PIC_FULL) {
                    prepareCamera();
                }

                cameraView.changeCameraRatio(gravity, null);

                previewView.invalidate();

                applyBeautyLevel();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Continuous-video only while a video-mode recording is in progress, and continuous-picture
     * otherwise.
     */
    private String getContinuousFocusMode() {
        if (cameraMode.isVideo() && previewView != null && previewView.isRecording()) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
    }

    /**
     * True only when the helper lists the mode and setting it did not throw. Callers use false to
     * fall back to auto.
     */
    private boolean setFocusModeIfSupported(String focusMode) {
        Logger.errorWithArgs("Robin", "SET FOCUS MODE : " + focusMode);

        boolean success = false;
        if (cameraView == null || cameraView.getCameraHelper() == null) {
            return false;
        }
        try {
            List<String> list = cameraView.getCameraHelper().getSupportedFocusModes();
            if (list != null && list.contains(focusMode)) {
                cameraView.getCameraHelper().setFocusMode(focusMode);
                success = true;
            }
        } catch (Exception e) {
            Logger.errorWithArgs("Robin", "Can't set focus mode : " + focusMode + " cause by " + e.toString());
        }
        return success;
    }

    @Override
    public boolean isRunning() {
        // A video mode alone is not enough: the preview must also report recording.
        return (cameraMode.isVideo() && previewView != null && previewView.isRecording());
    }

    private void startVideoRecording() {
        VideoRecorder.getInstance().startRecording(previewView);
    }

    /**
     * Stopping is posted to the UI thread, which needs an attached activity.
     */
    private void stopVideoRecording() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoRecorder.getInstance().stopRecording(previewView);
            }
        });
    }

    private void onCameraFailed(String msg) {
        Logger.error("Camera Failed : " + msg);
        cameraReady = false;
    }

    /**
     * True when any size is 16:9 or wider (width/height ≥ 1.7777), for example 1920x1080 at
     * 1.7778. It is always false when CameraUtils.supportsFullRatio rejects the device.
     */
    private boolean hasWideSize(List<Camera.Size> sizeList) {
        if (!CameraUtils.supportsFullRatio(getContext())) {
            return false;
        }

        if (sizeList != null) {
            for (Camera.Size s : sizeList) {
                float ratio = (float) s.width / (float) s.height;
                if (ratio >= (16.0f / 9.0f)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hiding sets the overlay fully opaque at once. Revealing animates it from its current alpha
     * to 0 over 500 ms.
     */
    private void fadeOverlay(boolean hide) {
        if (hide) {
            layoutOverlay.setAlpha(1.0f);
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(layoutOverlay.getAlpha(), 0.0f);
            valueAnimator.addUpdateListener((value) -> onOverlayFadeUpdate(value));
            valueAnimator.setDuration(500L);
            valueAnimator.start();
        }
    }

    private void onOverlayFadeUpdate(ValueAnimator valueAnimator) {
        float currentValue = (Float) valueAnimator.getAnimatedValue();
        layoutOverlay.setAlpha(currentValue);
    }

    private void setPreviewFps(double fps) {
        applyFpsLevel(fps, true);
    }

    /**
     * A positive level turns detection on: it attaches the frame callback if previewing and
     * derives previewThreshold from the level across 0..maxCount. Zero or less turns it off,
     * detaching the callback and clearing points only if previewing. The filter's enabled flag
     * follows, and previewLevel is stored only when modify is true.
     */
    private void applyFpsLevel(double preview, boolean modify) {
        if (preview > 0.0) {
            fpsCallback = true;
            if (!fpsReady) {
                // Computed once. For example, a device maximum of 200 points gives 200/2*0.9 = 90.
                PointDetector.maxCount = (int) (DeviceSpec.getMaxPointCount() / 2.0f * 0.9f);
                fpsReady = true;
            }

            if (cameraView != null && cameraView.isPreviewing()) {
                previewView.setPreviewCallback(previewCallback);
            }

            previewThreshold = (int) CameraUtils.interpolate((int) preview, 0.0f, PointDetector.maxCount);

            // The threshold is kept even, for example 7 becomes 6.
            if (previewThreshold % 2 == 1) {
                previewThreshold -= 1;
            }
        } else {

            fpsCallback = false;
            if (cameraView != null && cameraView.isPreviewing()) {
                previewView.setPreviewCallback(null);
                finalPoints.clear();

                if (filter != null) {
                    filter.updatePoints(0.0f, finalPoints);
                }
            }
            previewThreshold = 0;
        }

        if (filter != null) {
            filter.setEnabled(fpsCallback);
        }

        if (modify) {
            previewLevel = (int) preview;
        }
    }

    @Override
    public void enable() {
        if (isRunning()) {
            previewView.toggleRecordingPause();
            // Toggling applies only during a recording. The listener hears a stop only when the
            // new state is paused (as the pause toggle in the record request reports it).
            if (previewView.isRecordingPaused()) {
                if (listener != null) {
                    listener.onRecordStop();
                }
            }
        }
    }

    @Override
    public void disable() {
        // Only a paused recording is toggled. The listener hears a start only when it is no longer
        // paused.
        if (isRunning() && previewView.isRecordingPaused()) {
            previewView.toggleRecordingPause();
            if (!previewView.isRecordingPaused()) {
                if (listener != null) {
                    listener.onRecordStart();
                }
            }
        }
    }

    /**
     * Ignored while startResult is set, which message 5883 clears. Otherwise saving is reset,
     * recording begins and the listener is told.
     */
    @Override
    public void start() {
        if (startResult) {
            return;
        }

        saving = false;
        startResult = true;
        startVideoRecording();
        if (listener != null) {
            listener.onVideoStarted();
        }
    }

    @Override
    public void stop() {
        // Reads cameraView and previewView before any null test.
        Logger.error("Casey saveVideo : " + (cameraView.isPreviewing()) + " / " + (listener) + " / " + (saving) + " / " + (previewView.isRecording()));
        // Runs once per recording. saving then blocks repeats until a RecordingFlag event or start
        // clears it.
        if (!saving) {
            if (cameraView != null && cameraView.isPreviewing()) {
                if (previewView != null && previewView.isRecording()) {
                    saving = true;
                    stopVideoRecording();

                    // Removes the sticker blend added by onImageReady, but only when it is the
                    // last of two or more shaders. The group is then rebuilt and reinstalled.
                    if (previewView.getShader() != null && previewView.getShader() instanceof ShaderGroup) {
                        ShaderGroup shader = previewView.getShader();

                        if (shader.size() > 1) {
                            ShaderFilter filterRender = shader.get(shader.size() - 1);
                            if (filterRender != null && filterRender instanceof BlendFilter
                                    && ((BlendFilter) filterRender).getTag().equals("sticker")) {
                                Logger.error("remove sticker shader!!!! " + shader.size());
                                shader.remove(filterRender);
                                Logger.error("remove sticker shader after !!!! " + shader.size());
                                previewView.setShader(shader.rebuild());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Overwrites any earlier deferred request. onCameraReady replays only the latest one.
     */
    private void setPendingCapture(Bitmap bitmap, int rotation) {
        pendingCapture = true;
        pendingBitmap = bitmap;
        pendingRotation = rotation;
    }

    /**
     * Starts or pauses video recording; the bitmap is blended over the video as a sticker.
     *
     * @param bitmap
     * @param rotation
     */
    @Override
    public void onImageReady(Bitmap bitmap, int rotation) {
        // Without a preview running the request is deferred to onCameraReady.
        if (cameraView != null && !cameraView.isPreviewing()) {
            setPendingCapture(bitmap, rotation);
            return;
        }

        // Recording prefers continuous-video focus and falls back to auto.
        if (!setFocusModeIfSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            setFocusModeIfSupported(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // While recording, each call toggles pause and reports stop when now paused or start when
        // resumed.
        if (previewView.isRecording()) {
            previewView.toggleRecordingPause();
            if (previewView.isRecordingPaused()) {
                if (listener != null) {
                    listener.onRecordStop();
                }
            } else {
                if (listener != null) {
                    listener.onRecordStart();
                }
            }
        } else {
            // A new recording needs flowing frames, no save in progress, no started recording and
            // a ready recorder. Otherwise the call does nothing.
            if (!frameAvailable) {
                return;
            }

            if (saving) return;
            if (startResult) {
                return;
            }

            if (previewView == null) {
                return;
            }

            if (!previewView.isRecorderReady()) {
                Logger.error("video isn't ready recording not yet");
                return;
            }

            // True for a camera that is not the back camera, or for the back camera when front
            // recording is allowed. The recorder receives the negation.
            boolean isSelfie = !cameraView.getCameraHelper().isBackCamera()
                    || CameraSettings.frontRecordingAllowed && cameraView.getCameraHelper().isBackCamera();

            // The video ratio mirrors the shot ratio one to one.
            VideoRatio size;
            if (aspectRatio == PictureRatio.PIC_FULL) {
                size = VideoRatio.PIC_FULL;

            } else if (aspectRatio == PictureRatio.PIC_1X1) {
                size = VideoRatio.PIC_1X1;

            } else {

                size = VideoRatio.PIC_4X3;

            }

            // A failed prepare stops before any UI or shader change.
            if (!VideoRecorder.getInstance().prepare(previewView, size, rotation, !isSelfie, handler, CameraSettings.screenSize.x, CameraSettings.screenSize.y, CameraSettings.topOffset)) {
                return;
            }

            if (tvFps != null) {
                tvFps.setBackgroundColor(Color.RED);
            }

            //watermark (user sticker) for video recording.
            if (bitmap != null && !bitmap.isRecycled() && previewView != null) {
                ShaderGroup stickerShader = previewView.getShader();
                if (stickerShader != null) {
                    BlendFilter stickerRender = new BlendFilter();
                    stickerRender.setTag("sticker");
                    stickerRender.setBlend(BlendFilter.BlendMode.NORMALBLEND, bitmap);
                    stickerShader.add(stickerRender);
                    previewView.setShader(stickerShader);
                }
            }

            // The root layout ignores input for 200 ms while the recording is set up.
            setButtonEnabled(false);

            handler.postDelayed(() -> enableButton(), 200L);

            if (listener != null) {
                listener.onRecordRequested();
            }

        }
    }

    private void enableButton() {
        setButtonEnabled(true);
    }

    /**
     * Whether the preview's layout takes input, off while a recording is being set up. (ReadyHolder
     * is the vignette button's state, not this.)
     */
    private void setButtonEnabled(boolean enabled) {
        if (layoutRoot != null) {
            layoutRoot.setEnabled(enabled);
        }
    }

    /**
     * Keeps the screen on while the camera runs.
     */
    private void turnOnKeepScreen() {
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The mode also decides isRunning and the continuous focus choice. Still mode tries
     * continuous-picture focus, then auto, before switching the preview mode.
     */
    private void setCameraMode(CaptureMode type) {
        this.cameraMode = type;

        if (cameraMode.isVideo()) {
            if (previewView != null) {
                previewView.setPreviewMode(PreviewMode.VIDEO);
            }
        } else {
            if (!setFocusModeIfSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                setFocusModeIfSupported(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            if (previewView != null) {
                previewView.setPreviewMode(PreviewMode.STILL_IMAGE);
            }
        }
    }

    /**
     * Reacts only to the camera focus key. It returns true only when not previewing, and repeated
     * presses within 250 ms replace the pending centre focus. A press is ignored while focusing.
     */
    private boolean onFocusKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            if (cameraView != null && !cameraView.isPreviewing()) {
                return true;
            }

            if (focusing) return false;

            if (handler != null) {
                handler.removeMessages(5862);
            }
            handler.removeCallbacks(autoFocusRunnable);
            handler.postDelayed(autoFocusRunnable, 250L);
        }

        return false;
    }

    /**
     * Starts a tap-to-focus with radius 100. Negative coordinates fall back to the preview centre,
     * and focusing is set before any camera call.
     */
    private void focusAt(float x, float y) {
        if (cameraView == null) {
            return;
        }

        if (previewView == null) {
            return;
        }

        if (focusing) {
            return;
        }

        if (cameraView.getCameraHelper() == null) {
            return;
        }

        Camera camera = cameraView.getCameraHelper().getCamera();
        if (camera == null) {
            return;
        }

        focusing = true;

        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException error) {
        }

        // negative coordinates mean the center of the preview
        float fPointX = previewView.getWidth() / 2;
        float fPointY = previewView.getHeight() / 2;
        if (x >= 0 && y >= 0) {
            fPointX = x;
            fPointY = y;
        }

        final int RADIUS = 100;

        try {
            camera.cancelAutoFocus();
            setFocusArea(camera, (int) fPointX, (int) fPointY, RADIUS, false, new Point(previewView.getWidth(), previewView.getHeight()));

            camera.autoFocus(autoFocusCallback);
            // The delayed cancel carries the coordinates as received, before any fallback to the
            // centre.
            scheduleFocusRequest((int) x, (int) y, 2000);
        } catch (Exception e) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException error) {
            }
        }
    }

    /**
     * Resumes the sensor, keeps the screen on and clears focusing so that a new focus can start.
     */
    public void onCaptureFinished() {
        resumeSensor();
        turnOnKeepScreen();
        focusing = false;
    }

    /**
     * Grid -1 hides the guide. Grid 0 shows one guideline style and grid 1 shows the other, and
     * any other value leaves the guide unchanged.
     */
    private void setGuideline(int grid) {
        switch (grid) {
            case -1:
                if (overlayView != null) {
                    overlayView.setGuidelines(0);
                    overlayView.setVisibility(View.GONE);
                }
                break;
            case 0:
                if (overlayView != null) {
                    overlayView.setGuidelines(1);
                    overlayView.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                if (overlayView != null) {
                    overlayView.setGuidelines(2);
                    overlayView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Orientation change callback
     */
    private OrientationSensor.OrientationCallback sensorCallback = new OrientationSensor.OrientationCallback() {
        @Override
        public void onOrientationChanged() {
            if (sensorHelper != null) {
                sensorHelper.disable();
            }
            scheduleFocusReset(100);
        }
    };


    /**
     * Created only to be logged to Crashlytics when no preview size can be chosen or set.
     */
    public static class CameraPreviewSizeNullException extends Exception {
        public CameraPreviewSizeNullException(String msg) {
            super(msg);
        }
    }

    /**
     * Created only to be logged to Crashlytics when no picture size can be chosen.
     */
    public static class CameraPicSizeNullException extends Exception {
        public CameraPicSizeNullException(String msg) {
            super(msg);
        }
    }
}
