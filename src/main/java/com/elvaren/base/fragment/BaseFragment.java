package com.elvaren.base.fragment;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * Base fragment: clicks on views that use the fragment as their listener go to onClickView, and
 * the fragment can take itself off screen (detachFragment, hideFragment).
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Set by subclasses once their first layout pass is done.
     */
    protected boolean mIsLayoutComplete = false;

    @Override
    public void onClick(View v) {
        // Every click goes to onClickView, which subclasses override; the default does nothing.
        onClickView(v);
    }

    protected void onClickView(View v) {
    }

    /**
     * Removes this fragment from the manager that holds it.
     */
    public void detachFragment() {
        FragmentManager manager = getFragmentManager();
        // A fragment held by no manager has nothing to remove.
        if (manager == null) {
            return;
        }
        try {
            // commitAllowingStateLoss still works after the host has saved its state, where
            // commit() would throw. The change may then be lost on restore.
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides this fragment without removing it.
     */
    public void hideFragment() {
        FragmentManager manager = getFragmentManager();
        // Already hidden: no second transaction.
        if (manager == null || isHidden()) {
            return;
        }
        try {
            manager.beginTransaction().hide(this).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether every one of the permissions is already granted; nothing is requested. False while
     * the fragment has no context.
     */
    protected boolean checkPermissionOnly(String[] permissions) {
        if (getContext() == null) {
            return false;
        }
        // An empty array gives true. The array itself must not be null.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Frees what the fragment holds (bitmaps, players, subscriptions); subclasses add theirs.
     */
    public void release() {
    }
}
