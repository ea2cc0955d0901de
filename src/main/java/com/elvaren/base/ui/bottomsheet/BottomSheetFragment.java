package com.elvaren.base.ui.bottomsheet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

/**
 * A fragment shown as the sheet of a {@link BottomSheetLayout}: it is added without a container,
 * and once started its view is handed to the layout. Dismissing the sheet removes the fragment.
 */
public class BottomSheetFragment extends Fragment implements OnSheetDismissedListener {

    private int bottomSheetLayoutId = View.NO_ID;
    private BottomSheetLayout bottomSheetLayout;
    private boolean dismissed = false;

    /**
     * Adds this fragment and commits; the sheet opens in the BottomSheetLayout with the given id.
     */
    public int showIn(FragmentTransaction transaction, int bottomSheetLayoutId) {
        this.bottomSheetLayoutId = bottomSheetLayoutId;
        // Reset so a reused fragment can remove itself again.
        dismissed = false;
        // Added without a container, so the fragment manager places no view; the id doubles as the
        // tag.
        transaction.add(this, String.valueOf(bottomSheetLayoutId));
        return transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored so onStart can find the layout again after recreation.
            bottomSheetLayoutId = savedInstanceState.getInt("bottomSheetLayoutId", bottomSheetLayoutId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bottomSheetLayoutId", bottomSheetLayoutId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view is handed over only once; a later onStart does not show it again.
        if (bottomSheetLayout == null && getActivity() != null && getView() != null) {
            View layout = getActivity().findViewById(bottomSheetLayoutId);
            // If the id finds no BottomSheetLayout, the sheet is not shown.
            if (layout instanceof BottomSheetLayout) {
                bottomSheetLayout = (BottomSheetLayout) layout;
                bottomSheetLayout.showWithSheetView(getView(), this);
            }
        }
    }

    /**
     * Closes the sheet; the fragment goes once the sheet is down.
     */
    public void close() {
        if (bottomSheetLayout != null && bottomSheetLayout.isSheetShowing()) {
            bottomSheetLayout.dismissSheet();
        } else {
            // Nothing is showing, so there is no dismissal to wait for.
            removeSelf();
        }
    }

    public BottomSheetLayout getBottomSheetLayout() {
        return bottomSheetLayout;
    }

    @Override
    public void onDismissed(BottomSheetLayout layout) {
        // Cleared before removal so this layout is not used again.
        bottomSheetLayout = null;
        removeSelf();
    }

    private void removeSelf() {
        // close() and onDismissed() can both get here; only the first removes the fragment.
        if (dismissed) {
            return;
        }
        dismissed = true;
        FragmentManager fm = getFragmentManager();
        if (fm != null && isAdded()) {
            // Allowing state loss lets a dismissal that arrives after the state was saved still
            // remove the fragment.
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
