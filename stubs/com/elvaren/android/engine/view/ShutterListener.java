// Stand-in for the GL camera engine's shutter listener (com.elvaren.android.engine): told the
// moment a picture is taken.
package com.elvaren.android.engine.view;

public interface ShutterListener {
    void onShutter();
}
