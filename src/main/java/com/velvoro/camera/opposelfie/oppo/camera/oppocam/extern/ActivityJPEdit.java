/*
 * Takes an image handed in by an edit intent and opens it in a FragmentEditImage laid over the
 * whole window. onCreate and onNewIntent check the launch action, finishing for any other action,
 * and copy the image URI, its resolved file path and three boolean extras into static
 * CameraSettings fields. showUpdateDialog then asks for storage read and write permissions under
 * request 13; once they are granted, checkSavePath shows the editor and loads
 * CameraSettings.lastImageUri into it. Back presses go to the editor while it is active, and the
 * activity finishes when the editor does not consume one.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.EventTracker;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentEditImage;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.AppUtil;

import java.util.ArrayList;

/**
 * Handles images sent in for editing by action "com.elvaren.edit.SEND" or
 * "android.intent.action.EDIT"; any other launch action finishes the activity at once.
 */
public class ActivityJPEdit extends ActivityExternBase {

    /**
     * Created lazily by showFragment on its first TAG_FRAG_EDIT call and null until then.
     */
    protected FragmentEditImage editFragment = null;
    /**
     * Set once the editor has been shown and cleared when a back press finishes the activity;
     * refreshStorageStatus reads it together with the fragment's visibility.
     */
    private boolean editShown = false;

    /**
     * True only while the current intent carries an edit action with an image; checkSavePath does
     * nothing unless it is set.
     */
    private boolean fromEditIntent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_edit);
        // The action check runs right after the layout is set, so a launch with any other action
        // finishes during creation.
        showInsufficientStorageDialog();
    }

    @Override
    protected void loadRemoteConfig() {
        super.loadRemoteConfig();
        // Analytics failures are swallowed so they cannot stop the editor from opening.
        try {
            EventTracker.getInstance(this).logEvent("APP_OPEN", "App", "Open", "jp_edit");
        } catch (Exception ex) {}
    }

    @Override
    protected void onPermissionResult(int reqID, ArrayList<String> granted, ArrayList<String> denied, boolean neverAskAgain) {
        super.onPermissionResult(reqID, granted, denied, neverAskAgain);
        if(reqID == 13) {
            finish();
        }
    }

    @Override
    protected void onPermissionGranted(int reqID) {
        super.onPermissionGranted(reqID);
        if(reqID == 13) {
            checkSavePath();
        }
    }

    @Override
    protected void showUpdateDialog() {
        super.showUpdateDialog();
        // When both permissions are already held the editor opens right away; otherwise they are
        // requested under id 13 and onPermissionGranted opens the editor later.
        if(checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13) == JPActivity.PermissionResult.ALL_GRANTED) {
            checkSavePath();
        }
    }

    private void checkSavePath() {
        if(fromEditIntent) {
            showFragment("TAG_FRAG_EDIT", false);
            editFragment.setEnabled(false);
            // setImage reports whether the URI could be loaded; on failure the flag is cleared and
            // the activity finishes, since there is no image to edit.
            if (editFragment.setImage(CameraSettings.lastImageUri)) {
                Logger.error("success");
            } else {
                Logger.error("fail");
                fromEditIntent = false;
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Ignore a re-delivered intent for the image that is already being edited
        if (CameraSettings.lastImagePath != null && intent != null
                && intent.getExtras() != null && intent.getAction() != null && "com.elvaren.edit.SEND".equals(intent.getAction())
                && getIntent().hasExtra(Intent.EXTRA_STREAM)) {
            Uri mInputUri = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
            if (CameraSettings.lastImagePath.equals(AppUtil.getRealPathFromURI(this, mInputUri))) {
                return ;
            }
        }
        // Same check for an EDIT intent, whose image comes in the data URI rather than in
        // EXTRA_STREAM.
        if (CameraSettings.lastImagePath != null && intent != null
                && intent.getData() != null && intent.getAction() != null && "android.intent.action.EDIT".equals(intent.getAction())) {
            Uri mInputUri = intent.getData();
            if (CameraSettings.lastImagePath.equals(AppUtil.getRealPathFromURI(this, mInputUri))) {
                return ;
            }
        }
        // Only a different image reaches this point. Storing the intent makes getIntent return it,
        // so the action check and URI parsing below read the new launch before permissions are
        // checked again.
        setIntent(intent);
        showInsufficientStorageDialog();
        showUpdateDialog();
    }

    private void showInsufficientStorageDialog() {
        String action = getIntent().getAction();
        // Either recognized action sets fromEditIntent; a launch with no action or any other
        // action finishes the activity.
        if(action != null && ("com.elvaren.edit.SEND".equals(action) || "android.intent.action.EDIT".equals(action))) {
            fromEditIntent = true;
            showMoveToExternalDialog();
        } else {
            finish();
        }
        Logger.error("mIsImageCaptureIntent action "+ action+" | "+ getIntent().hasExtra(Intent.EXTRA_STREAM));
    }

    private void showMoveToExternalDialog() {
        if (getIntent() == null)
            return;
        Bundle extras = getIntent().getExtras();
        if (fromEditIntent) {
            // An intent with neither extras nor a data URI has no image, so fromEditIntent is
            // cleared below and checkSavePath will not open the editor.
            if (extras != null || getIntent().getData() != null) {
                CameraSettings.isPreviewing = getIntent().getBooleanExtra("isFromFBM", false);
                CameraSettings.isCapturing = getIntent().getBooleanExtra("isFromNoah", false);
                CameraSettings.isLocationOn = getIntent().getBooleanExtra("isFromAi", false);

                // A data URI takes precedence over EXTRA_STREAM when both are present.
                if (getIntent().getData() != null) {
                    CameraSettings.lastImageUri = getIntent().getData();
                } else {
                    CameraSettings.lastImageUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                }

                Logger.error("C.mSaveUri pre : " + CameraSettings.lastImageUri);

                if (CameraSettings.lastImageUri != null) {
                    if (!CameraSettings.lastImageUri.toString().contains("file://") && !CameraSettings.lastImageUri.toString().contains("file:///")) {
                        try {
                            CameraSettings.lastImagePath = AppUtil.getRealPathFromURI(this, CameraSettings.lastImageUri);
                            CameraSettings.lastImageUri = Uri.parse("file://" + CameraSettings.lastImagePath);
                        } catch (Exception ex) {
                            CameraSettings.photoUri = CameraSettings.lastImageUri;
                        }
                    } else {
                        // A file URI already carries its path.
                        CameraSettings.lastImagePath = CameraSettings.lastImageUri.getPath();
                    }
                }


                Logger.error("C.mSaveUri post: " + CameraSettings.lastImageUri+ " "+CameraSettings.lastImagePath);
            } else {
                fromEditIntent = false;
            }
        }
    }

    /**
     * The first call adds a full-screen container with id ly_edit to the decor view, together with
     * the fragment it holds; later calls only show the fragment again.
     */
    protected void showFragment(String type, boolean isNew) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();


        switch (type) {
            case "TAG_FRAG_EDIT" :{
                if (editFragment == null) {
                    RelativeLayout main = new RelativeLayout(this);
                    ViewGroup.LayoutParams layoutMainParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    main.setId(R.id.ly_edit);
                    main.setLayoutParams(layoutMainParams);
                    ((ViewGroup) getWindow().getDecorView().getRootView()).addView(main);

                    editFragment = new FragmentEditImage();
                    // Adding with the tag lets the fragment be found later under TAG_FRAG_EDIT;
                    // commitAllowingStateLoss keeps the commit from throwing if the activity state
                    // has already been saved.
                    fragmentTransaction.replace(R.id.ly_edit, editFragment, type);
                    fragmentTransaction.commitAllowingStateLoss();
                } else if (editFragment.isHidden()) {
                    fragmentTransaction.show(editFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }

                // This is set even when no transaction was needed. refreshStorageStatus therefore
                // treats the editor as active right after this call, before the asynchronous
                // commit has made it visible.
                editShown = true;
            }
            break;
        }
    }

    /**
     * Tells whether back presses should go to the editor: false before the editor exists,
     * otherwise true if it is visible or has been marked shown.
     */
    protected boolean refreshStorageStatus() {
        if (editFragment == null) {
            return false;
        } else {
            return editFragment.isVisible() || editShown;
        }
    }

    @Override
    public boolean handleBackPressed() {
        if (refreshStorageStatus()) {
            // The editor's result decides the outcome: on false the flag is cleared and the
            // activity finishes, and the result is returned to the caller either way.
            boolean result = editFragment.onBackPressed();
            if (editFragment != null) {
                if (!result) {
                    editShown = false;
                    finish();
                }
            } else {
                editShown = false;
                finish();
            }
            return result;
        } else {
            // With no active editor, the back press goes to the base class.
            return super.handleBackPressed();
        }
    }
}
