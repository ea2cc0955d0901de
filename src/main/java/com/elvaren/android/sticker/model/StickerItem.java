package com.elvaren.android.sticker.model;

/**
 * One sticker pack: its name (the prefix of its drawables: "<name>_icon", "<name>_icon_b" and
 * "<name>_0".."<name>_<count-1>") and how many stickers it has.
 */
public abstract class StickerItem {

    private final String name;
    /**
     * Number of stickers. The last drawable is "<name>_<count-1>", so 3 gives _0, _1 and _2.
     */
    private final int count;

    protected StickerItem(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
