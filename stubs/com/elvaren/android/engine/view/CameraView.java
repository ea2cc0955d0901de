// Stand-in for the GL camera engine's camera view (com.elvaren.android.engine): opens the camera
// device through android.hardware.Camera, runs its preview and takes pictures. With no GL
// renderer and no real sensor image, pictures are generated frames (see FrameSource) of the
// preview or picture size, so the app's capture and save pipeline runs on real pixels.
package com.elvaren.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.MessageHandler;

import java.io.ByteArrayOutputStream;

public class CameraView {

    /** Hears a picture taken from the preview stream ("mute" capture, no shutter sound). */
    public interface CaptureCallback {
        boolean onMuteCaptured(Bitmap bitmap, Bitmap original);
    }

    /** Engine message: the first preview frame is available. */
    public static final int MSG_FRAME_AVAILABLE = 807;

    protected final Context context;
    protected MessageHandler mHandler;
    private final CameraHelper cameraHelper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPreviewView preview;
    private boolean previewing;
    private boolean disablePreview;
    private boolean checkCameraOpenOverlap;
    private boolean stopFlag;

    public CameraView(Context context, int cameraId) {
        this.context = context;
        this.cameraHelper = new CameraHelper(cameraId);
    }

    public CameraHelper getCameraHelper() {
        return cameraHelper;
    }

    public void setPreview(CameraPreviewView preview) {
        this.preview = preview;
        if (preview != null) {
            preview.setCameraView(this);
        }
    }

    public CameraPreviewView getPreview() {
        return preview;
    }

    public void setHandler(MessageHandler handler) {
        this.mHandler = handler;
    }

    public void setDisablePreview(boolean disable) {
        this.disablePreview = disable;
    }

    public void setCheckCameraOpenOverlap(boolean check) {
        this.checkCameraOpenOverlap = check;
    }

    public void setStopFlag(boolean stop) {
        this.stopFlag = stop;
    }

    /** Hook: the engine asks its host to adjust the activity for the camera. */
    public void onActivitySetting() {
    }

    /** Hook: opening the camera failed. */
    public void onFailedOpenCamera(String orderStr) {
    }

    /**
     * Opens the device and posts CameraEvents.CameraOpened on the EventBus. With the overlap check
     * on, a request for the device that is already open only posts the event again.
     */
    public void openCamera(int cameraId) {
        try {
            if (!(checkCameraOpenOverlap && cameraHelper.isOpened() && cameraHelper.getCameraId() == cameraId)) {
                cameraHelper.open(cameraId);
            }
            stopFlag = false;
            mainHandler.post(() -> EventBus.getInstance().post(new CameraEvents.CameraOpened(cameraId)));
        } catch (RuntimeException e) {
            onFailedOpenCamera(e.getMessage());
        }
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /** Starts the preview and, on the next loop, reports the first frame (message 807). */
    public boolean startPreview() {
        if (disablePreview || stopFlag || !cameraHelper.isOpened()) {
            return false;
        }
        try {
            cameraHelper.getCamera().startPreview();
        } catch (RuntimeException e) {
            return false;
        }
        previewing = true;
        if (preview != null) {
            preview.onPreviewStarted();
        }
        mainHandler.post(() -> {
            if (previewing && mHandler != null) {
                mHandler.sendEmptyMessage(MSG_FRAME_AVAILABLE);
            }
        });
        return true;
    }

    public void stopPreview() {
        if (previewing && cameraHelper.isOpened()) {
            try {
                cameraHelper.getCamera().stopPreview();
            } catch (RuntimeException ignored) {
            }
        }
        previewing = false;
    }

    public void restartPreview() {
        stopPreview();
        startPreview();
    }

    /** Stops the preview and closes the device. */
    public void onStop() {
        stopPreview();
        cameraHelper.close();
    }

    public void release() {
        onStop();
        if (preview != null) {
            preview.release();
        }
    }

    /**
     * Re-lays out the preview for a new picture ratio on camera cameraId (the app's switch passes
     * the next camera): another camera than the open one is opened in its place, its preview
     * running if the old one's was. done runs afterwards when given.
     */
    public void changeCameraRatio(int cameraId, Runnable done) {
        if (cameraHelper.isOpened() && cameraHelper.getCameraId() != cameraId) {
            boolean wasPreviewing = previewing;
            onStop();
            openCamera(cameraId);
            if (wasPreviewing) {
                startPreview();
            }
        }
        if (preview != null) {
            preview.requestLayout();
            preview.invalidate();
        }
        if (done != null) {
            done.run();
        }
    }

    /** Size of the current preview frames (landscape, as the sensor gives them). */
    protected int[] previewFrameSize() {
        Camera.Size size = cameraHelper.getPreviewSize();
        if (size == null) {
            return new int[] { 640, 480 };
        }
        return new int[] { size.width, size.height };
    }

    protected Bitmap grabPreviewFrame(boolean mirror) {
        int[] size = previewFrameSize();
        return FrameSource.render(size[0], size[1], mirror, preview != null ? preview.getShader() : null);
    }

    /**
     * Takes the current preview frame as the picture. original is a separate copy when
     * saveOriginal is set. The callback runs on the main thread.
     */
    public void captureMuteMode(CaptureCallback callback, boolean saveOriginal, int timer, boolean isFront, boolean mirrored) {
        final Bitmap frame = grabPreviewFrame(isFront && mirrored);
        final Bitmap original = saveOriginal ? frame.copy(Bitmap.Config.ARGB_8888, true) : null;
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onMuteCaptured(frame, original);
            }
        });
    }

    /**
     * Takes a JPEG picture of the camera's picture size and hands it to pictureCallback on the
     * main thread, as Camera.takePicture does.
     */
    public void capture(CaptureCallback callback, Camera.PictureCallback pictureCallback) {
        final Camera camera = cameraHelper.getCamera();
        if (camera == null) {
            return;
        }
        Camera.Size size = cameraHelper.getPictureSize();
        int width = size != null ? size.width : previewFrameSize()[0];
        int height = size != null ? size.height : previewFrameSize()[1];
        Bitmap picture = FrameSource.render(width, height, false, preview != null ? preview.getShader() : null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        picture.recycle();
        final byte[] data = jpeg.toByteArray();
        mainHandler.post(() -> {
            if (pictureCallback != null) {
                pictureCallback.onPictureTaken(data, camera);
            }
        });
    }
}
