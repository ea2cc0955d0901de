/*
 * Shows the filter settings list from the rows the listener gives when the adapter is made. Each
 * row kind maps to its own layout id, which also serves as the view type. A tap on a filter row
 * goes to select. select moves the `selected` flag onto that row, refreshes the rows whose flag
 * changed and reports the row's filter to the listener.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui

import android.graphics.Color
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.CandyFilter

/**
 * List of the filter settings screen: pack headers and filter rows, as the listener gives them.
 * One filter row at a time is selected; tapping a row selects it and reports its filter.
 */
class PackAdapter(private val fragment: Fragment, private val listener: Listener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Selection flags are written on these row objects, and rows are looked up here by adapter
     * position.
     */
    private var items: ArrayList<FilterSettingItem> = listener.getItems()

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is FilterSettingItem.ItemSplit -> R.layout.item_filter_split
            is FilterSettingItem.ItemFilter -> R.layout.item_filter_filter
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        // Any view type other than the header layout gets a filter holder.
        return if (viewType == R.layout.item_filter_split) SplitViewHolder(view) else FilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is SplitViewHolder && item is FilterSettingItem.ItemSplit) {
            holder.nameView.text = item.name
        } else if (holder is FilterViewHolder && item is FilterSettingItem.ItemFilter) {
            holder.bind(item)
            holder.itemView.setOnClickListener {
                // The position is read when the tap happens, not when the row was bound. A
                // detached holder gives -1, which select's range check drops.
                select(holder.adapterPosition)
            }
        }
    }

    /** Moves the selection to the filter row at position and reports its filter. */
    private fun select(position: Int) {
        if (position < 0 || position >= items.size) return
        val item = items[position] as? FilterSettingItem.ItemFilter ?: return
        // Clears the flag on every other row. Tapping the row that is already selected keeps it
        // selected and still reports its filter.
        for (i in items.indices) {
            if (items[i].selected && i != position) {
                items[i].selected = false
                notifyItemChanged(i)
            }
        }
        item.selected = true
        notifyItemChanged(position)
        listener.onItemSelected(item.filter)
    }

    private inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbView: ImageView = itemView.findViewById(R.id.iv_filter)
        private val nameView: TextView = itemView.findViewById(R.id.tv_filter)
        private val selView: ImageView = itemView.findViewById(R.id.iv_sel)
        private val favorView: ImageView = itemView.findViewById(R.id.iv_favor)

        fun bind(item: FilterSettingItem.ItemFilter) {
            // Rebuilt as a FilterItem.ItemFilter with the same filter and slot, only to get its
            // thumbnail resource and favorite flag.
            val row = FilterItem.ItemFilter(item.filter, item.slot)
            Glide.with(fragment).load(row.getThumbResId(itemView.context)).into(thumbView)
            nameView.text = item.filter.name
            // filter.color must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise
            // it throws.
            nameView.setBackgroundColor(Color.parseColor(item.filter.color))
            // Holders are recycled, so both marks are set on every bind.
            selView.visibility = if (item.selected) View.VISIBLE else View.GONE
            favorView.visibility = if (row.isFavorite) View.VISIBLE else View.GONE
        }
    }

    private class SplitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tv_name)
    }

    interface Listener {
        fun getItems(): ArrayList<FilterSettingItem>
        fun onItemSelected(item: CandyFilter)
    }
}
