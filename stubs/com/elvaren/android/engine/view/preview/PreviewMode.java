// Stand-in for the GL camera engine's preview mode (com.elvaren.android.engine).
package com.elvaren.android.engine.view.preview;

public enum PreviewMode {
    VIDEO,
    STILL_IMAGE
}
