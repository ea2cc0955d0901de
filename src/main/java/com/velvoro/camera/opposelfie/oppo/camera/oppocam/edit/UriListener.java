/*
 * Callback interface whose two methods, onSaved and onShared, each receive a Uri.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import android.net.Uri;

public interface UriListener {

    void onSaved(Uri uri);

    void onShared(Uri uri);
}
