package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting;

/**
 * What the settings panel asks of the screen that opened it (the home screen or the camera).
 */
public interface SettingCallback {

    /**
     * The "start at camera" switch changed; the host saves the new state (pref "isStartAtCamera").
     */
    void onToggle(boolean status);

    /**
     * The "show result after a shot" switch was used; the host flips the flag
     * (CameraSettings.showResultPage, pref "isPreviewPicture2") and saves it.
     */
    void onFinish();
}
