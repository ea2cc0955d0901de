/*
 * Provides a base edit-screen fragment whose back handling reports whether it has pending changes
 * and which can ask the user to confirm through a custom candy dialog. The layout, view lookup and
 * init hooks are empty here, as are onConfirmed and onExit. showConfirmDialog routes the positive
 * answer to onConfirmed, and confirmExit routes to onExit, so what confirming or exiting does
 * depends entirely on what overrides those hooks.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.view.View;

import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.ui.ScaleImageView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;

public class EditFragment extends CandyFragment {

    protected ScaleImageView backButton, applyButton;
    /**
     * Starts false and is only read in this class, by onBackPressed.
     */
    protected boolean hasChanges = false;

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void findViews(View view) {

    }

    @Override
    protected void init() {

    }

    @Override
    public boolean onBackPressed() {
        // Reports true exactly when hasChanges is set; it does not show the confirmation dialog
        // itself.
        if (hasChanges) {
            return true;
        }
        return false;
    }

    protected void showConfirmDialog() {

        final String message = getString(R.string.are_you_sure);

        final CandyDialog candyDialog = new CandyDialog(getContext(), message, new DialogBase.DialogResultListener() {

            @Override
            public void onResultPositive(DialogBase dialog) {
                // The hook runs before the dismiss, so it executes while the dialog is still
                // showing.
                onConfirmed();

                if (null != dialog) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onResultNegative(DialogBase dialog) {
                if (null != dialog) {
                    dialog.dismiss();
                }
            }

        }) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();

                // Either view may be absent from the layout, so each is null-checked before its
                // layout params are edited in place.
                View dummy = findViewById(R.id.dummy_softkey);
                if (dummy != null) {
                    dummy.getLayoutParams().height = 0;
                }

                if (ly_dialog != null) {
                    ly_dialog.getLayoutParams().height = CameraSettings.MARGIN_STATUS_BAR + CameraSettings.MARGIN_BOTTOM;
                }
            }

            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }
        };
        candyDialog.setDialogType(DialogBase.DialogType.CUSTOM);
        candyDialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        candyDialog.show();
    }

    protected void confirmExit() {
        onExit();
    }

    protected void onConfirmed() {

    }

    protected void onExit() {

    }
}
