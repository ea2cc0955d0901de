/*
 * Dialog that lets the user walk the external storage folder tree and pick one folder. newInstance
 * keeps the config and listener in plain fields, and onCreateDialog builds a path label above a
 * list that starts at the storage root. refresh() rebuilds the shared entries list for currentDir,
 * and every move between folders goes through it. The select and new-folder buttons get their
 * handlers once the dialog is shown, and the chosen absolute path goes to the listener.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.directory;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * In-app folder chooser for devices without the system folder picker: browses the folders of the
 * external storage, can create a new folder, and reports the chosen path to its listener.
 */
public class DirectoryChooserFragment extends DialogFragment {

    public interface OnFragmentInteractionListener {
        void onSelectDirectory(@NonNull String path);

        void onCancelChooser();
    }

    private static final String PARENT_ENTRY = "..";

    private DirectoryChooserConfig config;
    private OnFragmentInteractionListener listener;
    private File currentDir;
    /**
     * This list is the adapter's own backing list, so refresh() fills it in place and then
     * notifies the adapter. Giving the field a new list would cut the adapter off from it.
     */
    private final ArrayList<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config, OnFragmentInteractionListener listener) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        // A null config is replaced by the defaults here, so selectCurrent and createFolder can
        // read it without a null check.
        fragment.config = config != null ? config : DirectoryChooserConfig.builder().build();
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // Here config is null when the fragment was made without newInstance, for example through
        // its no-argument constructor.
        if (config == null) {
            config = DirectoryChooserConfig.builder().build();
        }
        // Browsing always starts at the external storage root, even when the dialog is created
        // again.
        currentDir = Environment.getExternalStorageDirectory();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // This is 16 dp in pixels: at density 2.0 it gives 32 px at the sides and 16 px above and
        // below.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        pathView = new TextView(context);
        pathView.setPadding(padding, padding / 2, padding, padding / 2);
        content.addView(pathView);
        ListView listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = entries.get(position);
                // The ".." row maps to the parent folder, and every other row maps to a child of
                // currentDir. At the root the parent is null, and a target that cannot be read
                // leaves the view unchanged.
                File next = PARENT_ENTRY.equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
                if (next != null && next.isDirectory() && next.canRead()) {
                    currentDir = next;
                    refresh();
                }
            }
        });
        // A height of 0 with weight 1 makes the list fill the space left under the path label.
        content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // pathView and adapter are already set at this point, so the first listing updates both.
        refresh();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.directory_chooser_title)
                .setView(content)
                .setPositiveButton(R.string.directory_chooser_select, null)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCancelChooser();
                    }
                })
                .setNeutralButton(R.string.directory_chooser_new_folder, null);
        final AlertDialog dialog = builder.create();
        // The positive and neutral buttons must not close the dialog by themselves.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> selectCurrent());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> createFolder());
        });
        return dialog;
    }

    private void refresh() {
        entries.clear();
        // The ".." row is added first and only when a parent exists, so it never shows at the
        // filesystem root.
        if (currentDir.getParentFile() != null) {
            entries.add(PARENT_ENTRY);
        }
        // listFiles returns null for a folder that cannot be listed. The list then holds at most
        // the ".." row.
        File[] children = currentDir.listFiles();
        if (children != null) {
            ArrayList<String> names = new ArrayList<>();
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    names.add(child.getName());
                }
            }
            // The sort ignores case, so "Music", "alarms" and "DCIM" come out as alarms, DCIM,
            // Music. The ".." row stays on top because it was added before the sort.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            entries.addAll(names);
        }
        if (pathView != null) {
            pathView.setText(currentDir.getAbsolutePath());
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void selectCurrent() {
        // When a read-only folder is refused, the path label shows the reason and nothing is
        // reported. The next refresh() writes the path back into the label.
        if (!config.isAllowReadOnlyDirectory() && !currentDir.canWrite()) {
            pathView.setText(getString(R.string.directory_chooser_read_only, currentDir.getAbsolutePath()));
            return;
        }
        // With no listener, selecting does nothing at all.
        if (listener != null) {
            listener.onSelectDirectory(currentDir.getAbsolutePath());
        }
    }

    /**
     * Makes the new folder in the current one; its name can be edited only when the config
     * allows it.
     */
    private void createFolder() {
        final EditText nameInput = new EditText(getActivity());
        nameInput.setText(config.getNewDirectoryName());
        // A disabled field still shows the configured name, and that name is what gets used.
        nameInput.setEnabled(config.isAllowNewDirectoryNameModification());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.directory_chooser_new_folder)
                .setView(nameInput)
                .setPositiveButton(R.string.dialog_ok, (d, which) -> {
                    // Blank space around the name is trimmed, and an empty result closes the
                    // dialog without doing anything.
                    String name = nameInput.getText().toString().trim();
                    if (!name.isEmpty()) {
                        File folder = new File(currentDir, name);
                        // An existing folder is simply entered, and mkdirs also creates any
                        // missing folders in a name such as "a/b". If creation fails, the view
                        // stays in the current folder, but refresh() still runs.
                        if (folder.isDirectory() || folder.mkdirs()) {
                            currentDir = folder;
                        }
                        refresh();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
