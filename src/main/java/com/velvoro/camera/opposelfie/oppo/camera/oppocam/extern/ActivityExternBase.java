/*
 * Prepares settings, permissions and filter data for the external-request activities. onCreate
 * loads saved camera settings, asks for network permissions under request code 10, checks the
 * offerwall and loads seven filter packs from assets. refreshStorageStatus calls onStorageReady,
 * either at once when the permissions are already held or later through onPermissionsGranted.
 * onInitialized only calls showUpdateDialog, an empty hook that subclasses override to request
 * their own permissions, and onDestroy releases stickers and cancels pending requests before the
 * superclass teardown.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

import android.Manifest;
import android.os.Bundle;

import com.elvaren.android.filter.FilterRepository;
import com.elvaren.android.sticker.manager.StickerManager;
import com.elvaren.base.JPActivity;
import com.elvaren.base.util.AssetUtil;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.RequestQueueManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.offerwall.OfferwallManager;

public class ActivityExternBase extends CandyActivity {

    @Override
    public void onCreate(final Bundle b) {
        super.onCreate(b);

        // When prefs is null, CameraSettings keeps its current values.
        if (prefs != null) {
            CameraSettings.defaultDirPath = prefs.getString(
                    "imageSavePath", CameraSettings.imageDirPath);
            CameraSettings.jpegQuality = prefs.getInt("adBoxType", 1);
            CameraSettings.maxQuality = prefs.getInt("adTypeShowRatio", 100);
            CameraSettings.defaultDirPath = prefs.getString(
                    "imageSavePath", CameraSettings.imageDirPath);
        }

        // network permissions use request code 10
        if (checkAndRequestPermissions(new String[] {
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.WAKE_LOCK
                }, 10) == JPActivity.PermissionResult.ALL_GRANTED) {
            refreshStorageStatus();
        }

        new OfferwallManager().checkDisabled(ActivityExternBase.this);

        FilterRepository.instance.loadGroups(this,
                AssetUtil.readAsset(this, "filter_pack_premium.json"),
                AssetUtil.readAsset(this, "filter_pack_selfie.json"),
                AssetUtil.readAsset(this, "filter_pack_basic.json"),
                AssetUtil.readAsset(this, "filter_pack_yummy.json"),
                AssetUtil.readAsset(this, "filter_pack_bluehawaii.json"),
                AssetUtil.readAsset(this, "filter_pack_limitededition.json"),
                AssetUtil.readAsset(this, "filter_pack_newyork.json")
        );

        Logger.error("external image request start");
    }

    @Override
    protected void onInitialized() {
        // Subclasses put their permission request in showUpdateDialog, so that request starts from
        // here rather than from onCreate.
        showUpdateDialog();
    }

    @Override
    protected void onPermissionsGranted(final int requestCode) {
        super.onPermissionsGranted(requestCode);
        switch (requestCode) {
            case 10:
                refreshStorageStatus();
                break;
            default:
                break;
        }
    }

    private void refreshStorageStatus() {
        // Also reached from onPermissionsGranted for code 10, so onStorageReady runs whether the
        // network permissions were held up front or granted later.
        onStorageReady();
    }

    protected void showUpdateDialog() {
    }

    @Override
    protected void onDestroy() {
        // Releases shared sticker state and pending network requests before the superclass
        // teardown.
        StickerManager.release();
        RequestQueueManager.getInstance().cancelAllRequests();
        super.onDestroy();
    }
}
