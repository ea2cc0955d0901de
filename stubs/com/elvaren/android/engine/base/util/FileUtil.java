// Stand-in for the GL camera engine's file helpers (com.elvaren.android.engine).
package com.elvaren.android.engine.base.util;

import java.io.File;

public class FileUtil {

    /** Size in bytes of a file, or of all files under a folder; 0 for a missing path. */
    public static long getFolderSize(String path) {
        if (path == null) {
            return 0;
        }
        return sizeOf(new File(path));
    }

    private static long sizeOf(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }
}
