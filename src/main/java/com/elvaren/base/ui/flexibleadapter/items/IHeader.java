package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A section header. Items of the section point at it through {@link ISectionable}; the adapter
 * shows it in front of the first of them.
 */
public interface IHeader<VH extends RecyclerView.ViewHolder> extends FlexibleItem<VH> {
}
