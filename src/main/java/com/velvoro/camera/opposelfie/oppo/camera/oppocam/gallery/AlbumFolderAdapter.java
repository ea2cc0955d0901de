/*
 * Shows a list of album folders in a RecyclerView, one row per FilterItem with a Glide-loaded
 * thumbnail, a name taken from the description and a count taken from the level. The row whose
 * description matches the selected name is drawn in the active color and every other row in the
 * inactive color. updateFolders swaps in a new list and selection and rebinds every row. Taps and
 * long presses on a row's ripple background go to the registered OnItemClickListener. Each row
 * view created is kept through a weak reference so clearCache can recycle it and also empty
 * Glide's memory cache.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.ui.RippleImageView;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.ContextUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FilterItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for folder view.
 */
public class AlbumFolderAdapter extends RecyclerView.Adapter<AlbumFolderAdapter.FolderViewHolder> {
    /**
     * Both colors are resolved once in the constructor; binding only picks between them.
     */
    private int inactiveColor;
    private int activeColor;
    private ArrayList<FilterItem> folders;
    private Context context;
    private String selectedName;
    private DisplayMetrics metrics;
    private int itemWidth;
    /**
     * Weak references to every row view inflated by this adapter, handed to
     * BitmapUtil.recycleViews in clearCache; entries are added per created holder and never
     * removed here.
     */
    private List<WeakReference<View>> holders;
    /**
     * Rows are counter-rotated by this amount, so a rotation of 90 sets -90 on each bound row.
     */
    private int rotation;

    /**
     * The context is cast to Activity to read the display metrics, so only an Activity context
     * works here.
     */
    public AlbumFolderAdapter(Context context, ArrayList<FilterItem> folders, String selectedName, boolean itemWidthHard) {
        this.context = context;
        this.folders = folders;
        this.selectedName = selectedName;
        Resources res = context.getResources();
        this.activeColor = res.getColor(R.color.album_folder_color_active);
        this.inactiveColor = res.getColor(R.color.album_folder_color_inactive);
        metrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Screen width less two folder spacings, split into four; for example a 1080 px screen
        // with 16 px spacing gives (1080 - 32) / 4 = 262.
        itemWidth = (metrics.widthPixels - res.getDimensionPixelSize(R.dimen.image_folder_spacing) * 2) / 4;

        holders = new ArrayList<>();
    }

    @Override public void onBindViewHolder(FolderViewHolder holder, int position) {
        bindFolderViewHolder(holder, position);
    }

    @Override public AlbumFolderAdapter.FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource returned by getItemViewType, so it is inflated directly.
        return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    public void bindFolderViewHolder(FolderViewHolder holder, int position) {
        holder.container.setRotation(-rotation);

        // The click listener reads this tag to find which folder was tapped, so it must be reset
        // on every bind.
        holder.background.setTag(position);

        if (this.folders != null) {
            FilterItem entry = this.folders.get(position);

            // The item's title value is the load source handed to Glide; the transparent
            // placeholder shows until the image fades in.
            GlideApp.with(holder.itemView.getContext())
                .load(entry.getTitle())
                .apply(new RequestOptions().placeholder(R.drawable.transparent).centerCrop())
                .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                .into(holder.image);

            holder.title.setText(entry.getDescription());

            // Concatenating with an empty string turns the numeric level into text; passing the
            // int alone would be read as a string resource id.
            holder.count.setText("" + entry.getLevel());

            // Both branches set both colors so a recycled row never keeps the highlight of the
            // folder it showed before.
            if (this.selectedName != null && entry.getDescription().equals(this.selectedName)) {
                holder.title.setTextColor(this.activeColor);
                holder.count.setTextColor(this.activeColor);
            } else {
                holder.title.setTextColor(this.inactiveColor);
                holder.count.setTextColor(this.inactiveColor);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list counts as zero rows.
        return this.folders == null || this.folders.size() == 0 ? 0 : this.folders.size();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.folder_imageview;
    }

    /**
     * Replaces the list reference and the highlighted name together, then rebinds all rows, since
     * either change can alter any row.
     */
    public void updateFolders(ArrayList<FilterItem> folders, String selected) {
        this.folders = folders;
        this.selectedName = selected;
        notifyDataSetChanged();
    }

    /**
     * Recycles whatever row views are still alive and clears Glide's memory cache.
     */
    public void clearCache() {
        BitmapUtil.recycleViews(holders);
        GlideApp.get(context).clearMemory();
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView count;
        public View container;
        public ImageView image;
        public RippleImageView background;

        public FolderViewHolder(final View itemView) {
            super(itemView);

            container = itemView;
            // Rows are full width and a fixed 80 dp high, converted to pixels by
            // ScreenLayoutHelper.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenLayoutHelper.getInstance(context).dpToPx(80)));

            background = (RippleImageView) itemView.findViewById(R.id.btn_background);
            background.setRippleColor(0xFF77CDC9);
            background.setOnClickRippleListener(new OnClickRippleListener() {

                @Override public void onClickRipple(View view) {
                    // The folder is looked up by the tag set in bind, while the position argument
                    // given to the listener comes from getAdapterPosition.
                    int position = (int) view.getTag();
                    if (view instanceof RippleImageView) {
                        // One ripple callback serves both gestures; the view's long-press flag
                        // decides which listener method runs.
                        if (((RippleImageView) view).isLongPressed()) {
                            if (listener != null) {
                                listener.onItemLongClick(getAdapterPosition(), AlbumFolderAdapter.this.folders.get(position));
                            }
                        } else {
                            if (listener != null) {
                                listener.onItemClick(getAdapterPosition(), AlbumFolderAdapter.this.folders.get(position));
                            }
                        }
                    }
                }
            });

            image = (ImageView) itemView.findViewById(R.id.image_view);

            title = (TextView) itemView.findViewById(R.id.tv_folder);
            title.setTypeface(ContextUtil.getTypeface(itemView.getContext()));


            count = (TextView) itemView.findViewById(R.id.tv_folder_count);
            count.setTypeface(ContextUtil.getTypeface(itemView.getContext()));

            // Registered at creation time, not at bind time, so each holder appears once.
            holders.add(new WeakReference(itemView));
        }
    }

    /**
     * Stays null until set; with no listener, taps and long presses do nothing.
     */
    public OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position, FilterItem entry);

        void onItemLongClick(int position, FilterItem entry);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
