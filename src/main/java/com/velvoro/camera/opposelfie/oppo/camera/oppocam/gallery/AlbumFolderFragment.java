/*
 * Shows album folders in a bottom sheet list and lets the user pick or remove one. A caller passes
 * the folder list, the current path and the select mode through setFolders, and onViewCreated
 * builds an AlbumFolderAdapter from whatever was stored by then. Tapping a folder sends its
 * position and description to the hosting ActivityAlbum and closes the sheet. A long press asks
 * for confirmation and then removes the folder from the stored list.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.base.ui.DialogBase;
import com.elvaren.base.ui.bottomsheet.BottomSheetFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FilterItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CandyDialog;

import java.util.ArrayList;

public class AlbumFolderFragment extends BottomSheetFragment {
    private RecyclerView recyclerView;

    private AlbumFolderAdapter adapter;

    /**
     * This is the caller's own list rather than a copy, so removing a folder here also changes the
     * caller's list. It stays null until setFolders runs.
     */
    private ArrayList<FilterItem> folders = null;
    private String currentPath;
    private boolean selectMode = false;

    /**
     * Kept in a field so the positive callback can dismiss it after a removal.
     */
    private CandyDialog removeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The path is stored first, so a shown adapter is updated with the new path; selectMode
     * reaches a new adapter only in onViewCreated.
     */
    public void setFolders(ArrayList<FilterItem> folders, String currentPath, boolean selectMode) {
        this.folders = folders;
        this.currentPath = currentPath;
        if(adapter != null) {
            adapter.updateFolders(this.folders, this.currentPath);
        }

        this.selectMode = selectMode;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Whatever setFolders stored before the view was created is used here; if setFolders was
        // never called, the adapter gets null folders.
        adapter = new AlbumFolderAdapter(getActivity(), folders, currentPath, selectMode);
        adapter.setOnItemClickListener(new AlbumFolderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, FilterItem item) {
                // Only an ActivityAlbum host is told of the choice; under any other host the tap
                // just closes the sheet.
                if(getActivity() instanceof ActivityAlbum) {
                    ((ActivityAlbum)getActivity()).setAlbumName(item.position, item.getDescription());
                }
                close();
            }

            @Override
            public void onItemLongClick(final int position, final FilterItem item) {
                // Long presses are ignored until both the list and the adapter exist.
                if(folders != null && adapter != null) {
                    // The message shows the folder name in a colored font span, followed by the
                    // localized removal text.
                    Spanned message = Html.fromHtml("<font color='#77cdc9'>"+item.getDescription()+"</font> "+getString(R.string.album_remove_directory));

                    removeDialog = new CandyDialog(getContext(), message, new DialogBase.DialogResultListener() {
                        @Override
                        public void onResultPositive(DialogBase dialog) {
                            if(folders != null && adapter != null) {
                                // The list is refreshed only when the item was actually found and
                                // removed.
                                if(folders.remove(item)) {
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                // The dialog closes whether or not anything was removed, as long
                                // as the list and adapter exist.
                                removeDialog.dismiss();
                            }
                        }

                        @Override
                        public void onResultNegative(DialogBase dialog) {
                            dialog.dismiss();
                        }
                    });

                    removeDialog.show();
                }
            }
        });

        recyclerView = view.findViewById(R.id.lv_folder);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    public void refresh() {
        // Before onViewCreated there is no adapter, so this does nothing.
        if(adapter != null) {
            adapter.clearCache();
        }
    }

}
