// Stand-in for the GL camera engine's render parameters (com.elvaren.android.engine): how the
// filter of a renderer is set up, handed on to the final render of a picture.
package com.elvaren.android.engine.data;

public class RenderParams {

    public String lutName;
    public int type;
    public int filterId;
    public int blendMode;
    public int strength = 100;

    public RenderParams() {
    }

    public RenderParams(String lutName, int type, int filterId, int blendMode, int strength) {
        this.lutName = lutName;
        this.type = type;
        this.filterId = filterId;
        this.blendMode = blendMode;
        this.strength = strength;
    }
}
