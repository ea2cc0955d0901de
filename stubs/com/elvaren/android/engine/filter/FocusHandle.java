// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): one pass of
// the out-of-focus (tilt) blur: blur offset, strength, the sharp centre and its radius.
package com.elvaren.android.engine.filter;

import android.graphics.PointF;

public class FocusHandle extends BaseFilter {

    private final float offsetX, offsetY, strength;
    private PointF center = new PointF(0.5f, 0.5f);
    private float radius = 0.1f;

    public FocusHandle(float offsetX, float offsetY, float strength) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.strength = strength;
    }

    public PointF getCenter() {
        return center;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
