/*
 * Computes an even-sized preview area from the screen size and a picture ratio. The full ratio
 * uses the whole screen, 4:3 uses the width times four thirds, and any other ratio gives a square.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

public class PreviewSize {

    private int width;
    private int height;

    public PreviewSize(PictureRatio pictureRatio) {
        updateSize(pictureRatio);
    }

    public void updateSize(PictureRatio pictureRatio) {
        width = CameraSettings.screenSize.x;
        // if Full mode
        if (pictureRatio == PictureRatio.PIC_FULL) {
            height = CameraSettings.screenSize.y;
        } else {
            height = (int) (CameraSettings.screenSize.x * (pictureRatio == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1.0));
        }

        // Odd sizes are rounded up; e.g. a screen 1080 wide at 4:3 gives 1439 after truncation,
        // then 1440.
        if (width % 2 == 1) {
            width++;
        }
        if (height % 2 == 1) {
            height++;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
