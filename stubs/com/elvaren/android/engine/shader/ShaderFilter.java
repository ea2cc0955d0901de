// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): one pass of a
// renderer. The plain stand-in holds no shader code; pictures pass through unchanged.
package com.elvaren.android.engine.shader;

import com.elvaren.android.engine.filter.ImageFilter;

public class ShaderFilter extends ImageFilter {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The filter this pass renders with: the pass itself. */
    public ImageFilter getFilter() {
        return this;
    }
}
