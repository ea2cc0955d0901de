package com.elvaren.base.ui;

import android.view.View;

/**
 * Click of a ripple view, delivered once its ripple has played.
 */
public interface OnClickRippleListener {
    /**
     * Called after the ripple ends, or at once on release when the click is not delayed.
     */
    void onClickRipple(View view);
}
