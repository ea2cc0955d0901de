/*
 * Plain pair of a Uri and an integer type code.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.model;

import android.net.Uri;

public class MediaItem {
    public Uri uri;
    public int type;
}
