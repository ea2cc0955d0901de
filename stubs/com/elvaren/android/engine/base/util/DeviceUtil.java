// Stand-in for the GL camera engine's device helpers (com.elvaren.android.engine).
package com.elvaren.android.engine.base.util;

import android.os.StatFs;

import java.io.File;

public class DeviceUtil {

    /** Free space, in megabytes, of the file system holding dir (0 when it cannot be read). */
    public static long getAvailableSpaceMb(File dir) {
        try {
            File target = dir;
            while (target != null && !target.exists()) {
                target = target.getParentFile();
            }
            if (target == null) {
                return 0;
            }
            StatFs stat = new StatFs(target.getPath());
            return stat.getAvailableBytes() / 1024L / 1024L;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Performance level 1 to 3 from the number of processor cores. */
    public static int getPerformanceLevel() {
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores >= 8) {
            return 3;
        } else if (cores >= 4) {
            return 2;
        }
        return 1;
    }
}
