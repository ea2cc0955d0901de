/*
 * Supplies "nav_face_edit" as the key that ActivityExternEditBase gets from refreshStorageStatus.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

public class ActivityExternBeautyEdit extends ActivityExternEditBase {

    @Override
    protected String refreshStorageStatus() {
        return "nav_face_edit";
    }
}
