// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): a skin smoothing filter.
package com.elvaren.android.engine.filter;

public class SkinSmoothFilter extends BaseFilter {
}
