// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): a filter of the engine.
package com.elvaren.android.engine.filter;

public class EngineFilter extends BaseFilter {
}
