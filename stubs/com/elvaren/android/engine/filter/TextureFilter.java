// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): a texture filter.
package com.elvaren.android.engine.filter;

public class TextureFilter extends BaseFilter {
}
