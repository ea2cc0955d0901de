// Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-reporting kit host that the Fabric SDK
// provides; the SDK is not served anywhere. Only the member the app calls is here. Fabric is never
// started in this build (nothing calls with()), so isInitialized() answers false, as the real one does
// before Fabric.with(...).
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile boolean initialized = false;

    /**
     * True once Fabric.with has run in this process.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Starts Fabric for the application; the stand-in only records that it was started.
     */
    public static void with(Context context, Object... kits) {
        initialized = true;
    }
}
