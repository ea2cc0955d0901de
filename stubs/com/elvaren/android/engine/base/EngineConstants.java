// Stand-in for the GL camera engine's constants (com.elvaren.android.engine).
package com.elvaren.android.engine.base;

public class EngineConstants {

    /** A picture side at or over this is shrunk before it is rendered. */
    public static int PIC_SIZE_LIMIT = 4096;

    public static int MAX_PIC_SIZE = 4096;

    /** Largest GL texture side. */
    public static int MAX_TEX_SIZE = 4096;
}
