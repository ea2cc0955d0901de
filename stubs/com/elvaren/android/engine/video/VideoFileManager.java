// Stand-in for the GL camera engine's video file manager (com.elvaren.android.engine): where
// recordings are written while they run.
package com.elvaren.android.engine.video;

import java.io.File;

public class VideoFileManager {

    private static File workDir;

    /** Recordings are written under dir/video until they are saved. */
    public static void init(File dir) {
        workDir = new File(dir, "video");
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
    }

    public static File getWorkDir() {
        return workDir;
    }
}
