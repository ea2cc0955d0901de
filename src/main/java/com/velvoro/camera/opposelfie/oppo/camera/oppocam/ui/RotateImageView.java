package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view of the album grid cells; the cells turn it with the device through setRotation and
 * view animations.
 */
public class RotateImageView extends AppCompatImageView {

    /**
     * Adds nothing to AppCompatImageView; all turning is done from outside through View rotation
     * and animations.
     */
    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
