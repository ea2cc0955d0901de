/*
 * Callback interface with one argument-less method, onFailed, that returns nothing.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

public interface FailureListener {
    void onFailed();
}
