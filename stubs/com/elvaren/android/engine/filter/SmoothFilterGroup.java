// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): the passes of
// the skin smoothing.
package com.elvaren.android.engine.filter;

import com.elvaren.android.engine.shader.ShaderFilter;

public class SmoothFilterGroup extends FilterGroup {

    public SmoothFilterGroup(ShaderFilter... filters) {
        super(filters);
    }
}
