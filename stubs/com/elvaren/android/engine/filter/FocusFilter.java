// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): an out-of-focus filter.
package com.elvaren.android.engine.filter;

public class FocusFilter extends BaseFilter {
}
