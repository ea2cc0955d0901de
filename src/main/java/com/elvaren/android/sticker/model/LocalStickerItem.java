package com.elvaren.android.sticker.model;

/**
 * A pack whose drawables are in this app.
 */
public class LocalStickerItem extends StickerItem {

    /**
     * The drawables built from name and count are in this app.
     */
    public LocalStickerItem(String name, int count) {
        super(name, count);
    }
}
