package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

/**
 * Picture frame ratio of the camera: full screen (16:9), 4:3 or square. The ordinal is what the
 * preferences "frontPicMode" and "rearPicMode" store.
 */
public enum PictureRatio {
    /**
     * Preferences store the ordinal, so reordering or inserting entries changes what saved values
     * mean.
     */
    PIC_FULL("full"),
    PIC_4X3("4:3"),
    PIC_1X1("1:1");

    private final String label;

    PictureRatio(String label) {
        this.label = label;
    }

    /**
     * Short name of the ratio, as reported with a shot.
     */
    public String getLabel() {
        return label;
    }
}
