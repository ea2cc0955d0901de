package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;

/**
 * What the camera screen's fragments ask of their host activity: CameraFragment reports the
 * camera device and recording, CameraUIFragment forwards the user's actions.
 */
public interface CameraCallback {

    // ---- from CameraFragment: camera device and video recording ----

    /** The camera fragment started. */
    void onFragmentStarted();

    /** The camera device is open and about to be configured. */
    void onPrepareCamera();

    /** The camera could not be set up; message is shown to the user. */
    void onCameraFailed(String message);

    /** The device has no preview or picture size for the full ratio. */
    void onUnsupportedRatio();

    /** The camera is ready after focusing. */
    void onCameraReady();

    /** A picture (or video) is asked for by the camera side. */
    void onCaptureRequested();

    /** Recording went on (started again after a pause). */
    void onRecordStart();

    /** Recording was paused. */
    void onRecordStop();

    /** A recording was started. */
    void onVideoStarted();

    /** The recorder accepted a new recording. */
    void onRecordRequested();

    /** A recording was saved (false) or could not be saved (true). */
    void onSavingChanged(boolean failed);

    // ---- from CameraUIFragment: the user's actions ----

    /** The overlay finished its entry; the camera fragment can be put in place. */
    void onUiEntered();

    /**
     * The overlay's switch between picture and video.
     */
    void changeCaptureMode(CaptureMode mode, boolean isOnOrientation);

    void onSettingClicked();

    void onFlashClicked();

    void onBrightnessClicked();

    void onTimerClicked();

    /** Stop and save the running video. */
    void onVideoSaveClicked();

    void onTouchShotClicked();

    void onVignetteClicked();

    void onGridClicked();

    void onRandomClicked();

    void onFilterButtonClicked();

    void onShowResultClicked();

    /** The engine notice's OK button. */
    void onOkClicked();

    /** The engine notice's agree button. */
    void onCameraAction();

    /** A picture ratio, or a collage layout (then the ratio is 4:3), was chosen. */
    void selectRatio(PictureRatio ratio, FaceDetectResult collage, boolean synchronous);

    /** A slider (R.id.sb_exposure, sb_beauty or sb_cykik) moved, started or stopped. */
    void onSeekBarChanged(int seekBarId, int value, CameraEvent event);

    /** Show the sticker panel over the camera. */
    void setCaptureEnabled(boolean isOnCamera);

    /**
     * The picture shutter. The video shutter goes through onVideoShutterClicked.
     */
    void onShutterPressed();

    void onAlbumClicked(boolean isFirstOne);

    void onUiEvent();

    void onCollageReady();

    /** Tap to focus at view coordinates. */
    void onFocusTouch(int x, int y);

    void setZoom(int level);

    boolean canZoom();

    void switchCamera();

    void onGuideFinished();

    /** Leave the camera screen. */
    void closeCamera();

    /** The video shutter was pressed while no video runs. */
    void onVideoShutterClicked();

    /**
     * The camera side reports the pause and the restart through onRecordStop and onRecordStart.
     */
    void pauseVideoRecording();

    void resumeVideoRecording();
}
