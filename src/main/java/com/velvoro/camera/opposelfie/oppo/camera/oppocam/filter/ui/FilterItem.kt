/*
 * Models the entries of the filter strip as a closed set: a store entry, a split entry and a
 * filter entry that wraps a CandyFilter. Each entry carries a mutable selected flag and an integer
 * type, which the adapter uses for diff identity. Filter entries expose their filter's fields and
 * build the name of a drawable for their thumbnail.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui

import android.content.Context

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter

sealed class FilterItem {

    /**
     * Lives on the item, so it survives rebinding but is lost when a new list with new item
     * objects is submitted.
     */
    var selected = false

    abstract val type: Int

    class ItemStore : FilterItem() {
        override val type = -3
    }

    class ItemSplit : FilterItem() {
        override val type = -1
    }

    class ItemFilter(val filter: CandyFilter, slot: Int): FilterItem() {

        override val type: Int
            get() = filter.type

        val name: String
            get() = filter.name

        val group: Int
            get() = filter.type

        val isHot: Boolean
            get() = filter.isLocked

        val color: String
            get() = filter.color

        val isFavorite: Boolean
            get() = filter.favor >= 0

        val slot = slot

        fun getThumbResId(context: Context): Int {
            // filter 999 uses the original (unfiltered) thumbnail
            return if (filter.getId() == 999) {
                context.resources.getIdentifier("filter_thumb_origin", "drawable", context.packageName)
            } else {
                // For group 3 and name "Rose" this looks up filter_thumb_3_rose. getIdentifier
                // returns 0 when no such drawable exists.
                context.resources
                        .getIdentifier("filter_thumb_${group}_${name.lowercase()}", "drawable", context.packageName)
            }
        }
    }
}
