/*
 * Handles IMAGE_CAPTURE and STILL_IMAGE_CAMERA requests from other apps by passing them on to
 * CameraActivity. checkCaptureIntent sets the two flags from the intent action, finishes for any
 * other action, and for capture requests stores the caller's EXTRA_OUTPUT Uri in CameraSettings.
 * Through the base class, onInitialized reaches showUpdateDialog, which asks for the camera
 * permission under code 13 and then calls openCamera. A capture request starts CameraActivity for
 * result 1, and onActivityResult passes that result back to the caller; a still-camera request
 * starts it without expecting a result.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

import java.util.ArrayList;

public class ActivityExternCamera extends ActivityExternBase {

    /**
     * Set by a STILL_IMAGE_CAMERA action; openCamera tests isImageCaptureIntent first, so a
     * capture request takes precedence.
     */
    private boolean isStillCameraIntent = false;
    private boolean isImageCaptureIntent = false;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_extern_camera);

        Logger.error("external take picture request start");

        checkCaptureIntent();
    }

    @Override
    protected void onInitialized() {
        // Runs the base step first, so the permission request starts before the app-open event is
        // logged.
        super.onInitialized();

        try {
            EventTracker.getInstance(this).logEvent("APP_OPEN", "App", "Open", "etc");
        } catch (Exception e) {
        }
    }

    @Override
    protected void showUpdateDialog() {
        super.showUpdateDialog();

        // Code 13 ties this request to the handlers below; when the camera permission is already
        // held, the camera opens at once, and a denial closes the activity.
        if (checkAndRequestPermissions(new String[] {
                Manifest.permission.CAMERA
        }, 13) == JPActivity.PermissionResult.ALL_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPermissionsDenied(final int requestCode,
            final ArrayList<String> perms, final ArrayList<String> denied, boolean showNeverAgain) {
        super.onPermissionsDenied(requestCode, perms, denied, showNeverAgain);
        switch (requestCode) {
            case 13:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPermissionsGranted(final int requestCode) {
        super.onPermissionsGranted(requestCode);
        switch (requestCode) {
            case 13:
                openCamera();
                break;
            default:
                break;
        }
    }

    private void openCamera() {
        if (isImageCaptureIntent) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("isImageCaptureIntent", true);
            // Request code 1 is the only one that onActivityResult handles.
            startActivityForResult(intent, 1);
        } else if (isStillCameraIntent) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("isImageCaptureIntent", false);
            // Started without a result, so onActivityResult is never reached for a still-camera
            // request.
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must come before checkCaptureIntent, which reads getIntent().
        setIntent(intent);
        checkCaptureIntent();
        showUpdateDialog();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera's result (request 1) is forwarded, and the activity finishes with it.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A Uri in EXTRA_OUTPUT takes priority; otherwise the data Uri is returned,
                    // even when it is null.
                    Uri uri = (Uri) data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (uri != null) {
                        Intent intent = new Intent();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        setResult(Activity.RESULT_OK, intent);

                        Logger.error("uri : " + uri.getPath());
                    } else {
                        Uri dataUri = data.getData();
                        Intent intent = new Intent();
                        intent.setData(dataUri);
                        setResult(Activity.RESULT_OK, intent);
                        Logger.error("uri2 : " + (dataUri != null ? dataUri.getPath() : null));
                    }
                } else {
                    setResult(Activity.RESULT_OK);
                }
            } else {
                // Non-OK codes such as RESULT_CANCELED are passed through without data.
                setResult(resultCode);
            }
            finish();
        }
    }

    private void checkCaptureIntent() {
        String action = getIntent().getAction();
        if (action != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            isImageCaptureIntent = true;
            // For a capture request, this records the caller's EXTRA_OUTPUT target before the
            // camera opens.
            showInsufficientStorageDialog();
        } else if (action != null && MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
            isImageCaptureIntent = false;
            isStillCameraIntent = true;
            showInsufficientStorageDialog();
        } else {
            isImageCaptureIntent = false;
            // Any other action leaves isStillCameraIntent as it was and finishes the activity.
            finish();
        }
        Logger.error(
                "mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
    }

    private void showInsufficientStorageDialog() {
        if (getIntent() == null) {
            return;
        }
        Bundle myExtras = getIntent().getExtras();
        // Only capture requests touch lastImageUri; when extras exist but lack EXTRA_OUTPUT,
        // getParcelable yields null and that null is stored.
        if (isImageCaptureIntent) {
            if (myExtras != null) {
                CameraSettings.lastImageUri = (Uri) myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
            } else {
                CameraSettings.lastImageUri = Uri.parse("");
            }
            Logger.error("mIsImageCaptureIntent C.mSaveUri : " + CameraSettings.lastImageUri);
        }
    }
}
