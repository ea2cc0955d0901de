package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.graphics.Bitmap;

/**
 * One captured shot on its way to being saved: the picture, the untouched original (only kept
 * when the original is saved too, else null) and a sticker overlay to draw on top (or null).
 * collage marks a composed collage picture, fromMuteCapture a picture taken from the preview
 * stream instead of the camera's JPEG.
 */
public class ModeInfo {

    public Bitmap origin;
    public Bitmap bitmap;
    public Bitmap overlay;
    /**
     * Both flags start false and are set after construction.
     */
    public boolean collage;
    public boolean fromMuteCapture;

    public ModeInfo(Bitmap origin, Bitmap bitmap, Bitmap overlay) {
        this.origin = origin;
        this.bitmap = bitmap;
        this.overlay = overlay;
    }
}
