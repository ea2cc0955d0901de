// Stand-in for the GL camera engine's "focus point" detector settings (com.elvaren.android.engine).
package com.elvaren.android.engine.shader;

public class PointDetector {

    /** Size of the point buffer: x and y values together. */
    public static int maxCount = 0;
}
