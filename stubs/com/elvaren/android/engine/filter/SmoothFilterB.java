// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): one pass of the
// skin smoothing blur: its offset and strength.
package com.elvaren.android.engine.filter;

public class SmoothFilterB extends BaseFilter {

    private final float offsetX, offsetY, strength;

    public SmoothFilterB(float offsetX, float offsetY, float strength) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.strength = strength;
    }
}
