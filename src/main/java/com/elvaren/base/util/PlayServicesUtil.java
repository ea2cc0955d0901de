package com.elvaren.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Whether Google Play services is present on the device.
 */
public class PlayServicesUtil {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * True when the Google Play services package is installed and enabled.
     */
    public static boolean isAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            // Flags 0: only whether the package is there and enabled is read; its version is not
            // checked.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when the package is not installed.
            return false;
        }
    }
}
