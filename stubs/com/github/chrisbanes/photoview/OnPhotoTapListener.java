// Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview), which Maven Central does not serve.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Tap on the shown photo; x and y are fractions (0 to 1) of the photo's width and height.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
