/*
 * Camera manager that keeps BaseCameraManager's setup and reports two events by sending fixed
 * message codes to the inherited handler.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui;

import android.content.Context;

import com.elvaren.android.engine.view.BaseCameraManager;
import com.elvaren.android.engine.view.ShutterListener;
import com.elvaren.base.util.MessageHandler;

public class CandyCameraManager extends BaseCameraManager {

    @Deprecated
    public CandyCameraManager(Context context, ShutterListener shutterListener, int requestCode){
        super(context, shutterListener, requestCode);
    }

    public CandyCameraManager(Context context, int requestCode){
        super(context, requestCode);
    }

    @Deprecated
    public CandyCameraManager(Context context, int requestCode, MessageHandler handler){
        super(context, requestCode, handler);
    }

    /**
     * Both callbacks post empty messages, so the receiving handler, not this class, decides what
     * happens. 808 is sent from onActivitySetting and 809 from onFailedOpenCamera.
     */
    @Override
    public void onActivitySetting() {
        mHandler.sendEmptyMessage(808);
    }

    @Override
    public void onFailedOpenCamera(String orderStr) {
        mHandler.sendEmptyMessage(809);
    }
}
