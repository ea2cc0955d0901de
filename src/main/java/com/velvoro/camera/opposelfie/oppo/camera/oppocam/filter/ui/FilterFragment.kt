package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import com.elvaren.base.util.EventBus
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraModels
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilterManager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

/**
 * The filter strip shown over the camera preview and in the editor: a store row, then the
 * manager's display list with a header row before the favorites and before each pack. Tapping a
 * filter selects it through the manager; tapping the selected filter again adds it to or removes
 * it from the favorites. The strip follows every filter the manager reports (swipes included).
 */
class FilterFragment : CandyFragment() {

    companion object {
        /**
         * isFullRatio tells that the strip lies over a full-screen preview; it is kept for the
         * layout only.
         */
        @JvmStatic
        @JvmOverloads
        fun create(filterManager: CandyFilterManager, callback: FilterCallback, isFullRatio: Boolean = false): FilterFragment {
            return FilterFragment().apply {
                this.filterManager = filterManager
                this.callback = callback
                this.isFullRatio = isFullRatio
            }
        }
    }

    interface FilterCallback {
        /** A filter was applied from the strip. */
        fun onApply()

        /** A favorite was removed; the host explains how to add one again. */
        fun onDismiss()

        /** The strip cannot show filters (no manager or an empty list). */
        fun onUnavailable()
    }

    private var filterManager: CandyFilterManager? = null
    private var callback: FilterCallback? = null
    private var isFullRatio = false
    private val disposables = CompositeDisposable()

    /** Adapter row of each entry of the manager's list, by list index. */
    private val rowOfIndex = ArrayList<Int>()
    private var adapter: FilterAdapter? = null
    private var recyclerView: RecyclerView? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_filter
    }

    override fun findViews(root: View) {
        recyclerView = root.findViewById(R.id.rv_filter)
    }

    override fun init() {
        val manager = filterManager
        // Without a manager or filters, no adapter is made and the host is told instead.
        if (manager == null || manager.list.isEmpty()) {
            callback?.onUnavailable()
            return
        }
        val layoutManager = FilterLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView?.layoutManager = layoutManager
        buildRows()
        // A position outside the list falls back to row 0, the store row.
        val selected = rowOfIndex.getOrElse(manager.currentPosition) { 0 }
        adapter = FilterAdapter(this, selected, object : FilterAdapter.FilterListener {
            override fun onStoreClick() {
                // The store hands a chosen filter back through request 1003 to the host activity.
                activity?.let {
                    it.startActivityForResult(android.content.Intent(it,
                            com.velvoro.camera.opposelfie.oppo.camera.oppocam.store.StoreActivity::class.java), 1003)
                }
            }

            override fun onPositionSelected(position: Int, anim: Boolean) {
                if (anim) {
                    layoutManager.smoothScrollToPosition(position)
                } else {
                    // The offset of a third of the width puts the row a third of the way in; the
                    // width is 0 before layout.
                    layoutManager.scrollToPositionWithOffset(position, (recyclerView?.width ?: 0) / 3)
                }
            }

            override fun onFilterClicked(item: FilterItem.ItemFilter, isCurrentSelection: Boolean) {
                if (isCurrentSelection) {
                    // null means nothing changed and nothing is saved. Otherwise added tells
                    // whether the filter became a favourite.
                    val added = manager.toggleFavorite(item.filter.getId()) ?: return
                    manager.saveFavorites()
                    // Favourites change the list, so rowOfIndex must be rebuilt before
                    // currentPosition is mapped to a row.
                    buildRows()
                    // The new rows are diffed in the background, so the selection is set as a
                    // position only; the rebind of every row shows it.
                    adapter?.selectedPosition = rowOfIndex.getOrElse(manager.currentPosition) { 0 }
                    adapter?.refreshItems()
                    if (!added) callback?.onDismiss()
                } else {
                    // slot is the filter's index in the manager's list, not its adapter row.
                    manager.selectIndex(item.slot)
                    callback?.onApply()
                }
            }

            override fun onFilterLongClick(filterType: Int): Boolean {
                return false
            }

            override fun getItems(): ArrayList<FilterItem> {
                return rows
            }
        })
        recyclerView?.adapter = adapter
        // Posted so the scroll runs after layout, when the width used for the offset is known.
        recyclerView?.post { adapter?.selectPosition(rowOfIndex.getOrElse(manager.currentPosition) { 0 }, false) }

        // Follows the filter the manager reports; a level of -1 is a preview outside the list.
        disposables.add(EventBus.getInstance().subscribe(CameraModels.FilterState::class.java, Consumer { state ->
            val level = state.level
            val selected = adapter?.selectedPosition ?: -1
            // Levels outside the list (such as -1) and a selection past the adapter's end are
            // ignored.
            if (level >= 0 && level < rowOfIndex.size && selected < (adapter?.itemCount ?: 0)) {
                adapter?.selectPosition(rowOfIndex[level], true)
            }
        }))
    }

    private var rows = ArrayList<FilterItem>()

    /**
     * Rows: the store row, then the list with a header before the favorites and before each
     * pack (a change of type between neighbours, the favorites being locked copies).
     */
    private fun buildRows() {
        val manager = filterManager ?: return
        val newRows = ArrayList<FilterItem>()
        rowOfIndex.clear()
        // The store row is always row 0, so list index i lands on row i + 1 or later.
        newRows.add(FilterItem.ItemStore())
        var lastKey = Int.MIN_VALUE
        for ((index, filter) in manager.list.withIndex()) {
            // All locked copies share key -2, so the favourites stay together and a header falls
            // between them and each pack. For example, [fav A, fav B, pack 1 X, pack 1 Y, pack 2
            // Z] gives store, A, B, header, X, Y, header, Z, and rowOfIndex [1, 2, 4, 5, 7].
            val key = if (filter.isLocked) -2 else filter.type
            if (key != lastKey && index > 0) {
                newRows.add(FilterItem.ItemSplit())
            }
            lastKey = key
            rowOfIndex.add(newRows.size)
            newRows.add(FilterItem.ItemFilter(filter, index))
        }
        // The adapter reads rows through getItems, so swapping in the new list is what it sees
        // next.
        rows = newRows
    }

    override fun onDestroy() {
        // The subscription ends with the fragment, and the favourites are saved once more.
        disposables.clear()
        filterManager?.saveFavorites()
        super.onDestroy()
    }
}
