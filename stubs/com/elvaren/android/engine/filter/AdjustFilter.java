// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): an adjustment filter.
package com.elvaren.android.engine.filter;

public class AdjustFilter extends BaseFilter {
}
