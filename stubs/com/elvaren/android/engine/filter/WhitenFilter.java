// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): a skin whitening filter.
package com.elvaren.android.engine.filter;

public class WhitenFilter extends BaseFilter {
}
