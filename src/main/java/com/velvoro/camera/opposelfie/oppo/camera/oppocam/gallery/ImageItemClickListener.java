/*
 * Click handler that sends the position fixed when it was created to its item's OnDetailListener,
 * doing nothing while no listener is set.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery;

import android.view.View;

class ImageItemClickListener
        implements View.OnClickListener {

    final ImageItem item;
    final int position;

    ImageItemClickListener(ImageItem item, int position) {
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (item.clickListener != null) {
            item.clickListener.onDetailRequested(position);
        }
    }
}
