package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Base header item. A header starts hidden and is neither selectable nor draggable; the adapter
 * marks it shown while it is in the list. It is not enabled either: it is no content item, so
 * lists built from the shown items (the album's detail pager) leave it out.
 */
public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH>
        implements IHeader<VH> {

    /**
     * Draggable and swipeable keep the false defaults of the base class; only these three flags
     * are turned around.
     */
    public AbstractHeaderItem() {
        setHidden(true);
        setSelectable(false);
        setEnabled(false);
    }
}
