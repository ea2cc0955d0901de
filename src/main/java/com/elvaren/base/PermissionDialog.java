/*
 * Explains to the user, before the system prompt, the permissions that
 * JPActivity.checkAndRequestPermissions is about to request. The activity passes the missing
 * permissions with two listeners: confirm dismisses the dialog and asks the system, close
 * dismisses it and reports a denial. onCreate builds the content from the activity's layouts,
 * falling back to the built-in ones, and adds one row per kind of permission from rowsFor. The
 * back key acts like close, so each way out goes through one of the two listeners.
 */
package com.elvaren.base;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Explains which permissions the screen is about to ask for, one row per kind (camera, storage,
 * ...), with a confirm and a close button. The layouts come from the activity's
 * setPermissionDialogLayout.
 */
public class PermissionDialog extends Dialog {

    private final Activity activity;
    private final String[] permissions;
    private final View.OnClickListener confirmListener;
    private final View.OnClickListener closeListener;

    public PermissionDialog(Activity activity, String[] permissions, View.OnClickListener confirmListener, View.OnClickListener closeListener) {
        super(activity);
        this.activity = activity;
        // A null array becomes empty, so rowsFor can loop without a check; the dialog then shows
        // no rows.
        this.permissions = permissions == null ? new String[0] : permissions;
        this.confirmListener = confirmListener;
        this.closeListener = closeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, since a window feature cannot be requested once
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // JPActivity only shows this dialog once a dialog layout is set, but the row layout may
        // still be zero, so each layout falls back on its own.
        int layout = 0;
        int itemLayout = 0;
        if (activity instanceof JPActivity) {
            layout = ((JPActivity) activity).getPermissionDialogLayout();
            itemLayout = ((JPActivity) activity).getPermissionDialogItemLayout();
        }
        if (layout == 0) {
            layout = R.layout.candy_dialog_permission;
        }
        if (itemLayout == 0) {
            itemLayout = R.layout.candy_dialog_permission_item;
        }
        setContentView(layout);
        if (getWindow() != null) {
            // The window's default background is replaced so that only the background drawn by the
            // layout shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Only the buttons (and back, as close) end the dialog.
        setCanceledOnTouchOutside(false);

        ViewGroup itemLayoutParent = findViewById(R.id.layout_permission_items);
        if (itemLayoutParent != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int[] row : rowsFor(permissions)) {
                // Passing the parent without attaching lets the row's root keep the layout params
                // it declares for that parent; addView below attaches it.
                View item = inflater.inflate(itemLayout, itemLayoutParent, false);
                TextView name = item.findViewById(R.id.tv_permission_name);
                TextView description = item.findViewById(R.id.tv_permission_desc);
                if (name != null) {
                    name.setText(row[0]);
                }
                if (description != null) {
                    description.setText(row[1]);
                }
                itemLayoutParent.addView(item);
            }
        }

        View confirm = findViewById(R.id.btn_permission_ok);
        if (confirm != null) {
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, the button only closes the dialog, and no request or
                    // denial follows.
                    if (confirmListener != null) {
                        confirmListener.onClick(v);
                    } else {
                        dismiss();
                    }
                }
            });
        }
        View close = findViewById(R.id.btn_permission_close);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closeListener != null) {
                        closeListener.onClick(v);
                    } else {
                        dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The close listener receives a null view here, so it must not rely on its argument;
        // JPActivity's listener ignores it.
        if (closeListener != null) {
            closeListener.onClick(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Name and description strings, one pair per kind of permission, in the order first asked.
     */
    private static ArrayList<int[]> rowsFor(String[] permissions) {
        ArrayList<int[]> rows = new ArrayList<>();
        // Rows are deduplicated by their name string. For example, [READ_EXTERNAL_STORAGE,
        // WRITE_EXTERNAL_STORAGE, CAMERA] gives two rows: storage, then camera.
        ArrayList<Integer> seen = new ArrayList<>();
        for (String permission : permissions) {
            int[] row;
            if (Manifest.permission.CAMERA.equals(permission)) {
                row = new int[]{R.string.permission_camera, R.string.permission_camera_desc};
            } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                    || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                row = new int[]{R.string.permission_storage, R.string.permission_storage_desc};
            } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                row = new int[]{R.string.permission_microphone, R.string.permission_microphone_desc};
            } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
                    || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                row = new int[]{R.string.permission_location, R.string.permission_location_desc};
            } else if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                row = new int[]{R.string.permission_overlay, R.string.permission_overlay_desc};
            } else {
                // Any permission not matched above gets the network row, so several unlisted
                // permissions share that one row.
                row = new int[]{R.string.permission_network, R.string.permission_network_desc};
            }
            if (!seen.contains(row[0])) {
                seen.add(row[0]);
                rows.add(row);
            }
        }
        return rows;
    }
}
