/*
 * Supplies "nav_body_edit" as the key that ActivityExternEditBase gets from refreshStorageStatus.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

public class ActivityExternBodyEdit extends ActivityExternEditBase {

    @Override
    protected String refreshStorageStatus() {
        return "nav_body_edit";
    }
}
