/*
 * Holds a CandyActivity and passes each failure exception straight to its onLoadError.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.base;

/**
 * Forwards a failure to the given CandyActivity.
 */
public final class CandyActivityFailureCallback {

    private final CandyActivity activity;

    public CandyActivityFailureCallback(CandyActivity activity) {
        this.activity = activity;
    }

    public final void onFailure(Exception exception) {
        activity.onLoadError(exception);
    }
}
