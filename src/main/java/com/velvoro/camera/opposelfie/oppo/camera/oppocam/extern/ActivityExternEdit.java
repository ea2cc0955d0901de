/*
 * Supplies "nav_default_edit" as the key that ActivityExternEditBase gets from
 * refreshStorageStatus.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

public class ActivityExternEdit extends ActivityExternEditBase {

    @Override
    protected String refreshStorageStatus() {
        return "nav_default_edit";
    }
}
