// Stand-in for the GL camera engine's camera device helper (com.elvaren.android.engine): a thin
// wrapper over android.hardware.Camera for the opened device.
package com.elvaren.android.engine.view;

import android.hardware.Camera;

import java.util.List;

public class CameraHelper {

    private Camera camera;
    private int cameraId;

    public CameraHelper(int cameraId) {
        this.cameraId = cameraId;
    }

    /** Opens the device with the given id, closing any other one first. */
    void open(int id) {
        if (camera != null && cameraId == id) {
            return;
        }
        close();
        camera = Camera.open(id);
        cameraId = id;
    }

    void close() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public int getCameraId() {
        return cameraId;
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /** Camera.CameraInfo.CAMERA_FACING_BACK or _FRONT; id 1 counts as front when unknown. */
    public int getCameraFacing() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            return info.facing;
        } catch (RuntimeException e) {
            return cameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    public boolean isFrontCamera() {
        return getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean isFrontFacing() {
        return isFrontCamera();
    }

    public boolean isBackCamera() {
        return !isFrontCamera();
    }

    public boolean isOpened() {
        return camera != null;
    }

    public boolean isCameraOpened() {
        return isOpened();
    }

    private Camera.Parameters params() {
        if (camera == null) {
            return null;
        }
        try {
            return camera.getParameters();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void apply(Camera.Parameters parameters) {
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException ignored) {
        }
    }

    /** True when the device lists a flash mode other than "off". */
    public boolean hasFlash() {
        List<String> modes = getSupportedFlashModes();
        if (modes == null) {
            return false;
        }
        for (String mode : modes) {
            if (!Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
                return true;
            }
        }
        return false;
    }

    public boolean isZoomSupported() {
        Camera.Parameters p = params();
        return p != null && p.isZoomSupported();
    }

    public int getMaxZoom() {
        Camera.Parameters p = params();
        return p != null && p.isZoomSupported() ? p.getMaxZoom() : 0;
    }

    public void setZoom(int level) {
        Camera.Parameters p = params();
        if (p != null && p.isZoomSupported()) {
            p.setZoom(Math.max(0, Math.min(level, p.getMaxZoom())));
            apply(p);
        }
    }

    public List<String> getSupportedFlashModes() {
        Camera.Parameters p = params();
        return p != null ? p.getSupportedFlashModes() : null;
    }

    public void setFlashMode(String mode) {
        Camera.Parameters p = params();
        if (p != null) {
            p.setFlashMode(mode);
            apply(p);
        }
    }

    public List<String> getSupportedFocusModes() {
        Camera.Parameters p = params();
        return p != null ? p.getSupportedFocusModes() : null;
    }

    public void setFocusMode(String mode) {
        Camera.Parameters p = params();
        if (p != null) {
            p.setFocusMode(mode);
            apply(p);
        }
    }

    public Camera.Size getPreviewSize() {
        Camera.Parameters p = params();
        return p != null ? p.getPreviewSize() : null;
    }

    public Camera.Size getPictureSize() {
        Camera.Parameters p = params();
        return p != null ? p.getPictureSize() : null;
    }

    public List<Camera.Size> getSupportedPreviewSizes() {
        Camera.Parameters p = params();
        return p != null ? p.getSupportedPreviewSizes() : null;
    }

    public List<Camera.Size> getSupportedPictureSizes() {
        Camera.Parameters p = params();
        return p != null ? p.getSupportedPictureSizes() : null;
    }

    public List<String> getSupportedColorEffects() {
        Camera.Parameters p = params();
        return p != null ? p.getSupportedColorEffects() : null;
    }
}
