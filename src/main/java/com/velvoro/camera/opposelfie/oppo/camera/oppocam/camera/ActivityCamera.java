/*
 * Entry screen that goes fullscreen, loads consent state and then sends the user on to another
 * screen. showUpdateDialog picks the route. A "market" extra on the starting intent opens that
 * package, or its store page if it is not installed. Otherwise, a stored minimum version above the
 * installed version code brings up an update dialog. Any other case starts HomeActivity through
 * refreshStorageStatus. Each route calls finish(), either at once or when a dialog button is
 * answered.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;

import com.elvaren.base.eugdpr.GdprConsent;
import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.util.DeviceUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.HomeActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;

public class ActivityCamera extends CandyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // consent
        GdprConsent.loadConsent(this);

        // force update
        showUpdateDialog();

        // The two literals differ, so this comparison is false: showGrid ends up true and
        // showLevel takes the answer of DeviceUtil.isSupportedDevice.
        CameraSettings.showGrid = "playStore".equals("ldu") ? false : true;
        CameraSettings.showLevel = "playStore".equals("ldu") ? false : DeviceUtil.isSupportedDevice(this);



    }

    /**
     * Routing runs in this order: a "market" extra first, then the forced-update check, then the
     * home screen. The version numbers come from the package manager and from the
     * "forceMinimumVersion" preference.
     */
    private void showUpdateDialog() {
        String market = null;
        if(getIntent() != null){
            market = getIntent().getStringExtra("market");
        }

        // -1 marks an unknown value. If getPackageInfo throws, both stay -1 and the update dialog
        // is skipped. A missing preference gives 0, which never exceeds a positive version code.
        int currentVersion = -1;
        int newVersion  = -1;
        try {
            PackageInfo pi= getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pi.versionCode;

            newVersion = prefs.getInt("forceMinimumVersion", 0);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // When a "market" extra is present, the version check is not done at all.
        if(market != null){
            if(isPackageInstalled(market, getPackageManager())){
                startActivity(getPackageManager().getLaunchIntentForPackage(market));
                finish();
            }else{
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + market));
                startActivity(i);
                finish();
            }
        }else{
            // Example: installed versionCode 40 and stored minimum 42 give 42 > 40, so the dialog
            // is shown unless CameraSettings.skipUpdateCheck is set; a stored 40 or below goes
            // straight home.
            if(currentVersion != -1 && newVersion != -1 && newVersion > currentVersion && !CameraSettings.skipUpdateCheck) {
                // Same comparison of two different literals, so it is false and the dialog branch
                // below is the one that runs.
                if("playStore".equals("ldu")) {
                    refreshStorageStatus();
                } else {
                    // The string resource marks coloured text with "-=" and "==". These become
                    // font tags, so Html.fromHtml renders that span in #3c3c3c.
                    CandyDialog dialog = new CandyDialog(this, Html.fromHtml(getString(R.string.plz_update_new).replace("-=", "<font color='#3c3c3c'>").replace("==", "</font>")), new DialogBase.DialogResultListener() {
                        @Override
                        public void onResultPositive(DialogBase dialog) {
                            dialog.dismiss();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // With isTStore set, the update opens the package named below with
                            // collab action extras. Otherwise it opens this app's own store page.
                            if (CameraSettings.isTStore) {
                                // getLaunchIntentForPackage returns null when that package is not
                                // installed; the screen then closes as on the negative answer.
                                i = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                                if (i == null) {
                                    finish();
                                    return;
                                }
                                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                i.setAction("COLLAB_ACTION");
                                i.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/PRODUCT_ID/0".getBytes());
                                i.putExtra("com.skt.skaf.COL.REQUESTER","A000Z00040");
                            } else {
                                i.setData(Uri.parse("market://details?id=" + getPackageName()));
                            }
                            startActivity(i);
                            finish();
                        }

                        @Override
                        public void onResultNegative(DialogBase dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    }) {
                        @Override
                        protected void onInitLayout() {
                            super.onInitLayout();

                            // Sizes the dialog body to the sum of the shared body and button
                            // heights in CameraSettings.
                            if(ly_dialog != null)
                                ly_dialog.getLayoutParams().height = CameraSettings.dialogBodyHeight + CameraSettings.dialogButtonHeight;

                        }

                        @Override
                        protected int getChideLayoutRes() {
                            return R.layout.custom_dialog_candy_edit;
                        }
                    };
                    // Makes the dialog the custom CANDY_INDUCE type, with "update" as the positive
                    // button and "later" as the negative one.
                    dialog.setDialogType(DialogBase.DialogType.CUSTOM).setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString()).setAlertButtonPosi(R.string.update).setAlertButtonNega(R.string.later);
                    dialog.show();
                }
            }
            else {
                refreshStorageStatus();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1003, RESULT_OK continues to the home screen; any other result closes
        // this screen.
        if(requestCode == 1003){
            if(resultCode == RESULT_OK){
                refreshStorageStatus();
            }else{
                finish();
            }
        }
    }

    /**
     * Opens HomeActivity and then finishes, so Back does not return to this screen.
     */
    private void refreshStorageStatus() {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
    }

    @Override
    public boolean isReady() {
        return super.isReady();
    }

    /**
     * Checks whether a package is installed: getPackageInfo throws NameNotFoundException when it
     * is not. A null name or a null manager also gives false.
     */
    private boolean isPackageInstalled(String pkgName, PackageManager packageManager) {
        if(pkgName != null && packageManager != null) {
            try {
                packageManager.getPackageInfo(pkgName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
