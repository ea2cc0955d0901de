// Stand-in for the GL camera engine's size limits (com.elvaren.android.engine).
package com.elvaren.android.engine.base;

public class EngineConfig {

    /** Longest picture side the camera may be asked for. */
    public static int MAX_PIC_SIZE = 4096;

    /** Longest picture side that fits the memory budget of this process. */
    public static int MEMORY_PIC_SIZE = 4096;

    /** Captured pictures longer than this are scaled down before they are processed. */
    public static int RESIZE_SIZE = 2560;

    /** Longest side of a picture opened in the photo editor. */
    public static int maxImageSize = 2560;

    /** Largest GL texture side. */
    public static int maxTextureSize = 4096;
}
