/*
 * Declares callbacks for home-screen events: storage checks and dialogs, a boolean flag change, an
 * item toggle, a subtitle change, an update dialog and an ad result. No behaviour is defined here.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home;

public interface HomeEventListener {
    void refreshStorageStatus();

    void onFlagChanged(boolean checkSumError);

    void onItemToggled(String type, boolean checked);

    void onSubtitleChanged(String subtitle);

    void showUpdateDialog();

    void onAdResult(boolean isSuccess, int typeNumber, String typeName);

    void canWriteToPath(String path);

    void checkSavePath();

    void showInsufficientStorageDialog();
}
