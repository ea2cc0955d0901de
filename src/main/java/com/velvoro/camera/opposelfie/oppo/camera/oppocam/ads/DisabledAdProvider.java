/*
 * Keeps a unit id but does no ad work. load, destroy and onResume are empty, and isDisabled always
 * returns false. loadIfAllowed returns without loading on both paths.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads;

import android.content.Context;

public class DisabledAdProvider implements AdProvider {

    private final String adUnitId;

    public DisabledAdProvider(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void load(Context context) {
    }

    @Override
    public void destroy() {
    }

    public void onResume() {
    }

    public boolean isDisabled() {
        return false;
    }

    public void loadIfAllowed(Context context) {
        if (isDisabled()) {
            return;
        }
    }
}
