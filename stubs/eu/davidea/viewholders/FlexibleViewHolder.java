// Stand-in for eu.davidea:flexible-adapter 5.x FlexibleViewHolder: a ViewHolder that reports
// clicks on its row to the adapter's OnItemClickListener.
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class FlexibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        super(view);
        this.mAdapter = adapter;
        if (adapter != null && adapter.mItemClickListener != null) {
            itemView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mAdapter != null && mAdapter.mItemClickListener != null) {
            // The listener's true or false answer is ignored here; the library uses a true answer
            // to toggle the row's activation.
            mAdapter.mItemClickListener.onItemClick(view, position);
        }
    }
}
