/*
 * A provider that does nothing: load and destroy are empty, getAdUnitId returns null, and the id
 * given to the constructor is only stored.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads;

import android.content.Context;

public class NullUnitAdProvider implements AdProvider {

    private final String adUnitId;

    public NullUnitAdProvider(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public void load(Context context) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getAdUnitId() {
        return null;
    }
}
