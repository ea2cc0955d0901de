/*
 * Runs the external editor with "nav_filter filter" as its navigation argument.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

public class ActivityExternEditFilter extends ActivityExternEditBase{


    @Override
    protected String refreshStorageStatus() {
        return "nav_filter filter";

    }
}
