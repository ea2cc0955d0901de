// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): a colour
// lookup-table filter: its lookup image and intensity.
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;

public class LookupFilter extends BaseFilter {

    public enum Type {
        LOOKUP
    }

    private Bitmap texture;
    private float intensity = 1f;

    public void setTexture(Type type, Bitmap texture) {
        this.texture = texture;
    }

    public Bitmap getTexture() {
        return texture;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getIntensity() {
        return intensity;
    }
}
