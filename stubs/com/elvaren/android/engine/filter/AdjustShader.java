// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): the photo
// editor's adjust shader (brightness, contrast, saturation, sharpness, vignette, colour, levels).
package com.elvaren.android.engine.filter;

import com.elvaren.android.engine.shader.ShaderGroup;

public class AdjustShader extends ShaderGroup {

    private final AdjustParams adjustParams;
    private final ColorParams colorParams;
    private final LevelParams levelParams;

    public AdjustShader(AdjustParams adjustParams, ColorParams colorParams, LevelParams levelParams) {
        this.adjustParams = adjustParams;
        this.colorParams = colorParams;
        this.levelParams = levelParams;
    }

    public AdjustParams getAdjustParams() {
        return adjustParams;
    }
}
