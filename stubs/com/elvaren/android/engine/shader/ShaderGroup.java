// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): the ordered
// passes a renderer runs (the camera preview's and the photo editor's).
package com.elvaren.android.engine.shader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShaderGroup extends ShaderFilter {

    protected final List<ShaderFilter> filters = new ArrayList<>();

    public ShaderGroup(ShaderFilter... filters) {
        setFilters(filters);
    }

    public ShaderGroup(List<ShaderFilter> filters) {
        if (filters != null) {
            this.filters.addAll(filters);
        }
    }

    /** Replaces the passes. */
    public void setFilters(ShaderFilter... filters) {
        this.filters.clear();
        if (filters != null) {
            this.filters.addAll(Arrays.asList(filters));
        }
    }

    public int size() {
        return filters.size();
    }

    public ShaderFilter get(int index) {
        return filters.get(index);
    }

    public void add(ShaderFilter filter) {
        filters.add(filter);
    }

    public boolean remove(ShaderFilter filter) {
        return filters.remove(filter);
    }

    /** The group to hand to the renderer after passes were added or removed. */
    public ShaderGroup rebuild() {
        return this;
    }

    @Override
    public void init() {
        super.init();
        for (ShaderFilter filter : filters) {
            filter.init();
        }
    }

    @Override
    public void destroy() {
        for (ShaderFilter filter : filters) {
            filter.destroy();
        }
        super.destroy();
    }
}
