package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * One entry of a {@link FlexibleAdapter} list: its state flags, the layout it shows (also used as
 * its view type) and how its view holder is made and filled.
 */
public interface FlexibleItem<VH extends RecyclerView.ViewHolder> {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * A hidden item is not in the shown list; headers start hidden and are shown by the adapter.
     */
    boolean isHidden();

    void setHidden(boolean hidden);

    boolean isSelectable();

    void setSelectable(boolean selectable);

    boolean isDraggable();

    void setDraggable(boolean draggable);

    boolean isSwipeable();

    void setSwipeable(boolean swipeable);

    /**
     * The layout resource of the item's view; the adapter also uses it as the view type.
     */
    int getLayoutId();

    /**
     * Since the layout is the view type, a holder made by one item may be bound to any other item
     * with the same layout, so it must not keep per-item state.
     */
    VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    void bindItem(FlexibleAdapter adapter, VH holder, int position, List payloads);

    /**
     * Drops what the item holds (listeners, references) once the list is thrown away.
     */
    void release();
}
