package com.elvaren.base.ui.bottomsheet;

/**
 * Told when the sheet of a {@link BottomSheetLayout} has gone.
 */
public interface OnSheetDismissedListener {
    /**
     * Called after the sheet is removed and the state is HIDDEN, so a new sheet can be shown from
     * here.
     */
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
