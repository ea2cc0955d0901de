// Stand-in for the GL camera/filter engine (com.elvaren.android.engine, not available): the colour
// balance parameters of the photo editor's adjust shader.
package com.elvaren.android.engine.filter;

public class ColorParams {
}
