// Stand-in for the GL camera engine's device capabilities (com.elvaren.android.engine).
package com.elvaren.android.engine.device;

public class DeviceSpec {

    /** Level of the live "focus point" detection; 0 turns it off. */
    public static int pointDetectionLevel = 0;

    /** Most points (x and y values together) the shader can take. */
    public static int getMaxPointCount() {
        return 200;
    }
}
