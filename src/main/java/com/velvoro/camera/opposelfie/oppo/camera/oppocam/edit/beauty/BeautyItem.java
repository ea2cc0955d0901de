/*
 * Pairs the icon and label resource ids for one beauty option; the adapter loads the icon for each
 * row after the off row.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

public class BeautyItem {

    private int iconResId;
    private int labelResId;

    public BeautyItem(int iconResId, int labelResId) {
        this.iconResId = iconResId;
        this.labelResId = labelResId;
    }

    public int getIconResId() { return iconResId; }

    public int getLabelResId() { return labelResId; }
}
