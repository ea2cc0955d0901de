package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * An item that belongs to a section with a header.
 */
public interface ISectionable<VH extends RecyclerView.ViewHolder, H extends IHeader> extends FlexibleItem<VH> {

    /**
     * The header this item sits under, shared by every item of its section.
     */
    H getHeader();

    void setHeader(H header);
}
