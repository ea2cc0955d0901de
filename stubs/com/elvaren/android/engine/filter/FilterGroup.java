// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): a group of
// filter passes drawn one after another.
package com.elvaren.android.engine.filter;

import com.elvaren.android.engine.shader.ShaderFilter;
import com.elvaren.android.engine.shader.ShaderGroup;

public class FilterGroup extends ShaderGroup {

    public FilterGroup(ShaderFilter... filters) {
        super(filters);
    }
}
