// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): the shader of one
// filter, as the photo editor and the filter preview draw with it.
package com.elvaren.android.engine.filter;

import com.elvaren.android.engine.shader.ShaderFilter;
import com.elvaren.android.engine.shader.ShaderGroup;

public class FilterShader extends ShaderGroup {

    public FilterShader(ShaderFilter... filters) {
        super(filters);
    }
}
