// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the Fabric crash reporter; the SDK
// is not served anywhere. Nothing is sent: reports go to logcat under the tag "Crashlytics", which is
// where the real SDK echoes them in debug builds.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /**
     * Records a caught exception (non-fatal report).
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    /**
     * Adds a line to the breadcrumb log sent with the next report.
     */
    public static void log(String message) {
        // Logged here; real Crashlytics only keeps it for reports.
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Adds a line to the breadcrumb log and writes it to logcat at the given priority.
     */
    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(message));
    }
}
