/*
 * Runs the external editor with "nav_decoration light_effect" as its navigation argument.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

public class ActivityExternEditEffect extends ActivityExternEditBase{


    @Override
    protected String refreshStorageStatus() {
        return "nav_decoration light_effect";
    }
}
