package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

/**
 * Tells whether the photo editor can start an edit now (FragmentEditImage answers it from its
 * current state each time).
 */
public interface EditAvailability {
    boolean isAvailable();
}
