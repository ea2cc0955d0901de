/*
 * Shows a horizontal strip of filter thumbnails with optional split and store entries, and tracks
 * which one is selected. Items come from the listener's getItems through a LiveData, which hands
 * each new list to ListAdapter's diffing; the view type of each position is the layout resource of
 * its item subclass. Selection lives in selectedPosition and in each item's selected flag, and the
 * two are changed together in updateSelection. Clicks, long clicks and selection changes are
 * passed back through FilterListener, which also supplies the list.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.graphics.Color
import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.elvaren.base.ui.ScaleConstraintLayout
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R

class FilterAdapter(owner: LifecycleOwner,
                    var selectedPosition: Int,
                    val listener: FilterListener)
    : ListAdapter<FilterItem, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<FilterItem>() {
    /**
     * Items count as the same when their type matches, so all split entries share one identity
     * (-1), as do all store entries (-3).
     */
    override fun areItemsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean {
        return oldItem.type == newItem.type
    }

    override fun areContentsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean {
        // Returning false means every item that matches across two lists is rebound on each
        // submit, so bind state and click positions are refreshed every time.
        return false
    }
})
{
    private val liveItems: MutableLiveData<ArrayList<FilterItem>> = MutableLiveData()

    init {
        // The observer is tied to owner, so submitList runs only while that owner is active; a
        // value set earlier is delivered once it becomes active again.
        liveItems.observe(owner, Observer<ArrayList<FilterItem>> {
            it?.also {
                submitList(it)
            }
        })
    }

    fun refreshItems() {
        // Setting value directly rather than posting it means this must be called on the main
        // thread.
        liveItems.value = listener.getItems()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Loads the list as soon as the adapter is attached, so the caller does not need to fill
        // it first.
        refreshItems()

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type is itself a layout resource id, so it can be inflated directly; inflating
        // with no parent means the layout's root layout params are not applied.
        val view = LayoutInflater.from(parent.context).inflate(viewType, null, false)

        return when (viewType) {
            // Split holders carry no state and get no binding in onBindViewHolder; anything
            // unknown falls back to a filter holder.
            R.layout.item_filter_filter -> FilterViewHolder(view)
            R.layout.item_filter_split -> SplitViewHolder(view)
            R.layout.item_filter_store -> StoreViewHolder(view)
            else -> {
                FilterViewHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // This must stay in step with onCreateViewHolder, because the type returned here is
            // the layout that gets inflated.
            getItem(position) is FilterItem.ItemFilter -> R.layout.item_filter_filter
            getItem(position) is FilterItem.ItemSplit -> R.layout.item_filter_split
            getItem(position) is FilterItem.ItemStore -> R.layout.item_filter_store
            else -> R.layout.item_filter_filter
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is FilterViewHolder) {
            (getItem(position) as FilterItem.ItemFilter).also { item ->
                holder.bind(getItem(position), selectedPosition)
                // The position is captured at bind time, and the click reports whether that
                // position was already the selected one, so the listener can tell a re-tap apart
                // from a new choice.
                holder.button.setOnClickListener {
                    listener.onFilterClicked(item, selectedPosition == position)
                }
                holder.button.setOnLongClickListener {
                    // The listener's return value decides whether the long click is consumed.
                    listener.onFilterLongClick(item.type)
                }
            }

        } else if (holder is StoreViewHolder) {
            holder.button.setOnClickListener {
                listener.onStoreClick()
            }
        }
    }

    fun getFilterKey(position: Int): Int {
        // Gives 99 for locked items and the group for all others, or -1 for split, store or
        // unknown positions.
        return (getItem(position) as? FilterItem.ItemFilter)?.let {
            if (it.isHot)
                99
            else
                it.group
        } ?: -1
    }

    // Scans in order and returns the first unlocked filter whose group equals key, or -1. Locked
    // items are skipped, so a key of 99 from getFilterKey only matches an unlocked item whose
    // group is 99.
    fun findPositionByKey(key: Int): Int {
        repeat(itemCount) { idx ->
            (getItem(idx) as? FilterItem.ItemFilter)?.also {
                if (it.isHot) {
                    return@also
                }
                if (it.group == key) {
                    return idx
                }
            }
        }
        return -1
    }

    fun selectWithoutNotify(position: Int) {
        // A position outside 0 to itemCount-1 is ignored and leaves the selection unchanged, which
        // also covers an empty list.
        if (position in 0..(itemCount-1)) {
            val previous = selectedPosition
            selectedPosition = position
            // The flags change but no rows are redrawn; the new state appears only on the next
            // bind.
            updateSelection(previous, selectedPosition, false)
        }
    }

    fun selectPosition(position: Int, scroll: Boolean) {
        if (position in 0..(itemCount-1)) {
            val previous = selectedPosition
            selectedPosition = position
            // The adapter redraws both rows before the listener hears of the change, so the
            // listener sees the new selection.
            updateSelection(previous, selectedPosition, true)
            listener.onPositionSelected(position, scroll)
        }
    }

    private fun updateSelection(from: Int, to: Int, notify: Boolean) {
        // Both indices are read with getItem, so from must still be a valid index in the current
        // list.
        getItem(from).selected = false
        getItem(to).selected = true
        if (notify) {
            notifyItemChanged(from)
            notifyItemChanged(to)
        }
    }

    private class FilterViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {

        private val thumbView: ImageView = itemView.findViewById(R.id.iv_filter)
        private val nameView: TextView = itemView.findViewById(R.id.tv_filter)
        private val selView: ImageView = itemView.findViewById(R.id.iv_sel)
        private val favorView: ImageView = itemView.findViewById(R.id.iv_favor)
        val button: ScaleConstraintLayout = itemView.findViewById(R.id.btn_filter)

        fun bind(item: FilterItem, position: Int) {

            if (item !is FilterItem.ItemFilter) {
                return
            }

            // Thumbnails skip the memory cache and use only the disk cache. The load is cleared
            // when the view detaches and waits for layout before it is sized.
            Glide.with(itemView.context).load(item.getThumbResId(itemView.context))
                    .apply(RequestOptions().skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .fitCenter())
                    .into(thumbView).clearOnDetach()
                    .waitForLayout()
            nameView.text = item.name
            // Color.parseColor throws on a string it cannot parse, so the color must be in a form
            // such as #RRGGBB.
            selView.setBackgroundColor(Color.parseColor(item.color))
            nameView.setBackgroundColor(Color.parseColor(item.color))
            if (item.isFavorite) {
                favorView.visibility = View.VISIBLE
            } else {
                favorView.visibility = View.GONE
            }

            // The position parameter is the adapter's selected position, so the indicator shows
            // only on the row whose layout position matches it.
            if (layoutPosition == position) {
                selView.visibility = View.VISIBLE
            } else {
                selView.visibility = View.GONE
            }
        }
    }

    private class StoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val button: ScaleConstraintLayout = itemView.findViewById(R.id.btn_store)
    }

    private class SplitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    // getItems is called on every refresh and its result is submitted as the new list.
    interface FilterListener {
        fun onStoreClick()
        fun onPositionSelected(position: Int, anim: Boolean)
        fun onFilterClicked(item: FilterItem.ItemFilter, isCurrentSelection: Boolean)
        fun onFilterLongClick(filterType: Int): Boolean
        fun getItems(): ArrayList<FilterItem>
    }
}
