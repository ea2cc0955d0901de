// Stand-in for the GL camera engine's settings holder (com.elvaren.android.engine, not available):
// the static state the engine and the app share about the capture device.
package com.elvaren.android.engine.config;

import com.elvaren.base.config.BaseSettings;

public class EngineSettings extends BaseSettings {

    /** Mirror front-camera pictures the way the preview shows them. */
    public static boolean frontMirror = true;

    /** Rotation of the camera device against the screen, in degrees (0, 90, 180, 270). */
    public static int rotationDegree = 0;
}
