// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): a pass-through filter.
package com.elvaren.android.engine.filter;

public class NormalFilter extends BaseFilter {
}
