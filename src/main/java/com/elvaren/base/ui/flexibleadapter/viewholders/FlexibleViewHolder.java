package com.elvaren.base.ui.flexibleadapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

/**
 * View holder of the flexible adapter: passes clicks and long clicks on the item view to the
 * adapter's listeners, with the holder's adapter position.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    protected final FlexibleAdapter adapter;
    /**
     * Set for header rows.
     */
    protected final boolean stickyHeader;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    /**
     * The click listeners are attached here only, so listeners added to the adapter after this
     * holder exists do not reach it.
     */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.adapter = adapter;
        this.stickyHeader = stickyHeader;
        // Only rows of an adapter with listeners take clicks, so rows of a plain list leave touches
        // to their own views.
        if (adapter != null && adapter.hasItemClickListener()) {
            getContentView().setOnClickListener(this);
        }
        if (adapter != null && adapter.hasItemLongClickListener()) {
            getContentView().setOnLongClickListener(this);
        }
    }

    /**
     * The view the item is drawn in.
     */
    public View getContentView() {
        return itemView;
    }

    public boolean isStickyHeader() {
        return stickyHeader;
    }

    @Override
    public void onClick(View view) {
        // NO_POSITION while the holder is being removed or the data has changed and the layout has
        // not caught up; such a click is dropped.
        int position = getAdapterPosition();
        if (adapter != null && position != RecyclerView.NO_POSITION) {
            adapter.performItemClick(position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getAdapterPosition();
        if (adapter != null && position != RecyclerView.NO_POSITION) {
            return adapter.performItemLongClick(position);
        }
        // False leaves the long press unconsumed.
        return false;
    }
}
