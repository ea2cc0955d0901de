// Stand-in for the GL camera engine's blend filter (com.elvaren.android.engine): lays a bitmap
// (for example a sticker) over the frame.
package com.elvaren.android.engine.shader;

import android.graphics.Bitmap;

public class BlendFilter extends ShaderFilter {

    public enum BlendMode {
        NORMALBLEND
    }

    private String tag = "";
    private BlendMode blendMode = BlendMode.NORMALBLEND;
    private Bitmap blendBitmap;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setBlend(BlendMode mode, Bitmap bitmap) {
        this.blendMode = mode;
        this.blendBitmap = bitmap;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public Bitmap getBlendBitmap() {
        return blendBitmap;
    }
}
