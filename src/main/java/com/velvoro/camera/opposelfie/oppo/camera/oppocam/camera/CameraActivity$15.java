package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.content.Context;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;

/**
 * Dialog subclass that keeps a reference to its CameraActivity and adds no behaviour of its own.
 */
class CameraActivity$15 extends CandyDialog {
    final CameraActivity activity;

    CameraActivity$15(CameraActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }
}
