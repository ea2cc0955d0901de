// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): the plain
// pass-through filter the others build on.
package com.elvaren.android.engine.filter;

import com.elvaren.android.engine.shader.ShaderFilter;

public class BaseFilter extends ShaderFilter {
}
