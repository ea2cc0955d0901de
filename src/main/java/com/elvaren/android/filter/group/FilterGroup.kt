/*
 * Holds a group's id, name and color and collects its filters in the order they were added.
 */
package com.elvaren.android.filter.group

import java.util.ArrayList

class FilterGroup(private val id: Int, val name: String, val color: String) {

    private val filters = ArrayList<Filter>()

    private var mFilterCount: Int = filters.size

    val filtersAsCollection: Collection<Filter>
        get() {
            // Returns the backing list itself, so later additions show through it.
            return filters
        }

    fun addFilter(filter: Filter) {
        filters.add(filter)
        mFilterCount++
    }
}
