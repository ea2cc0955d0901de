package com.elvaren.android.filter.group

/**
 * Anything that wraps a [Filter]; its id is the wrapped filter's id.
 */
interface FilterItem {
    fun getFilter(): Filter

    fun getId(): Int {
        return getFilter().id
    }
}
