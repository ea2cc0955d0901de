package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Base item keeping the state flags; subclasses give the layout, the holder and the binding.
 * An item starts enabled, shown and selectable, and is neither draggable nor swipeable.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements FlexibleItem<VH> {

    /**
     * The setters below only store the flag; nothing here tells the adapter about a change.
     */
    protected boolean enabled = true;
    protected boolean hidden = false;
    protected boolean selectable = true;
    protected boolean draggable = false;
    protected boolean swipeable = false;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public boolean isDraggable() {
        return draggable;
    }

    @Override
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean isSwipeable() {
        return swipeable;
    }

    @Override
    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    /**
     * Nothing to drop by default.
     */
    @Override
    public void release() {
    }
}
