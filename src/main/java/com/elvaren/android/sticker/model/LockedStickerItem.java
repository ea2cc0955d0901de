package com.elvaren.android.sticker.model;

/**
 * A pack that comes as its own app which is not installed; its id is that app's package name.
 * Its strip icon is in this app.
 */
public class LockedStickerItem extends StickerItem {

    /**
     * Package name of the pack app; only the strip icon is local.
     */
    private final String id;

    public LockedStickerItem(String name, int count, String id) {
        super(name, count);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
