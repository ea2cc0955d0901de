// Stand-in for the GL camera engine's camera events (com.elvaren.android.engine), posted on the
// app's EventBus.
package com.elvaren.android.engine.view;

public class CameraEvents {

    /** Posted once the camera device asked for by openCamera is open. */
    public static class CameraOpened {
        private final int cameraId;

        public CameraOpened(int cameraId) {
            this.cameraId = cameraId;
        }

        public int getCameraId() {
            return cameraId;
        }
    }
}
