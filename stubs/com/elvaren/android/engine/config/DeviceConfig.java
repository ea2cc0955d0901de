// Stand-in for the GL camera engine's per-device configuration (com.elvaren.android.engine).
package com.elvaren.android.engine.config;

public class DeviceConfig {

    /** Devices whose front camera already delivers mirrored pictures skip the extra flip. */
    public static boolean skipFrontFlip = false;
}
