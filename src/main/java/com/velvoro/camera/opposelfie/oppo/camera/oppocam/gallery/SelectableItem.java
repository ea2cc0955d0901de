/*
 * Section contract for grid items: header link, section title, stored position and collapsibility.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery;

public interface SelectableItem {

    void setHeader(AlbumHeaderItem header);

    String getSectionTitle();

    int getPosition();

    void setPosition(int position);

    boolean isCollapsible();
}
