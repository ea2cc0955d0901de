// Stand-in for eu.davidea:flexible-adapter 5.x FlexibleAdapter (5.1.0 is androidx-only and cannot
// join the support RecyclerView): a plain RecyclerView adapter over IFlexible items with the
// members the home feature list calls. The view type of an item is its layout resource.
package eu.davidea.flexibleadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        /** @return true if the click was handled */
        boolean onItemClick(View view, int position);
    }

    /** Items shown, headers included once they are displayed. */
    private final List<IFlexible> items;

    public OnItemClickListener mItemClickListener;

    public FlexibleAdapter(List<T> items, Object listeners) {
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
        if (listeners instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listeners;
        }
    }

    /**
     * When true, each section header is placed above the first item that belongs to it.
     */
    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        if (displayHeaders) {
            List<IHeader> shown = new ArrayList<>();
            for (IFlexible item : items) {
                if (item instanceof IHeader) {
                    shown.add((IHeader) item);
                }
            }
            for (int i = 0; i < items.size(); i++) {
                IFlexible item = items.get(i);
                if (item instanceof ISectionable) {
                    IHeader header = ((ISectionable) item).getHeader();
                    if (header != null && !shown.contains(header)) {
                        shown.add(header);
                        items.add(i, header);
                        i++;
                    }
                }
            }
            notifyDataSetChanged();
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public T getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return (T) items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Counts the items whose view type (layout) is one of the given ones. */
    public int getItemCountOfTypes(Integer... viewTypes) {
        List<Integer> types = Arrays.asList(viewTypes);
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (types.contains(getItemViewType(i))) {
                count++;
            }
        }
        return count;
    }

    /** Inserts the item at the position, clamped to the list bounds. */
    public boolean addItem(int position, T item) {
        if (item == null) {
            return false;
        }
        int at = Math.max(0, Math.min(position, items.size()));
        items.add(at, item);
        notifyItemInserted(at);
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getLayoutRes();
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (IFlexible item : items) {
            if (item.getLayoutRes() == viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
                return item.createViewHolder(view, (FlexibleAdapter<IFlexible>) (FlexibleAdapter) this);
            }
        }
        throw new IllegalStateException("No item for view type " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        items.get(position).bindViewHolder((FlexibleAdapter<IFlexible>) (FlexibleAdapter) this, holder, position, payloads);
    }
}
