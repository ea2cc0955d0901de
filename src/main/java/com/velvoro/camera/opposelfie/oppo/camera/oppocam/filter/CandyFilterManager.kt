/*
 * Keeps the filter sets read from a name-to-JSON map and saved preferences, and builds from the
 * current set one flat display list: locked favorite copies first, then the "Original" filter,
 * then the usable filters grouped by pack with a FilterPack header at each new pack. A
 * FilterCursor walks that list, and the navigation methods move it and report the result through
 * FilterListener. Edits to favorites, visibility or strength change the current set; the list must
 * then be built again through buildDisplayList or rebuildFilterList, and a new cursor made over
 * it. Saving goes to SharedPreferences, with commits run on the io scheduler.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter

import android.arch.lifecycle.ViewModel
import android.content.Context
import android.content.SharedPreferences
import com.elvaren.android.filter.FilterCursor
import com.elvaren.android.filter.FilterRepository
import com.elvaren.android.filter.group.Filter
import com.elvaren.base.util.EventBus
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraModels.FilterState
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter.CandyFilterBuilder
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray

class CandyFilterManager(
    context: Context,
    private val filterSetJson: HashMap<String, String>,
    private val initialFilterId: Int,
    private val callback: FilterListener
) : ViewModel() {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE)
    private val arrFilterSet = ArrayList<FilterSet>()
    /**
     * Holds the EventBus subscription made in init; release clears it.
     */
    private val disposables = CompositeDisposable()

    /**
     * Display list that the cursor indexes; buildDisplayList clears and refills this same object.
     */
    val list = ArrayList<CandyFilter>()

    private lateinit var currentFilterSet: FilterSet
    private var currentSetIndex = 0
    /**
     * Made over list at the end of init and made again in rebuildFilterList after the list is
     * refilled.
     */
    private lateinit var cursor: FilterCursor

    /**
     * Favorites of the current set as locked copies, sorted by favor; for example favors 3 and 0
     * come out in the order 0, 3.
     */
    private val selectedFavorites: ArrayList<CandyFilter>
        get() {
            val favorites = ArrayList<CandyFilter>()

            for (candyFilter in currentFilterSet.usableFilters) {
                if (candyFilter.favor >= 0) {
                    favorites.add(candyFilter)
                }
            }

            val newFavorites = ArrayList(favorites.map { f -> f.copy() })
            if (!newFavorites.isEmpty()) {
                newFavorites.sortWith(Comparator { o1, o2 -> o1!!.favor.compareTo(o2!!.favor) })
            }
            return newFavorites
        }

    val packHeaders: ArrayList<FilterPack>
        get() = currentFilterSet.packHeaders

    /**
     * Reads the set's full filter list and checks usability only, so hidden filters are included
     * and the indexes here differ from those in the display list.
     */
    val usableFilters: ArrayList<CandyFilter>
        get() {
            val result = ArrayList<CandyFilter>()

            for (candyFilter in currentFilterSet.filters) {
                if (candyFilter.isUsable) {
                    result.add(candyFilter)
                }
            }
            return result
        }

    val filterSetId: Int
        get() = currentFilterSet.id

    /** Index in list of the filter under the cursor. */
    val currentPosition: Int
        get() = cursor.position

    /**
     * -1 when the cursor is past the end of the list.
     */
    val currentFilterType: Int
        get() = if (cursor.position < list.size) list[cursor.position].type else -1

    interface FilterListener {
        fun onFilterSelected(filter: CandyFilter, position: Int)
        fun onFilterPreviewed(filter: CandyFilter, position: Int)
        fun onFavoriteChanged(filterId: Int, favorite: Boolean)
    }


    init {
        // On each FilterState event the filter under the cursor is saved as last used and
        // navigating is cleared, so skipUnusableFilters can run again.
        disposables.add(EventBus.getInstance().subscribe(FilterState::class.java, Consumer<FilterState> {
            saveLastFilter()
            navigating = false
        }))

        loadFilterSets()
        var initialPosition: Int

        // The first set by name becomes the current set.
        currentFilterSet = arrFilterSet[0]
        currentFilterSet.usableFilters.addAll(currentFilterSet.filters.filter { it.isUsable && it.isVisible })
        buildDisplayList()

        // -1 means no filter was asked for: the saved last filter of the set is used, and failing
        // that id 10003; indexOfFilterId gives 0 when the id is not in the list.
        if (initialFilterId == -1) {
            val lastFilterId = FilterSetStore.getLastFilterId(currentFilterSet.name, prefs)
            initialPosition = if (lastFilterId == -1) {
                indexOfFilterId(10003)
            } else {
                indexOfFilterId(lastFilterId)
            }

        } else {
            initialPosition = indexOfFilterId(initialFilterId)
        }
        // Made last because it wraps the list, which buildDisplayList has just filled.
        cursor = FilterCursor(list, initialPosition)
    }

    /**
     * Reads every set from its definition and saved state, in name order. An empty map gives one
     * empty set, so there is always a current set.
     */
    private fun loadFilterSets() {
        arrFilterSet.clear()
        // toSortedMap gives key order, so arrFilterSet[0] is the set whose key sorts first.
        for ((key, value) in filterSetJson.toSortedMap()) {
            arrFilterSet.add(FilterSetStore.fromJson(prefs, key, value))
        }
        if (arrFilterSet.isEmpty()) {
            arrFilterSet.add(FilterSet(0, FilterSetStore.DEFAULT_SET_NAME))
        }
    }

    /**
     * Header positions and entry offsets come from running counts; e.g. with two favorites and
     * CameraSettings not ready, both favorites get offset 1, Original gets 2, and a first pack of
     * type 5 gets a header at 3 + 1 + 3 = 7 while its first filter gets offset 3.
     */
    private fun buildDisplayList() {
        list.clear()

        currentFilterSet.packHeaders.clear()
        // The favorite header is always added, even when there are no favorites; its position is 0
        // + 0 + 2 = 2 since both lists were just cleared.
        currentFilterSet.packHeaders.add(
            FilterPack(
                99,
                "favorite",
                list.size + currentFilterSet.packHeaders.size + 2
            )
        )
        // Starts at 0, so filters of type 0 get no header until a different type appears.
        var groupId = 0
        var hasFavorite = false
        for (candyFilter in selectedFavorites) {
            candyFilter.offset = currentFilterSet.packHeaders.size
            if (CameraSettings.isReady()) {
                candyFilter.offset = candyFilter.offset + AD_COUNT
            }
            list.add(candyFilter)
            hasFavorite = true
        }
        getOriginalFilter().offset = currentFilterSet.packHeaders.size
        if (CameraSettings.isReady()) {
            getOriginalFilter().offset = getOriginalFilter().offset + AD_COUNT
        }
        if (hasFavorite) getOriginalFilter().offset = getOriginalFilter().offset + 1
        list.add(getOriginalFilter())
        for (candyFilter in currentFilterSet.usableFilters) {
            if (candyFilter.type != groupId) {
                groupId = candyFilter.type

                currentFilterSet.packHeaders.add(
                    FilterPack(
                        groupId,
                        FilterRepository.getGroupName(groupId),
                        list.size + currentFilterSet.packHeaders.size + NEW_FILTER_OFFSET
                    )
                )
            }

            candyFilter.offset = currentFilterSet.packHeaders.size
            if (CameraSettings.isReady()) {
                candyFilter.offset = candyFilter.offset + AD_COUNT
            }
            if (hasFavorite) candyFilter.offset = candyFilter.offset + 1
            list.add(candyFilter)
        }
    }


    /**
     * Favorite copies share ids with their originals and come first, so a favorited id resolves to
     * its copy; no match gives 0, the first entry.
     */
    private fun indexOfFilterId(filterId: Int): Int {
        for (i in list.indices) {
            if (list[i].getId() == filterId) return i
        }
        return 0
    }

    fun notifyCurrent() {
        if (cursor.position < list.size)
            callback.onFilterSelected(list[cursor.position], cursor.position)
    }

    fun notifyFilter(filter: CandyFilter) {
        // Position -1 tells the listener that the filter is not taken from the list.
        callback.onFilterSelected(filter, -1)
    }

    fun selectIndex(idx: Int) {
        // Indexes at or beyond the list size are ignored without a callback.
        if (idx < list.size) {
            cursor.position = idx
            callback.onFilterSelected(list[idx], cursor.position)
        }
    }

    /**
     * Selects the filter chosen in the filter settings. slot is its index among usableFilters;
     * the filter itself is looked up in the display list, where it sits after the favorites and
     * the "Original" filter. A filter hidden from the list is not selected.
     */
    fun selectIndex(filter: CandyFilter, slot: Int) {
        // Tries to match the same object first; failing that, it matches by id among unlocked
        // entries, so it lands on the pack entry and not on a favorite copy.
        val idx = list.indexOfFirst { it === filter }
        if (idx >= 0) {
            selectIndex(idx)
        } else if (slot >= 0 && slot < usableFilters.size) {
            val usable = usableFilters[slot]
            val byId = list.indexOfFirst { !it.isLocked && it.getId() == usable.getId() }
            if (byId >= 0) selectIndex(byId)
        }
    }

    /**
     * Switches to the next filter set (wrapping to the first) and applies the filter saved as
     * last used for it.
     */
    fun toggleFilterList() {
        // Wraps around; with three sets, index 2 goes to 0.
        currentSetIndex = (currentSetIndex + 1) % arrFilterSet.size
        currentFilterSet = arrFilterSet[currentSetIndex]
        rebuildFilterList()
        cursor.position = indexOfFilterId(FilterSetStore.getLastFilterId(currentFilterSet.name, prefs))
        notifyCurrent()
    }

    /**
     * Drops changes that were not saved: every set is read again from its definition and saved
     * state, and the cursor goes back to the filter it was on.
     */
    fun restoreSettings() {
        // The id is read before the reload because rebuilding can move the filter to another
        // index.
        val lastFilterId = if (cursor.position < list.size) list[cursor.position].getId() else -1
        loadFilterSets()
        // Clamped in case the reload gives fewer sets than before.
        currentSetIndex = currentSetIndex.coerceAtMost(arrFilterSet.size - 1)
        currentFilterSet = arrFilterSet[currentSetIndex]
        rebuildFilterList()
        cursor.position = indexOfFilterId(lastFilterId)
    }

    /** Saves the current set, rebuilds the list and applies the filter under the cursor. */
    fun applySettings() {
        persistFilterSet()
        notifyCurrent()
    }

    /**
     * Picks up what another screen saved for the sets (favorites, strengths) and applies the
     * current filter again.
     */
    fun restore() {
        restoreSettings()
        notifyCurrent()
    }

    /**
     * Returns null when the id is not among the current set's usable filters, true when the filter
     * became a favorite and false when it stopped being one.
     */
    fun toggleFavorite(filterId: Int): Boolean? {
        val filter = currentFilterSet.usableFilters.firstOrNull { it.getId() == filterId } ?: return null

        val lastFilterId = if (cursor.position < list.size) list[cursor.position].getId() else -1

        val isFavorite: Boolean
        if (filter.favor < 0) {
            // The new serial becomes favor, so the newest favorite sorts last.
            currentFilterSet.favoriteSerial++
            currentFilterSet.id++
            filter.favor = currentFilterSet.favoriteSerial
            // cursor.add and cursor.remove are called in step with the favorite copy that
            // buildDisplayList adds to or drops from the front of the list.
            cursor.add()
            currentFilterSet.addFavorite()
            isFavorite = true
        } else {
            filter.favor = -1
            if (currentFilterSet.id >= 0) {
                currentFilterSet.id--
            }
            cursor.remove()
            currentFilterSet.removeFavorite()
            isFavorite = false
        }
        buildDisplayList()

        // If the cursor now rests on a different id, the listener gets a new selection; otherwise
        // it is only told that the favorite status changed.
        if (cursor.position < list.size && list[cursor.position].getId() != lastFilterId) {
            callback.onFilterSelected(list[cursor.position], cursor.position)
        } else {
            callback.onFavoriteChanged(filter.getId(), filter.favor >= 0)
        }
        // Puts the filter in the list that saveFavorites writes.
        updateFavorites(filter)

        return isFavorite
    }

    fun setFilterVisible(filter: CandyFilter, visible: Boolean) {
        // The display list shows this change only after rebuildFilterList.
        filter.isVisible = visible
        updateFavorites(filter)
    }

    fun persistFilterSet() {
        // Passes the current set and prefs to FilterSetStore.fromFilterSet, then rebuilds so the
        // list matches the saved state.
        FilterSetStore.fromFilterSet(currentFilterSet, prefs)
        rebuildFilterList()
    }

    fun rebuildFilterList() {
        currentFilterSet.usableFilters.clear()

        currentFilterSet.usableFilters.addAll(currentFilterSet.filters.filter { it.isUsable && it.isVisible })

        buildDisplayList()
        val position = cursor.position
        // The old position is kept unless the new list is too short for it, in which case the
        // cursor goes to 0.
        cursor = FilterCursor(list, if (cursor.position >= list.size) 0 else position)
    }

    fun setCurrentStrength(strength: Int) {
        if (cursor.position < list.size) {
            // Changes the entry in the display list; for a favorite copy, the pack entry with the
            // same id keeps its own strength.
            list[cursor.position].strength = strength
        }
    }

    fun favoriteCurrent() {
        if (list.size > cursor.position)
            updateFavorites(list[cursor.position])
    }

    fun notifyNext() {

        // next() moves the cursor, so position is read after it already reflects the
        // move.
        callback.onFilterSelected(list[cursor.next()], cursor.position)
    }

    fun notifyPrevious() {

        // Works like notifyNext: the listener gets the position after the move.
        callback.onFilterSelected(list[cursor.previous()], cursor.position)
    }

    /**
     * Set while a random preview is pending; cleared by a FilterState event or by an early return
     * in skipUnusableFilters, so calls in between do nothing.
     */
    private var navigating = false

    fun skipUnusableFilters() {
        if (navigating)
            return
        navigating = true
        // With nothing but locked entries and the original filter, no pick can succeed.
        if (list.none { !(it.isLocked || it.getId() == FILTER_DEFAULT) }) {
            navigating = false
            return
        }
        // Keep picking random filters while the current one is locked or the original filter
        while (true) {
            val position = cursor.randomize()
            // A result of -1 from randomize ends the loop, and the preview is then sent for
            // whatever entry the cursor is on.
            if (position == -1 || !(list[cursor.position].isLocked || list[cursor.position].getId() == FILTER_DEFAULT)) break
        }
        callback.onFilterPreviewed(list[cursor.position], cursor.position)
    }

    fun currentOffset(): Int {
        // For example, index 3 with offset 3 gives 6.
        return cursor.position + list[cursor.position].offset
    }

    private lateinit var originalFilter: CandyFilter

    /**
     * Created once and reused across rebuilds, so the same object keeps its strength.
     */
    private fun getOriginalFilter(): CandyFilter {
        if (!this::originalFilter.isInitialized) {
            val builder = CandyFilterBuilder(
                Filter.Builder().setId(FILTER_DEFAULT).setName("Original").build()
            )
            builder.strength(100)
            builder.usable(true)
            originalFilter = builder.build()
        }
        return originalFilter
    }

    fun isSpecialFilterId(id: Int): Boolean {
        // True for the ids 11088 to 11096 and for FILTER_DEFAULT.
        return id == 11088
                || id == 11089
                || id == 11090
                || id == 11091
                || id == 11092
                || id == 11093
                || id == 11094
                || id == 11095
                || id == 11096
                || id == FILTER_DEFAULT
    }

    fun indexOfPack(id: Int): Int {

        for (i in currentFilterSet.packHeaders.indices) {
            if (currentFilterSet.packHeaders[i].id == id)
                return i
        }
        // An unknown id gives 0, the index of the favorite header.
        return 0
    }

    private fun updateFavorites(filter: CandyFilter) {
        // Keeps one entry per id; a later object for the same id takes the place of the earlier
        // one.
        val exist = currentFilterSet.favorites.firstOrNull { it.getId() == filter.getId() }
        if (exist != null) currentFilterSet.favorites.remove(exist)
        currentFilterSet.favorites.add(filter)
    }


    /**
     * Sorts the list in place by favor, then numbers the favorites 0, 1, 2 in order while -1
     * entries stay -1; favors 2, 5, -1 become -1, 0, 1. Nothing is written when the list is empty.
     */
    fun saveFavorites() {
        if (!currentFilterSet.favorites.isEmpty()) {

            val editor = prefs.edit()
            val finalFavorites = currentFilterSet.favorites
            if (finalFavorites.size > 1)
                finalFavorites.sortWith(Comparator { o1, o2 -> o1!!.favor.compareTo(o2!!.favor) })

            var favor = 0
            val favorites = JSONArray()
            for (filter in currentFilterSet.favorites) {
                if (filter.favor != -1) filter.favor = favor++
                favorites.put(filter.toJson())
            }
            // Key is the prefix plus the set name, so each set keeps its own favorites.
            editor.putString(PREF_KEY_SAVED_FILTER_ + currentFilterSet.name, favorites.toString())

            Single.create(SingleOnSubscribe<Void> {
                // commit runs on the io scheduler, off the calling thread.
                editor.commit()
            }).subscribeOn(Schedulers.io()).subscribe()
        }
    }

    private fun saveLastFilter() {
        if (cursor.position < list.size) {
            val editor = prefs.edit()
            // Key is the prefix plus the set name; FilterSetStore.getLastFilterId reads it back
            // when a set is shown.
            editor.putInt(PREF_KEY_SAVED_LAST_FILTER_ + currentFilterSet.name, list[cursor.position].getId())
            Single.create(SingleOnSubscribe<Void> {
                editor.commit()
            }).subscribeOn(Schedulers.io()).subscribe()
        }
    }

    fun release() {
        disposables.clear()
        for (filterSet in arrFilterSet) {
            filterSet.release()
        }
        arrFilterSet.clear()
        list.clear()
    }

    companion object {
        private const val PREF_KEY_SAVED_FILTER_ = "pref_saved_filter_"
        private const val PREF_KEY_SAVED_LAST_FILTER_ = "pref_saved_last_filter_"
        /**
         * Added to every entry offset when CameraSettings.isReady() is true.
         */
        private const val AD_COUNT = 2
        /**
         * Added to each pack header position in buildDisplayList.
         */
        private const val NEW_FILTER_OFFSET = 3

        /**
         * Id of the "Original" filter that getOriginalFilter creates.
         */
        private const val FILTER_DEFAULT = 999
    }
}
