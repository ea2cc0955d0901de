// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): the plain
// pass-through shader.
package com.elvaren.android.engine.filter;

public class BaseShader extends BaseFilter {
}
