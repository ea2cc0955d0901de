package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.graphics.Bitmap;

/**
 * Capture lifecycle and result hook for a picture source; CameraFragment is one for video: start
 * and stop record, enable and disable pause and resume, and onImageReady starts a recording with
 * the given sticker bitmap and rotation.
 */
public interface PictureCallback {

    void start();

    void stop();

    void enable();

    void disable();

    boolean isRunning();

    /**
     * Delivers the captured bitmap with the quality value to use for it.
     */
    void onImageReady(Bitmap bmp, int quality);

}
