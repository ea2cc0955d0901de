/*
 * Declares a back-press callback that returns a boolean, and a lookup from a string to an int.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home;

public interface BackPressHandler {
    boolean onBackPressed();
    int getItemCode(String adTargetName);
}
