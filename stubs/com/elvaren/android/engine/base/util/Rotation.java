// Stand-in for the GL camera engine's image rotation type (com.elvaren.android.engine).
package com.elvaren.android.engine.base.util;

public enum Rotation {
    NORMAL(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public int toDegrees() {
        return degrees;
    }

    /** The rotation for 0, 90, 180 or 270 degrees (other values count as 0). */
    public static Rotation fromDegrees(int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                return NORMAL;
        }
    }
}
