/*
 * Enumerates three camera event kinds: START, STOP and CHANGE.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

public enum  CameraEvent {
    START,
    STOP,
    CHANGE;
}
