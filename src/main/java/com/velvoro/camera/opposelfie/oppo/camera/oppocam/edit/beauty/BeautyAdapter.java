/*
 * Shows a row of beauty options in a RecyclerView, with an extra "off" row at position 0 ahead of
 * the items, so row n shows items[n-1]. Each bind reads a per-position lock flag from the default
 * shared preferences, highlights the row that matches selectedIndex, and sets a click handler.
 * Clicks go to the listener, which can refuse a change of selection. When a change goes through,
 * the old and new rows are rebound so their highlights swap. unlock writes the same preference key
 * that bindItem reads.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

import java.util.ArrayList;

public class BeautyAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<BeautyItem> items;
    private String lockKeyPrefix;
    /**
     * Adapter position of the highlighted row; 0 is the off row, so the list starts with nothing
     * applied.
     */
    private int selectedIndex = 0;
    private BeautyAdapter.OnBeautyItemListener listener;

    public BeautyAdapter(Context context, ArrayList<BeautyItem> items, String prefix, BeautyAdapter.OnBeautyItemListener listener) {
        this.context = context;
        this.items = items;
        lockKeyPrefix = prefix;
        this.listener = listener;
    }

    /**
     * Only stores the index and asks for no rebind, so the caller must refresh the rows for the
     * new highlight to show.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /** Marks the item at this position unlocked, under this adapter's key prefix. */
    public void unlock(int position) {
        // The key is prefix + "lock" + position, e.g. prefix "face" and position 5 give
        // "facelock5"; bindItem reads this key with a default of true.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(lockKeyPrefix + "lock" + position, false).apply();
    }

    @Override
    public int getItemCount() {
        // One extra row for the off button: 5 items give 6 rows, and a null list gives none.
        return items != null ? items.size() + 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns an ItemViewHolder, whatever the
        // view type.
        bindItem((ItemViewHolder) holder, position);
    }

    @NonNull
    public ItemViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_abs, parent, false);
        return new ItemViewHolder(view);
    }

    public void bindItem(@NonNull ItemViewHolder holder, int position) {

        boolean locked = false;

        // Rows 0 to 3 are never locked; from row 4 on, an item counts as locked until unlock has
        // stored false for its position.
        if (position > 3) {
            locked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(lockKeyPrefix + "lock" + position, true);
        }

        // Only the off row sets the label color; other rows keep whatever color the inflated
        // layout or a recycled holder had.
        if (position == 0) {
            holder.offButton.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
            holder.reshapeIcon.setVisibility(View.GONE);
            holder.offIcon.setColorFilter(selectedIndex == position ? 0xff1ed8c5 : 0);
            holder.label.setTextColor(selectedIndex == position ? 0x801ed8c5 : 0xff454545);
        } else {
            holder.offButton.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);

            // Shifted by one because row 0 has no item: row 1 shows items[0].
            GlideApp.with(holder.icon)
                    .load(items.get(position - 1).getIconResId())
                    .apply(new RequestOptions().circleCrop())
                    .into(holder.icon);

            if (selectedIndex == position) {
                holder.icon.setColorFilter(0x801ed8c5);
            } else {
                holder.icon.setColorFilter(0);
            }
            holder.reshapeIcon.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
        }

        holder.lockIcon.setVisibility(locked ? View.VISIBLE : View.GONE);

        // The lock state and position are captured at bind time, so a click uses them as they were
        // when the row was last bound.
        boolean finalLocked = locked;
        holder.itemView.setOnClickListener(v -> handleClick(finalLocked, position, v));
    }

    /**
     * Does nothing without a listener. A locked row is selected without asking the listener and is
     * then reported through onSelected. An unlocked row other than the current one moves the
     * selection only when onSelectRequested returns true. Tapping the row that is already selected
     * calls onReselected, except for the off row.
     */
    private void handleClick(boolean locked, int position, View v) {
        if (listener != null) {
            if (locked) {
                int beforeIndex = selectedIndex;
                selectedIndex = position;
                // Both the previous and the new row are rebound so one loses its highlight and the
                // other gains it; e.g. going from 2 to 5 refreshes rows 2 and 5.
                notifyItemChanged(beforeIndex);
                notifyItemChanged(selectedIndex);
                listener.onSelected(position);

            } else if (selectedIndex != position) {
                if (listener.onSelectRequested(position)) {
                    int beforeIndex = selectedIndex;
                    selectedIndex = position;
                    notifyItemChanged(beforeIndex);
                    notifyItemChanged(selectedIndex);
                }

            } else if (position != 0) {
                listener.onReselected();
            }
        }
    }

    /**
     * Callbacks used by handleClick; onSelectRequested returning false leaves the selection where
     * it was.
     */
    public interface OnBeautyItemListener {
        boolean onSelectRequested(int position);
        void onReselected();
        void onSelected(int position);
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon, offIcon, reshapeIcon, lockIcon;
        private ConstraintLayout offButton;
        private TextView label;

        public ItemViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.tv_off);
            icon = (ImageView) itemView.findViewById(R.id.iv_abs);
            offIcon = (ImageView) itemView.findViewById(R.id.iv_off);
            offButton = (ConstraintLayout) itemView.findViewById(R.id.btn_off);
            reshapeIcon = (ImageView) itemView.findViewById(R.id.iv_reshape);
            lockIcon = (ImageView) itemView.findViewById(R.id.iv_lock);
        }
    }
}
