package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

/**
 * What a beauty or body tool view reports back to its screen (JPBeautyFragment and its
 * subclasses): the area drag, the data being ready, a finished job, a cancel.
 */
public interface BeautyCallbacks {

    /** A drag of the edit area (or a brush stroke) starts; also used to refresh undo/redo. */
    void onStartDrag();

    /** The drag of the edit area ends. */
    void onStopDrag();

    /** The view has its data and found its area; the two values are view-specific. */
    void onValueChanged(int value, int length);

    /** A processing job finished; the values give the changed area. */
    void onRectChanged(int x, int y, int width, int height);

    /** The view gave up a job. */
    void onCancel();

    /** The view's history changed so that the strength shown is no longer valid. */
    default void resetProgress() {
    }

    /** The view cannot work (no usable bitmap): the screen removes itself. */
    void detachFragment();
}
