/*
 * Handles VIDEO_CAPTURE intents for other apps. The intent's EXTRA_OUTPUT URI is stored in
 * CameraSettings.lastImageUri, and the device's OpenGL ES 3 support is recorded. After camera,
 * storage and audio permissions are granted, it starts CameraActivity with isVideoCaptureIntent
 * set and returns that activity's data URI to the caller before finishing. Any other action
 * finishes the activity at once. onNewIntent repeats the action check and the permission step for
 * the new intent.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

import java.util.ArrayList;

public class ActivityExternVideo extends ActivityExternBase {
    /**
     * Set by checkSavePath from the intent action; refreshStorageStatus launches the camera only
     * while it is true.
     */
    private boolean isVideoCapture = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_extern_camera);

        Logger.error("external take video request start");

        /* OpenGL ES 3.0 or newer */
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo Info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30001 (3.1) sets the
        // flag and 0x20000 (2.0) clears it.
        CameraSettings.supportsGles3 = (Info.reqGlEsVersion >= 0x30000);

        // A non-VIDEO_CAPTURE action finishes here, before any permission request.
        checkSavePath();
    }

    @Override
    protected void loadRemoteConfig() {
        super.loadRemoteConfig();
        try {
            // An analytics failure is ignored.
            EventTracker.getInstance(this).logEvent("APP_OPEN", "App", "Open", "etc");
        } catch (Exception e) {
        }
    }

    @Override
    protected void showUpdateDialog() {
        super.showUpdateDialog();

        // If the check does not return ALL_GRANTED, the camera is started only later, from
        // onPermissionGranted with request 13.
        if (checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 13)
                == JPActivity.PermissionResult.ALL_GRANTED) {
            refreshStorageStatus();
        }
    }

    @Override
    protected void onPermissionResult(int requestCode, ArrayList<String> permitted, ArrayList<String> denied, boolean neverAskAgain) {
        super.onPermissionResult(requestCode, permitted, denied, neverAskAgain);

        // Any result for request 13 that reaches this method finishes the activity.
        if (requestCode == 13) {
            finish();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);

        if (requestCode == 13) {
            refreshStorageStatus();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets checkSavePath recompute isVideoCapture and the output URI from
        // the new action and extras.
        setIntent(intent);
        checkSavePath();
        showUpdateDialog();
    }

    private void refreshStorageStatus() {
        if (isVideoCapture) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("isVideoCaptureIntent", isVideoCapture);

            // Request code 1 is the one onActivityResult matches to return the recorded video.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (data != null) {
                // Only a non-null data URI is passed back with RESULT_OK; otherwise no result is
                // set, and the caller receives the default RESULT_CANCELED.
                Uri uri = data.getData();
                if(uri != null){
                    Intent result = new Intent();
                    result.setData(uri);
                    setResult(RESULT_OK, result);
                    Logger.error("uri : " + uri.getPath());
                }
            }

            // The activity finishes with the camera's result (request 1).
            finish();
        }
    }

    private void checkSavePath() {
        String action = getIntent().getAction();
        // Only VIDEO_CAPTURE is accepted; the flag is reset to false for other actions, so a new
        // intent cannot reuse an earlier true value.
        if (action != null && "android.media.action.VIDEO_CAPTURE".equals(action)) {
            isVideoCapture = true;
            showInsufficientStorageDialog();

        } else {
            isVideoCapture = false;
            finish();
        }

        Logger.error("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
    }

    private void showInsufficientStorageDialog() {
        if (getIntent() == null)
            return;

        Bundle extras = getIntent().getExtras();
        if (isVideoCapture) {
            // Non-null extras without EXTRA_OUTPUT give a null URI. With no extras at all, the URI
            // is parsed from an empty string instead of being left null.
            if (extras != null) {
                CameraSettings.lastImageUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);

            } else {
                CameraSettings.lastImageUri = Uri.parse("");
            }
            Logger.error("isVideoCaptureIntent C.mSaveUri : " + CameraSettings.lastImageUri);
        }
    }
}
