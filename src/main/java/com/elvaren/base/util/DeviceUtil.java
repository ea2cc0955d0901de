package com.elvaren.base.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.StatFs;

import java.io.File;

/**
 * What the device can do: sensors, processing power and free storage.
 */
public class DeviceUtil {

    /**
     * True on devices with an accelerometer, which the level indicator reads, running Android 5 or
     * later.
     */
    public static boolean isSupportedDevice(Context context) {
        // A null context or a release before Android 5 rules the device out before any sensor
        // lookup.
        if (context == null || Build.VERSION.SDK_INT < 21) {
            return false;
        }
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    /**
     * Rough speed class of the device from its cores and the memory the app may use: 3 (fast), 2
     * or 1 (slow).
     */
    public static int getPerformanceLevel() {
        int cores = Runtime.getRuntime().availableProcessors();
        long maxMemoryMb = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
        // 8 cores with 512 MB gives 3, 8 cores with 192 MB gives 2, and 4 cores with 96 MB gives
        // 1.
        if (cores >= 8 && maxMemoryMb >= 256) {
            return 3;
        }
        if (cores >= 4 && maxMemoryMb >= 128) {
            return 2;
        }
        return 1;
    }

    /**
     * Free space, in megabytes, of the volume holding the given folder (or its nearest existing
     * parent); 0 when it cannot be read.
     */
    public static long getAvailableSpaceMb(File dir) {
        File target = dir;
        // StatFs needs an existing path, so a folder not yet created is measured through its
        // nearest existing parent; a relative path with none gives 0.
        while (target != null && !target.exists()) {
            target = target.getParentFile();
        }
        if (target == null) {
            return 0L;
        }
        try {
            StatFs statFs = new StatFs(target.getAbsolutePath());
            // Whole megabytes, rounded down.
            return statFs.getAvailableBytes() / 1024L / 1024L;
        } catch (IllegalArgumentException e) {
            return 0L;
        }
    }
}
