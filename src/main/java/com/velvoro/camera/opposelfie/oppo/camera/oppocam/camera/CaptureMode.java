package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

/**
 * What the shutter takes: a picture or a video.
 */
public enum CaptureMode {
    PICTURE,
    VIDEO;

    /**
     * Only VIDEO answers true. Any other mode counts as a picture.
     */
    public boolean isVideo() {
        return this == VIDEO;
    }
}
