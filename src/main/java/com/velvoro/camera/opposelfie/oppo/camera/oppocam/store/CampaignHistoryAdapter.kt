/*
 * Shows the reward history as RecyclerView rows, one per CampaignHistoryItem, each giving its
 * title, date and reward text. Each view holder inflates item_campaign_history once, and binding
 * only copies the three strings of the item at that position.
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
 * Rows of the reward history; the rows are read from the provider each time they are counted or
 * bound, so a list filled later shows after notifyDataSetChanged.
 */
class CampaignHistoryAdapter(context: Context, private val provider: ItemsProvider) :
        RecyclerView.Adapter<CampaignHistoryAdapter.HistoryViewHolder>() {

    /**
     * The provider must return a list of the same size for getItemCount and onBindViewHolder
     * between notifications, since a position counted against one list and bound against a shorter
     * one is out of range.
     */
    interface ItemsProvider {
        fun items(): ArrayList<CampaignHistoryItem>
    }

    private val inflater = LayoutInflater.from(context)

    /**
     * An empty list from the provider shows no rows.
     */
    override fun getItemCount(): Int = provider.items().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        return HistoryViewHolder(inflater.inflate(R.layout.item_campaign_history, parent, false))
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val item = provider.items()[position]
        holder.titleView.text = item.title
        holder.dateView.text = item.date
        holder.rewardView.text = item.reward
    }

    /**
     * Looks up the three text views once when the row is created, so each bind only sets their
     * text.
     */
    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val dateView: TextView = itemView.findViewById(R.id.tv_date)
        val rewardView: TextView = itemView.findViewById(R.id.tv_reward)
    }
}
