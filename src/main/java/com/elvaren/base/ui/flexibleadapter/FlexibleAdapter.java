package com.elvaren.base.ui.flexibleadapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * RecyclerView adapter over a list of {@link FlexibleItem}s. Each item gives its layout (used as
 * view type), makes its holder and binds it. On top of that the adapter
 * <ul>
 * <li>shows section headers: once {@link #prepareItems()} ran, the header of a sectionable item is
 * put in front of the first item that points at it,</li>
 * <li>keeps a selection of positions,</li>
 * <li>calls an {@link EndlessScrollListener} when binding comes near the end of the list,</li>
 * <li>fades items in while scrolling, as configured,</li>
 * <li>passes clicks on rows to its {@link OnItemClickListener} / {@link OnItemLongClickListener}.</li>
 * </ul>
 * The adapter keeps its own copy of the list it is given.
 */
public class FlexibleAdapter<T extends FlexibleItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        /**
         * @return true when the click was taken as a selection change
         */
        boolean onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    /**
     * Called when binding reaches the last items, to load the next page.
     */
    public interface EndlessScrollListener {
        void onLoadMore();
    }

    private static final String KEY_SELECTED = "FlexibleAdapter.selected";
    private static final long FADE_DURATION = 200L;

    /**
     * The adapter's own copy; getItems hands out only a read-only view of it.
     */
    private final List<T> items;
    /** One item per view type, to make holders of that type. */
    private final SparseArray<T> typeItems = new SparseArray<>();
    /**
     * Sorted, so tailSet gives every position from a start onward.
     */
    private final TreeSet<Integer> selected = new TreeSet<>();

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private EndlessScrollListener endlessListener;
    private T progressItem;
    private int endlessThreshold = 1;
    private boolean endlessLoading = false;

    private boolean headersShown = false;

    private boolean scrollAnimation = false;
    private boolean reverseScrollAnimation = false;
    private boolean entryAnimationOnly = false;
    private boolean startUpAnimation = false;
    private int lastAnimatedPosition = -1;
    private boolean scrolled = false;

    private float itemRotation = 0f;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener scrollWatcher = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dx != 0 || dy != 0) {
                scrolled = true;
            }
        }
    };

    /**
     * @param items     first items, copied
     * @param listeners an object implementing any of the listener interfaces, or null
     */
    public FlexibleAdapter(List<T> items, Object listeners) {
        // A copy, so later changes to the caller's list do not show here.
        this.items = items != null ? new ArrayList<T>(items) : new ArrayList<T>();
        addListener(listeners);
    }

    /**
     * Takes every listener interface the object implements.
     */
    public FlexibleAdapter<T> addListener(Object listener) {
        if (listener instanceof OnItemClickListener) {
            itemClickListener = (OnItemClickListener) listener;
        }
        if (listener instanceof OnItemLongClickListener) {
            itemLongClickListener = (OnItemLongClickListener) listener;
        }
        return this;
    }

    public boolean hasItemClickListener() {
        return itemClickListener != null;
    }

    public boolean hasItemLongClickListener() {
        return itemLongClickListener != null;
    }

    public boolean performItemClick(int position) {
        return itemClickListener != null && itemClickListener.onItemClick(position);
    }

    public boolean performItemLongClick(int position) {
        if (itemLongClickListener == null) {
            return false;
        }
        itemLongClickListener.onItemLongClick(position);
        return true;
    }

    /* Configuration */

    /**
     * Fade items in when they first come into view while scrolling.
     */
    public FlexibleAdapter<T> setScrollAnimationEnabled(boolean enabled) {
        scrollAnimation = enabled;
        return this;
    }

    /**
     * Also fade in items that come back into view when scrolling back.
     */
    public FlexibleAdapter<T> setReverseScrollAnimationEnabled(boolean enabled) {
        reverseScrollAnimation = enabled;
        return this;
    }

    /**
     * Fade each position in only the first time it is shown.
     */
    public FlexibleAdapter<T> setEntryAnimationOnly(boolean entryOnly) {
        entryAnimationOnly = entryOnly;
        return this;
    }

    /**
     * Fade in the items shown before the list was first scrolled, too.
     */
    public FlexibleAdapter<T> setStartUpAnimationEnabled(boolean enabled) {
        startUpAnimation = enabled;
        return this;
    }

    /**
     * Shows section headers from now on and puts the headers of the current items in place.
     */
    public void prepareItems() {
        headersShown = true;
        if (insertHeaders()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Rotation the item views are drawn with (the device orientation).
     */
    public void setItemRotation(float rotation) {
        itemRotation = rotation;
    }

    public float getItemRotation() {
        return itemRotation;
    }

    /* Items */

    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * @return the item, or null for a position outside the list
     */
    public T getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public int getPosition(T item) {
        return items.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the shown items with a copy of the given list (plus headers when shown); the
     * selection is dropped, since its positions no longer apply.
     */
    public void updateDataSet(List<T> newItems) {
        // Header items leaving the list are marked hidden; insertHeaders marks the ones it puts
        // back visible.
        hideHeaders(items);
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        selected.clear();
        lastAnimatedPosition = -1;
        // Clearing this drops a load-more request still posted for the old data, and lets the new
        // data ask again.
        endlessLoading = false;
        insertHeaders();
        notifyDataSetChanged();
    }

    public void addItems(int position, List<T> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }
        // Clipped into the list, e.g. position 10 on 4 items becomes 4.
        position = Math.max(0, Math.min(position, items.size()));
        int before = items.size();
        items.addAll(position, newItems);
        insertHeaders();
        // Counts inserted headers too, e.g. 3 items with one new header makes 4.
        int added = items.size() - before;
        shiftSelection(position, added);
        notifyItemRangeInserted(position, added);
    }

    public void removeItem(int position) {
        removeRange(position, 1);
    }

    /**
     * Removes count items from position on (clipped to the list).
     */
    public void removeRange(int position, int count) {
        if (position < 0 || position >= items.size() || count <= 0) {
            return;
        }
        int end = Math.min(items.size(), position + count);
        // A view of the list, so clearing it removes the range from items.
        List<T> removed = items.subList(position, end);
        hideHeaders(removed);
        removed.clear();
        for (int p = position; p < end; p++) {
            selected.remove(p);
        }
        // Later positions move down by the removed count, e.g. removing 2 to 4 (end 5) turns a
        // selected 7 into 4.
        shiftSelection(end, position - end);
        notifyItemRangeRemoved(position, end - position);
    }

    /**
     * Removes every item.
     */
    public void clear() {
        // Taken before clearing, for the removal notice.
        int count = items.size();
        hideHeaders(items);
        items.clear();
        selected.clear();
        lastAnimatedPosition = -1;
        notifyItemRangeRemoved(0, count);
    }

    private void hideHeaders(List<T> list) {
        for (T item : list) {
            if (item instanceof IHeader) {
                item.setHidden(true);
            }
        }
    }

    /**
     * Puts each missing header in front of the first item of its section.
     *
     * @return whether anything was inserted
     */
    private boolean insertHeaders() {
        if (!headersShown) {
            return false;
        }
        // Headers are matched by reference, not by equals.
        Map<Object, Boolean> present = new IdentityHashMap<>();
        for (T item : items) {
            if (item instanceof IHeader) {
                present.put(item, Boolean.TRUE);
            }
        }
        boolean inserted = false;
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            if (!(item instanceof ISectionable)) {
                continue;
            }
            IHeader header = ((ISectionable) item).getHeader();
            if (header == null || present.containsKey(header)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            T headerItem = (T) header;
            // The header goes before the first item that names it; the extra i++ steps past that
            // item, now one further on.
            items.add(i, headerItem);
            header.setHidden(false);
            present.put(header, Boolean.TRUE);
            inserted = true;
            i++;
        }
        return inserted;
    }

    /* Selection */

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public void addSelection(int position) {
        // Positions outside the list are ignored; a restored selection loses positions the current
        // list no longer has.
        if (position >= 0 && position < items.size()) {
            selected.add(position);
        }
    }

    public void removeSelection(int position) {
        selected.remove(position);
    }

    public int getSelectedItemCount() {
        return selected.size();
    }

    /**
     * Moves selected positions from start on by delta.
     */
    private void shiftSelection(int start, int delta) {
        if (delta == 0 || selected.isEmpty()) {
            return;
        }
        List<Integer> moved = new ArrayList<>(selected.tailSet(start));
        selected.removeAll(moved);
        for (int p : moved) {
            // Positions that would move below 0 are dropped.
            if (p + delta >= 0) {
                selected.add(p + delta);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saved in ascending order.
        outState.putIntegerArrayList(KEY_SELECTED, new ArrayList<>(selected));
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Integer> saved = savedInstanceState.getIntegerArrayList(KEY_SELECTED);
        if (saved != null) {
            selected.clear();
            for (int p : saved) {
                addSelection(p);
            }
        }
    }

    /* Endless scroll */

    /**
     * @param progressItem an item shown at the end while the next page loads, or null
     */
    public void setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        this.endlessListener = listener;
        this.progressItem = progressItem;
    }

    /**
     * How many items before the end binding asks for more.
     */
    public void setEndlessScrollThreshold(int threshold) {
        // At least 1; e.g. threshold 3 on 20 items asks once position 17 or later binds.
        endlessThreshold = Math.max(1, threshold);
    }

    /**
     * Ends the running load-more, so the next approach to the end asks again.
     */
    public void onLoadMoreComplete() {
        endlessLoading = false;
        if (progressItem != null) {
            int position = items.indexOf(progressItem);
            if (position >= 0) {
                items.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    private void checkEndless(int position) {
        if (endlessListener == null || endlessLoading) {
            return;
        }
        if (position < items.size() - endlessThreshold) {
            return;
        }
        // Binding the progress item itself does not ask again.
        if (progressItem != null && items.get(position) == progressItem) {
            return;
        }
        // Set before posting, so binds made before the request runs do not ask a second time.
        endlessLoading = true;
        // The list must not change while the RecyclerView binds, so the request is posted.
        Runnable request = new Runnable() {
            @Override
            public void run() {
                // a request made for a data set that updateDataSet has since replaced is dropped
                if (!endlessLoading) {
                    return;
                }
                // Adds the progress item only once, at the end.
                if (progressItem != null && !items.contains(progressItem)) {
                    items.add(progressItem);
                    notifyItemInserted(items.size() - 1);
                }
                if (endlessListener != null) {
                    endlessListener.onLoadMore();
                }
            }
        };
        if (recyclerView != null) {
            recyclerView.post(request);
        } else {
            // Not attached to a RecyclerView, so nothing is binding and the request runs at once.
            request.run();
        }
    }

    /* Animation */

    /**
     * Marks the view as selected or not and, as configured, fades it in.
     */
    public void animateView(View view, int position, boolean selected) {
        view.setActivated(selected);
        if (shouldAnimate(position)) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(FADE_DURATION).start();
        } else {
            // A recycled view may still be half faded in from its earlier use.
            view.animate().cancel();
            view.setAlpha(1f);
        }
    }

    private boolean shouldAnimate(int position) {
        if (!scrollAnimation) {
            return false;
        }
        // Advanced even when no fade follows, so items shown before the first scroll count as
        // already seen.
        boolean firstTime = position > lastAnimatedPosition;
        if (firstTime) {
            lastAnimatedPosition = position;
        }
        if (!scrolled && !startUpAnimation) {
            return false;
        }
        if (firstTime) {
            return true;
        }
        // Already-seen positions fade only with reverse animation on and entry-only off.
        return reverseScrollAnimation && !entryAnimationOnly;
    }

    /* RecyclerView.Adapter */

    @Override
    public int getItemViewType(int position) {
        T item = items.get(position);
        int type = item.getLayoutId();
        typeItems.put(type, item);
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T item = typeItems.get(viewType);
        if (item == null) {
            // Reached only for a view type this adapter's getItemViewType did not return.
            throw new IllegalStateException("No item for view type " + viewType);
        }
        return item.createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        T item = items.get(position);
        item.bindItem(this, holder, position, payloads);
        // Runs after binding, so the load request sees the position just bound.
        checkEndless(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for posting load-more requests outside binding.
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollWatcher);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(scrollWatcher);
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
