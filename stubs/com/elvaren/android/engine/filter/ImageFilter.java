// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): an image filter
// (GPUImage-style GL filter). The plain stand-in keeps its parameters and value; pictures pass
// through unchanged.
package com.elvaren.android.engine.filter;

public class ImageFilter {

    private boolean initialized;
    private Object params;
    private AdjustParams.Type adjustType;
    private int value;

    public ImageFilter() {
    }

    /** A filter driving one adjustment (brightness, contrast, ...) of the given parameters. */
    public ImageFilter(AdjustParams params, AdjustParams.Type type) {
        setParams(params, type);
    }

    public ImageFilter(ColorParams params) {
        this.params = params;
    }

    public ImageFilter(LevelParams params) {
        this.params = params;
    }

    public void setParams(AdjustParams params, AdjustParams.Type type) {
        this.params = params;
        this.adjustType = type;
    }

    public void setParams(ColorParams params, AdjustParams.Type type) {
        this.params = params;
        this.adjustType = type;
    }

    public void setParams(LevelParams params, AdjustParams.Type type) {
        this.params = params;
        this.adjustType = type;
    }

    /** The slider value of the adjustment (0 to 100; 50 is neutral for most). */
    public void setValue(int value) {
        this.value = value;
        if (params instanceof AdjustParams && adjustType != null) {
            ((AdjustParams) params).setValue(adjustType, value);
        }
    }

    public int getValue() {
        return value;
    }

    public void init() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void destroy() {
        initialized = false;
    }
}
