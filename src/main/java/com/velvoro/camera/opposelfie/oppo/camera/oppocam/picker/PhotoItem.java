/*
 * Represents one photo cell in a sectioned picker grid. It holds the photo's path, modification
 * time, selection count and the album header it sits under. The adapter creates a PhotoViewHolder
 * from the layout id and binds it through bindItem. Binding loads a centre-cropped thumbnail with
 * Glide and shows the count badge and remove button only when count is above zero. The first
 * holder works out the cell size from the screen width and stores it in static fields that every
 * later holder reuses.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.picker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.AlbumHeaderItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.SelectableItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.RotateImageView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

import java.util.List;

public class PhotoItem<VH> extends AbstractFlexibleItem implements SelectableItem, ISectionable {

    public int itemId = 0;
    /**
     * Number of times this photo is selected; zero hides the badge, border and remove button when
     * the item is bound.
     */
    public int count = 0;
    /**
     * Parsed with Long.parseLong at bind time, so it must hold a decimal number; null or
     * non-numeric text throws NumberFormatException.
     */
    public String dateModified;
    public String imagePath;
    public String title;
    public String bucketName;

    public AlbumHeaderItem photo;
    private String subtitle;
    /**
     * Backs both getPosition and setPosition.
     */
    private int state;
    private View.OnClickListener removeClickListener;
    /**
     * Reassigned on every bind to the remove button of the holder bound last, so it follows view
     * recycling.
     */
    private ImageView removeButton;

    public PhotoItem(int itemId) {
        this.itemId = itemId;
    }

    public PhotoItem(int itemId, AlbumHeaderItem photo) {
        this(itemId);
        this.photo = photo;
    }

    @Override
    public boolean equals(Object o) {
        // Only itemId is compared, and paths, titles and counts are ignored. null and any object
        // that is not a PhotoItem are unequal.
        if (o instanceof PhotoItem) {
            PhotoItem other = (PhotoItem) o;
            return this.itemId == other.itemId;
        }
        return false;
    }

    public AlbumHeaderItem getPhoto() {
        return photo;
    }

    @Override
    public void setHeader(AlbumHeaderItem header) {
        photo = header;
    }

    public String getImagePath() {
        return imagePath;
    }

    @Override
    public String getSectionTitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public int getPosition() {
        return state;
    }

    @Override
    public void setPosition(int state) {
        this.state = state;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public PhotoViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new PhotoViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
    }

    public void bindViewHolder(final FlexibleAdapter adapter, final PhotoViewHolder holder, int position, List payloads) {

        // The adapter's selection state for this position decides which animateView call the view
        // gets.
        if (adapter.isSelected(position)) {
            adapter.animateView(holder.itemView, position, true);
        } else {
            adapter.animateView(holder.itemView, position, false);
        }


        GlideApp.with(holder.context)
                .load("file://" + getImagePath())
                .apply(new RequestOptions()
                        .signature(new MediaStoreSignature(null, Long.parseLong(dateModified), 0))
                        .placeholder(R.drawable.transparent)
                        .override(PhotoViewHolder.thumbWidth, PhotoViewHolder.thumbHeight)
                        .centerCrop())
                .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                .into(holder.imageView);

        removeButton = holder.removeButton;
        // For example, a count of 3 shows the badge with "3", the border and the remove button,
        // and attaches the click listener. A count of 0 makes all of them INVISIBLE, so they keep
        // their layout space.
        if (count > 0) {
            holder.countLayout.setVisibility(View.VISIBLE);
            holder.countText.setText(count + "");
            holder.countBorder.setVisibility(View.VISIBLE);

            holder.removeButton.setVisibility(View.VISIBLE);
            holder.removeButton.setOnClickListener(removeClickListener);
        } else {
            holder.countBorder.setVisibility(View.INVISIBLE);
            holder.countLayout.setVisibility(View.INVISIBLE);
            holder.removeButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.select_imageview_en;
    }

    @Override
    public void setHeader(IHeader component) {
        // The header is cast, so one that is not an AlbumHeaderItem throws ClassCastException.
        this.setHeader((AlbumHeaderItem) component);
    }

    @Override
    public void bindItem(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        // The holder is cast to PhotoViewHolder, which createViewHolder always supplies for this
        // item.
        bindViewHolder(adapter, (PhotoViewHolder) viewHolder, position, payloads);
    }

    @Override
    public IHeader getHeader() {
        return getPhoto();
    }

    static final class PhotoViewHolder extends FlexibleViewHolder {
        /**
         * Static and computed by the first holder, then shared by every later holder; zero means
         * not yet computed.
         */
        public static int thumbWidth;
        public static int thumbHeight;

        public Context context;

        public RotateImageView imageView, checkBox;
        private RelativeLayout countLayout;
        public TextView countText;
        public ImageView countBorder, countBack, removeButton;

        public PhotoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            setupViews(view);
        }

        private void setupViews(View view) {
            context = view.getContext();

            // Three square thumbnails per row, separated by the image spacing
            if (thumbWidth == 0) {
                // Example: a 1080-pixel-wide screen with 12-pixel spacing gives (1080 - 24) / 3 =
                // 352, and integer division drops any remainder.
                thumbWidth = (CameraSettings.screenSize.x - context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2) / 3;
            }

            if (thumbHeight == 0) {
                // The height copies the width, so each cell is square.
                thumbHeight = thumbWidth;
            }

            view.setLayoutParams(new ViewGroup.LayoutParams(thumbWidth, thumbHeight));

            imageView = (RotateImageView) view.findViewById(R.id.image_view);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = thumbWidth;
            // The image is one spacing shorter than its cell, which leaves a gap below it; with
            // the numbers above this is 352 - 12 = 340.
            params.height = thumbHeight - context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing);
            imageView.setMaxHeight(thumbHeight);
            imageView.setMaxWidth(thumbWidth);

            countLayout = (RelativeLayout) view.findViewById(R.id.layout_pic_count);
            removeButton = (ImageView) view.findViewById(R.id.btn_img_remove);
            countText = (TextView) view.findViewById(R.id.tv_count);
            countBack = (ImageView) view.findViewById(R.id.iv_count_back);
            countBorder = (ImageView) view.findViewById(R.id.iv_count_border);
            checkBox = (RotateImageView) view.findViewById(R.id.btn_checked);
            // The check box is always hidden in this cell.
            checkBox.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
        }

        @Override
        public boolean onLongClick(View v) {
            return super.onLongClick(v);
        }
    }
}
