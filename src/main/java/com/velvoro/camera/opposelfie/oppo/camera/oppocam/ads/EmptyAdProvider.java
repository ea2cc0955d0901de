/*
 * A provider with no ad unit: loading and destroying do nothing, and getAdUnitId returns an empty
 * string.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads;

import android.content.Context;

public class EmptyAdProvider implements AdProvider {
    @Override
    public void load(Context context) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getAdUnitId() {
        return "";
    }
}
