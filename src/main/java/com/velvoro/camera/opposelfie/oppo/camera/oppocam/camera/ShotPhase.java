/*
 * Four ordered phases carried by ShotRequest: RESET, FIRST, BETWEEN, LAST.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

public enum ShotPhase {
    RESET, FIRST, BETWEEN, LAST


}
