package com.elvaren.android.sticker.model;

/**
 * A pack app that is installed: its drawables are read from that app's resources.
 */
public class ExternalStickerItem extends StickerItem {

    /**
     * Package name of the installed pack app whose resources hold the drawables.
     */
    private final String packageName;

    public ExternalStickerItem(String name, int count, String packageName) {
        super(name, count);
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
