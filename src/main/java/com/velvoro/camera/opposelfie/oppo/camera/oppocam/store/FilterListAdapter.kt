/*
 * Binds the store's filter packs to item_store_filter rows and passes row taps back to the
 * Listener. The adapter keeps the list reference it gets at attach time. A change shows only if
 * the listener changes that same list and the adapter is notified, or if the adapter is attached
 * again.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.store

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R

/**
 * The store list: one row per filter pack with its name, tag, filter count and price (or "owned").
 * The items are read from the listener when the adapter is attached, so setting the adapter again
 * re-reads them (and their ownership).
 */
class FilterListAdapter(private val context: Context, private val listener: Listener) :
        RecyclerView.Adapter<FilterListAdapter.ItemViewHolder>() {

    interface Listener {
        fun onItemClick(storeItem: FilterItem)
        fun items(): ArrayList<FilterItem>
    }

    /**
     * Empty until the adapter is attached, so getItemCount reports 0 before that.
     */
    private var items: ArrayList<FilterItem> = ArrayList()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        items = listener.items()
        // Needed because the list is swapped after the RecyclerView may already have counted 0
        // rows.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_store_filter, parent, false))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        holder.nameView.text = item.itemName
        holder.tagView.text = item.itemTag
        // The pack's filter count is formatted into the filter_store_item_count string.
        holder.countView.text = context.getString(R.string.filter_store_item_count, item.itemCount)
        // Owned packs show the owned label in place of the price, and an unowned pack with
        // itemPrice 300 shows "300".
        holder.priceView.text = if (item.isOwned) context.getString(R.string.store_item_owned) else item.itemPrice.toString()
        // The click listener is replaced on every bind, so a recycled row always reports the item
        // it now shows.
        holder.itemView.setOnClickListener { listener.onItemClick(item) }
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tv_name)
        val tagView: TextView = itemView.findViewById(R.id.tv_tag)
        val countView: TextView = itemView.findViewById(R.id.tv_count)
        val priceView: TextView = itemView.findViewById(R.id.tv_price)
    }
}
