package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.util.EventBus;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.PrepareStackNextEvent;

class CameraActivity$16 implements DialogBase.DialogResultListener {
    final CameraActivity activity;

    CameraActivity$16(CameraActivity activity) {
        this.activity = activity;
    }

    /**
     * Turns flip-left on in three places: the static setting, the stored preference "isFlipLeft",
     * and the settings fragment if present.
     */
    @Override
    public void onResultPositive(DialogBase dialog) {
        CameraSettings.isFlipLeft = true;
        if(this.activity.prefsEditor != null) {
            this.activity.prefsEditor.putBoolean("isFlipLeft", CameraSettings.isFlipLeft).apply();
        }

        if(this.activity.getSettingFragment() != null) {
            this.activity.getSettingFragment().setFlipLeft(true);
        }

        // Dismisses the dialog passed in, or the activity's alertDialog when that is null.
        if(dialog != null) {
            dialog.dismiss();
        } else if(this.activity.alertDialog != null) {
            this.activity.alertDialog.dismiss();
        }

        // Posted last, so the next startup task runs only after the setting is stored and the
        // dialog is closed.
        EventBus.getInstance().post(new PrepareStackNextEvent(this.activity.startupTasks));
    }

    @Override
    public void onResultNegative(DialogBase dialog) {
        this.activity.disableFlipLeft();
    }
}
