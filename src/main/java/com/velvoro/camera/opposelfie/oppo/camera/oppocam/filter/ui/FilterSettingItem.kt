package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter

/**
 * Row model of the filter settings list: a pack header, or a filter with its slot (its index
 * among the usable filters). selected marks the filter row the user picked.
 */
sealed class FilterSettingItem {

    /**
     * On the base type so any row can be cleared without a type check; the adapter only sets it to
     * true on filter rows.
     */
    var selected = false

    class ItemSplit(val group: Int, val name: String) : FilterSettingItem()

    class ItemFilter(val filter: CandyFilter, val slot: Int) : FilterSettingItem()
}
