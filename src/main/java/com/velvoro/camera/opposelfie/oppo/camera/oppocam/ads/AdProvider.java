/*
 * Declares the load, destroy and unit-id contract shared by ad providers.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads;

import android.content.Context;

public interface AdProvider {
    void load(Context context);

    void destroy();

    String getAdUnitId();

}
