// Stand-in for the GL camera engine's device classification (com.elvaren.android.engine).
package com.elvaren.android.engine.base.device;

public class DeviceInfo {

    /** A device whose app heap limit is under 128 MB counts as low end. */
    public static boolean isLowEndDevice() {
        return Runtime.getRuntime().maxMemory() < 128L * 1024L * 1024L;
    }

    /** A device whose app heap limit is under 256 MB counts as limited. */
    public static boolean isLimitedDevice() {
        return Runtime.getRuntime().maxMemory() < 256L * 1024L * 1024L;
    }
}
