package com.elvaren.android.sticker.base;

/**
 * What the host hears from a sticker panel. Every method does nothing here; hosts override the
 * ones they need (and may call super).
 */
public class StickerListener {

    /** The panel was shown. */
    public void onStart() {
    }

    /** The panel slid away; the placed stickers stay. */
    public void onHide() {
    }

    /** The panel was closed for good. */
    public void onClose() {
    }

    /** Sticker editing ended (applied or given up); the fragment is removed. */
    public void onFinish() {
    }
}
