package com.velvoro.camera.opposelfie.oppo.camera.oppocam.base;

/**
 * Forwards a success result to the given CandyActivity.
 */
public final class CandyActivitySuccessCallback {

    private final CandyActivity activity;

    /**
     * Holds the activity so the result can be passed on later.
     */
    public CandyActivitySuccessCallback(CandyActivity activity) {
        this.activity = activity;
    }

    public final void onSuccess(Object obj) {
        // The result is cast to Void, so only null or Void is accepted.
        activity.onSaveComplete((Void) obj);
    }
}
