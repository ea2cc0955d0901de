// Stand-in for the GL camera engine's video frame ratio (com.elvaren.android.engine).
package com.elvaren.android.engine.video;

public enum VideoRatio {
    PIC_FULL(16f / 9f),
    PIC_1X1(1f),
    PIC_4X3(4f / 3f);

    private final float heightOverWidth;

    VideoRatio(float heightOverWidth) {
        this.heightOverWidth = heightOverWidth;
    }

    /** Frame height for a portrait frame of the given width, rounded to an even number. */
    public int heightFor(int width) {
        int h = Math.round(width * heightOverWidth);
        return h % 2 == 0 ? h : h + 1;
    }
}
