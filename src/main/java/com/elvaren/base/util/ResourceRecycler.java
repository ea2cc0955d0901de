package com.elvaren.base.util;

/**
 * Frees memory after a screen has dropped its bitmaps and views: asks the runtime to collect them
 * now rather than at the next allocation, which on large images avoids out-of-memory errors.
 */
public class ResourceRecycler {

    public static void recycleAll() {
        // Collection runs first, so objects found unreachable are queued, and then their
        // finalizers are run.
        System.gc();
        System.runFinalization();
    }
}
