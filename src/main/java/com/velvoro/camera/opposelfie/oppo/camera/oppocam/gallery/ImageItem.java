/*
 * A selectable grid cell that FlexibleAdapter places in a section under an AlbumHeaderItem.
 * groupKey is its identity in equals, and the value -1 marks a placeholder that shows a loading
 * spinner instead of a thumbnail. bindItem applies the adapter's selection animation and rotation,
 * loads the thumbnail through Glide at the holder's square cell size, shows the check mark, and
 * for videos formats the duration. Both holders compute the cell size from the screen width once,
 * when they are created. Taps reach OnDetailListener through ImageItemClickListener, which reads
 * the package-private clickListener field.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.ContextUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.RotateImageView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.circleprogress.CandyCircleProgress;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

import java.util.List;

/**
 * A grid cell for one photo or video in the album list; duration of -1 means a photo, any
 * value above -1 means a video and picks the video layout and holder.
 */
public class ImageItem extends AbstractFlexibleItem<FlexibleViewHolder>
        implements SelectableItem,
        ISectionable<FlexibleViewHolder, AlbumHeaderItem> {
    /**
     * -1 marks a placeholder: the spinner shows and no image is loaded.
     */
    public int groupKey = 0;
    public String path;
    /**
     * Must parse as a long, because bindItem turns it into the Glide cache signature; a null or
     * non-numeric value makes Long.parseLong throw.
     */
    public String dateTaken;
    public String bucketName;
    public String title;
    public int flags;
    /**
     * Starting at -1 makes a new item a photo until a duration is set.
     */
    public long duration = -1;
    public int thumbSize;
    /**
     * Shows the "new" badge on the next bind.
     */
    public boolean isNew = false;
    public int orderIndex;
    /**
     * The check mark shows only when this is true and FragmentGridAlbum.sEnabled is on.
     */
    public boolean checked = false;
    public boolean selectable;
    /** Set while the item is marked in the grid. */
    public boolean highlighted;
    /** Set once the item was shown in the detail view. */
    public boolean viewed;
    /** Album the item was listed under, if any. */
    public String album;
    public int index;
    /** Second title line shown with the item in the detail view. */
    public String titleD;
    /** Video frame size and rotation in degrees (videos only). */
    public int width;
    public int height;
    public int rotation;
    /**
     * Package-private so ImageItemClickListener can read it at click time.
     */
    OnDetailListener clickListener;
    public AlbumHeaderItem header;
    /**
     * Stored only through setPosition; binding does not update it.
     */
    private int position;
    private String sectionTitle;

    public ImageItem(int groupKey) {
        this.groupKey = groupKey;
    }

    public ImageItem(int groupKey, AlbumHeaderItem header) {
        this(groupKey);
        this.header = header;
    }

    /**
     * Only groupKey counts, so two items with the same key are equal whatever their paths,
     * including any two placeholders.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageItem) {
            ImageItem ii = (ImageItem) o;
            return groupKey == ii.groupKey;
        }
        return false;
    }

    @Override
    public AlbumHeaderItem getHeader() {
        return header;
    }

    @Override
    public void setHeader(AlbumHeaderItem header) {
        this.header = header;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }


    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    /**
     * getLayoutId and createViewHolder use the same duration test, so a layout and its
     * holder type always agree.
     */
    @Override
    public int getLayoutId() {
        if (duration > -1) {
            return R.layout.select_album_video;
        }
        return R.layout.select_album_image;
    }

    @Override
    public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        if (duration > -1) {
            return new VideoViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
        } else {
            return new ImageViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
        }
    }

    public int getGroupKey() {
        return groupKey;
    }

    @Override
    public void bindItem(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        // The adapter animates the cell into or out of its selected look depending on whether this
        // position is selected.
        if (adapter.isSelected(position)) {
            adapter.animateView(holder.itemView, position, true);
        } else {
            adapter.animateView(holder.itemView, position, false);
        }
        // Every bind applies the adapter's current item rotation to the whole cell.
        holder.itemView.setRotation(adapter.getItemRotation());

        ImageView thumbnail;
        ImageView checkedIcon;
        int thumbSize;
        // The two holder types share no common fields, so thumbnail, check icon, size, badge and
        // spinner are pulled from each one separately.
        if (holder instanceof VideoViewHolder) {
            thumbSize = ((VideoViewHolder) holder).thumbSize;
            thumbnail = ((VideoViewHolder) holder).thumbnail;
            checkedIcon = ((VideoViewHolder) holder).checkedIcon;
            if (isNew) {
                ((VideoViewHolder) holder).newBadge.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).newBadge.setVisibility(View.GONE);
            }
            // A placeholder shows its spinner, and a real item hides it so a recycled view does
            // not keep showing it.
            if (groupKey == -1) {
                ((VideoViewHolder) holder).loadingProgress.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder) holder).loadingProgress.setVisibility(View.GONE);
            }
        } else {
            thumbSize = ((ImageViewHolder) holder).thumbSize;
            thumbnail = ((ImageViewHolder) holder).thumbnail;
            checkedIcon = ((ImageViewHolder) holder).checkedIcon;
            if (isNew) {
                ((ImageViewHolder) holder).newBadge.setVisibility(View.VISIBLE);
            } else {
                ((ImageViewHolder) holder).newBadge.setVisibility(View.GONE);
            }
            if (groupKey == -1) {
                ((ImageViewHolder) holder).loadingProgress.setVisibility(View.VISIBLE);
            } else {
                ((ImageViewHolder) holder).loadingProgress.setVisibility(View.GONE);
            }
        }

        if (groupKey != -1) {
            // Cancels any earlier request on this recycled view so a late result cannot overwrite
            // the new thumbnail.
            GlideApp.with(holder.itemView.getContext())
                    .clear(thumbnail);
            // Glide skips the memory cache, keeps the decoded and transformed result on disk, keys
            // the cache on dateTaken so a changed file loads again, shows a transparent
            // placeholder, and center-crops to a thumbSize by thumbSize square.
            GlideApp.with(holder.itemView.getContext())
                    .load("file://" + getPath())
                    .apply(new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .signature(new MediaStoreSignature(null, Long.parseLong(dateTaken), 0))
                            .placeholder(R.drawable.transparent)
                            .override(thumbSize, thumbSize)
                            .centerCrop())
                    .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                    .into(thumbnail);
        } else {
            // A placeholder clears the image so a recycled view shows no old thumbnail.
            thumbnail.setImageBitmap(null);
        }
        // Both layouts may lack the check icon; a null icon is skipped.
        if (checkedIcon != null) {
            if (FragmentGridAlbum.sEnabled) {
                if (checked) {
                    checkedIcon.setVisibility(View.VISIBLE);
                } else {
                    checkedIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the cell layout does not
                // shift when selection is turned on.
                checkedIcon.setVisibility(View.INVISIBLE);
            }
        }

        if (duration > -1 && holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).playIcon.setVisibility(View.VISIBLE);
            // split the duration in seconds into hours, minutes and seconds
            long time = this.duration;
            // Example: 3725 seconds gives hour 1, minutes (3725 - 3600) / 60 = 2, seconds 3725 -
            // 3720 = 5.
            long hour = time / 3600L;
            time = (time - hour * 3600L) / 60L;
            long sec = this.duration - (hour * 3600L + time * 60L);
            // Under an hour prints mm:ss (125 seconds gives "02:05"), otherwise hh:mm:ss (3725
            // gives "01:02:05").
            if (hour == 0) {
                ((VideoViewHolder) holder).durationText.setText(String.format("%02d:%02d", time, sec));
            } else {
                ((VideoViewHolder) holder).durationText.setText(String.format("%02d:%02d:%02d", hour, time, sec));
            }
            ((VideoViewHolder) holder).durationText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stored for ImageItemClickListener; bindItem itself attaches no click handler.
     */
    public void setOnDetailListener(OnDetailListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnDetailListener {
        void onDetailRequested(int position);
    }

    /**
     * Holds the video cell views and fixes their square size once, when the holder is created.
     */
    static final class VideoViewHolder extends FlexibleViewHolder {

        public RotateImageView thumbnail;
        public RotateImageView checkedIcon;
        public TextView durationText;
        public ImageView newBadge;
        public ImageView playIcon;
        public int thumbSize = 0;
        public CandyCircleProgress loadingProgress;

        public Context context;

        public VideoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            bindViews(view);
        }

        private void bindViews(View view) {
            context = view.getContext();
            // Three cells per row with two gaps: a 1080 px screen and 6 px spacing give (1080 -
            // 12) / 3 = 356 px.
            thumbSize = (CameraSettings.screenSize.x - context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2) / 3;
            view.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));
            // A 1 dp bottom padding leaves a small gap between grid rows.
            view.setPadding(0, 0, 0, ScreenLayoutHelper.getInstance(view.getContext()).dpToPx(1));

            thumbnail = (RotateImageView) view.findViewById(R.id.image_view);
            ViewGroup.LayoutParams lp = thumbnail.getLayoutParams();
            lp.width = thumbSize;
            lp.height = thumbSize;
            thumbnail.setMaxHeight(thumbSize);
            thumbnail.setMaxWidth(thumbSize);

            newBadge = (ImageView) view.findViewById(R.id.iv_new);
            checkedIcon = (RotateImageView) view.findViewById(R.id.btn_checked);
            playIcon = (ImageView) view.findViewById(R.id.iv_video_play);

            loadingProgress = (CandyCircleProgress) view.findViewById(R.id.pb_loading);

            durationText = (TextView) view.findViewById(R.id.tv_video_duration);
            durationText.setTypeface(ContextUtil.getTypeface(view.getContext()));
            // Hidden until bindItem formats a duration and shows it.
            durationText.setVisibility(View.INVISIBLE);
            ScreenLayoutHelper.getInstance(view.getContext()).applyTextSize(durationText, R.dimen.album_grid_content_font_size);
        }
    }

    /**
     * Holds the photo cell views, sized the same way as the video holder but without the duration
     * text or play icon.
     */
    static final class ImageViewHolder extends FlexibleViewHolder {

        public RotateImageView thumbnail;
        public RotateImageView checkedIcon;
        public ImageView newBadge;
        public int thumbSize = 0;
        public CandyCircleProgress loadingProgress;

        public ImageViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            bindViews(view);
        }

        private void bindViews(View view) {
            thumbSize = (CameraSettings.screenSize.x - view.getContext().getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2) / 3;
            view.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));
            view.setPadding(0, 0, 0, ScreenLayoutHelper.getInstance(view.getContext()).dpToPx(1));


            thumbnail = (RotateImageView) view.findViewById(R.id.image_view);
            ViewGroup.LayoutParams lp = thumbnail.getLayoutParams();
            lp.width = thumbSize;
            lp.height = thumbSize;
            thumbnail.setMaxHeight(thumbSize);
            thumbnail.setMaxWidth(thumbSize);

            newBadge = (ImageView) view.findViewById(R.id.iv_new);
            checkedIcon = (RotateImageView) view.findViewById(R.id.btn_checked);

            loadingProgress = (CandyCircleProgress) view.findViewById(R.id.pb_loading);
        }
    }
}
