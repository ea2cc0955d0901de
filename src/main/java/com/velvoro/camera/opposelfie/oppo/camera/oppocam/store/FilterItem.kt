package com.velvoro.camera.opposelfie.oppo.camera.oppocam.store

/**
 * One filter pack of the store, as store_item.json lists it. packId is the pack the server sells
 * (and the account owns); firstFilterId is the filter the camera opens with when the owned pack
 * is used. The item id also picks the pack's preview images (imageSet).
 */
class FilterItem(
    val id: Int,
    val itemName: String,
    val itemCount: Int,
    val itemExplain: String,
    val itemTag: String,
    val itemPrice: Int,
    val firstFilterId: Int,
    val packId: Int,
    val isOwned: Boolean
) {
    /**
     * This is always the id; no separate image field is read.
     */
    val imageSet: Int
        get() = id
}
