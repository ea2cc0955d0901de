// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): the blend
// pass of the skin smoothing: how strongly the blurred picture is mixed in (0 to 1).
package com.elvaren.android.engine.filter;

public class SmoothFilterC extends BaseFilter {

    private float strength;

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public float getStrength() {
        return strength;
    }
}
