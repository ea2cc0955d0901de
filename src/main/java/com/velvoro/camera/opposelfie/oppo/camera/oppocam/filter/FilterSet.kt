package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter

/**
 * One named list of filters with its display state. id starts as the id stored with the set and
 * moves with every favourite added or removed, so a changed id tells that the list changed.
 */
class FilterSet(var id: Int, val name: String) {

    /** Every filter of the set, in display order (filters of one pack next to each other). */
    val filters = ArrayList<CandyFilter>()

    /** The filters shown in the list: usable and visible ones, filled by CandyFilterManager. */
    val usableFilters = ArrayList<CandyFilter>()

    /** Pack headers of the display list, rebuilt with it. */
    val packHeaders = ArrayList<FilterPack>()

    /** Filters whose favourite, visibility or strength changed and must be saved. */
    val favorites = ArrayList<CandyFilter>()

    /** The highest favourite number handed out so far; -1 when none was. */
    var favoriteSerial = -1

    /** How many filters of the set are favourites. */
    var favoriteCount = 0
        /**
         * The count changes only through addFavorite and removeFavorite.
         */
        private set

    fun addFavorite() {
        favoriteCount++
    }

    /** Never goes below 0. */
    fun removeFavorite() {
        if (favoriteCount > 0) favoriteCount--
    }

    fun release() {
        // id, favoriteSerial and favoriteCount are kept; only the lists are emptied.
        filters.clear()
        usableFilters.clear()
        packHeaders.clear()
        favorites.clear()
    }
}
