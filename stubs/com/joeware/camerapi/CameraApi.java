// Stand-in for the vendor SDK com.joeware.camerapi.CameraApi (background "similar" camera
// service): a plain stand-in that only remembers whether it was started; no camera is opened.
package com.joeware.camerapi;

import android.content.Context;

public final class CameraApi {
    private static volatile boolean running;

    private CameraApi() {
    }

    public static void start(Context context) {
        running = true;
    }

    public static void stop(Context context) {
        running = false;
    }

    public static boolean isRunning(Context context) {
        return running;
    }
}
