// Stand-in for the GL camera engine's filter renderer (com.elvaren.android.engine): the shader
// group the live preview runs for one filter, with the parameters it was built from.
package com.elvaren.android.engine.render;

import com.elvaren.android.engine.data.RenderParams;
import com.elvaren.android.engine.filter.FilterShader;

public class FilterRenderer extends FilterShader {

    private final RenderParams config;

    public FilterRenderer() {
        this(new RenderParams());
    }

    public FilterRenderer(RenderParams config) {
        this.config = config != null ? config : new RenderParams();
    }

    public RenderParams getConfig() {
        return config;
    }
}
