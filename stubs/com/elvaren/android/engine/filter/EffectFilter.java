// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): an effect filter.
package com.elvaren.android.engine.filter;

public class EffectFilter extends BaseFilter {
}
