// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): the parameters
// of the photo editor's adjust shader.
package com.elvaren.android.engine.filter;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class AdjustParams {

    public enum Type {
        SHARPEN, BRIGHTENESS, SATURATION, CONTRAST, VIGNETTE
    }

    private final Set<Type> types = EnumSet.noneOf(Type.class);
    private final Map<Type, Integer> values = new EnumMap<>(Type.class);
    private float brightness, contrast = 1f, saturation = 1f, sharpness;

    public void addType(Type type) {
        types.add(type);
    }

    public Set<Type> getTypes() {
        return types;
    }

    public void setValue(Type type, int value) {
        values.put(type, value);
    }

    public Integer getValue(Type type) {
        return values.get(type);
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }
}
