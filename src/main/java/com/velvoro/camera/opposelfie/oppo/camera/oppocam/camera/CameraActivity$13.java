package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import com.elvaren.base.util.EventBus;

/**
 * Shutter callback; it only posts a StateCallback event on the shared EventBus.
 */
class CameraActivity$13 {
    final CameraActivity activity;

    CameraActivity$13(CameraActivity activity) {
        this.activity = activity;
    }

    public void onShutter() {
        EventBus.getInstance().post(new CameraEvents.StateCallback());
    }
}
