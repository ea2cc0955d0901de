/*
 * Shows the individual stickers of one selected StickerItem as square cells. The item count comes
 * from sticker.getCount(), and cell n shows the drawable named "<name>_<n>". A LocalStickerItem
 * resolves that name in this app's resources, and an ExternalStickerItem resolves it in its own
 * package's resources. Taps report the same composed name to the ItemClickListener, adding the
 * package name for external packs. setSticker calls no notify method, so the caller must refresh
 * the list after changing it.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvaren.android.sticker.model.ExternalStickerItem;
import com.elvaren.android.sticker.model.LocalStickerItem;
import com.elvaren.android.sticker.model.StickerItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.circleprogress.CandyCircleProgress;

public class StickerItemAdapter extends RecyclerView.Adapter {
    /**
     * The pack whose stickers are listed; when null, the list is empty.
     */
    private StickerItem sticker;
    private ItemClickListener listener;
    private int selectedPosition = -1;
    private String label = "";

    /**
     * There is a single view type, and it is the layout id itself, so inflateHolder can inflate it
     * directly.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.line_sticker_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ItemViewHolder) viewHolder, position);
    }

    public ItemViewHolder inflateHolder(ViewGroup viewGroup, int viewType) {
        return new ItemViewHolder(View.inflate(viewGroup.getContext(), viewType, null));
    }

    /**
     * Only local and external packs are drawn; any other StickerItem subclass leaves the recycled
     * holder unchanged.
     */
    public void bindItem(ItemViewHolder holder, final int position) {

        if (sticker != null) {
            if (sticker instanceof LocalStickerItem) {

                holder.progressBar.setVisibility(View.GONE);

                // For example, a pack named "heart" at position 2 looks up "heart_2".
                String realFilename = sticker.getName() + "_" + position;

                // If the name is unknown, this returns 0, and it returns -1 only when the lookup
                // throws.
                int sticker_id = findDrawableId(holder.rootView.getContext(), realFilename);
                holder.mainImage.setImageResource(sticker_id);

                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // The click rebuilds the same "<name>_<position>" string, so listeners
                            // receive names, not resource ids.
                            listener.onStickerClick(sticker.getName() + "_" + position);
                        }
                    }
                });
            } else if (sticker instanceof ExternalStickerItem) {
                try {
                    holder.progressBar.setVisibility(View.GONE);

                    // Throws if the pack's package is not installed, and an unknown name makes
                    // getDrawable throw. Both are caught below, leaving the progress indicator
                    // hidden and the cell's previous image in place.
                    Resources resources = holder.rootView.getContext().getPackageManager()
                            .getResourcesForApplication(((ExternalStickerItem) sticker).getPackageName());
                    String res = sticker.getName() + "_" + position;
                    int resInt = resources.getIdentifier(res, "drawable",
                            ((ExternalStickerItem) sticker).getPackageName());
                    Drawable image = resources.getDrawable(resInt);
                    holder.mainImage.setImageDrawable(image);
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                // Sends the package name as well, so the receiver can load the
                                // drawable from that application.
                                listener.onPackStickerClick(((ExternalStickerItem) sticker).getPackageName(), sticker.getName() + "_" + position);
                            }
                        }
                    });
                } catch (Exception e) {

                    Logger.error("robin sticker e: " + sticker.getName() + " / " + e.toString());
                }

            }
        }
    }

    @Override
    public int getItemCount() {
        // Uses the pack's own count instead of checking which drawables exist, so every index from
        // 0 to count - 1 is expected to have a "<name>_<index>" drawable.
        return sticker != null ? sticker.getCount() : 0;
    }

    public void setSticker(StickerItem sticker) {
        this.sticker = sticker;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns getIdentifier's result (0 for an unknown name), or -1 only if an exception is
     * thrown.
     */
    private int findDrawableId(Context context, String filenameModified) {
        int id = -1;
        try {
            String pkName = context.getApplicationContext().getPackageName();
            if (filenameModified != null) {
                id = context.getResources().getIdentifier(filenameModified, "drawable", pkName);
            }
        } catch (Exception e) {
            Logger.error("robin sticker e : " + e.toString());
            e.printStackTrace();
        }
        return id;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private View rootView, borderView;
        private ImageView mainImage;
        private ImageView badgeImage;
        private CandyCircleProgress progressBar;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The cell is square, with a side of screen width / 5.5: 1080 px gives 196 px.
            itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (CameraSettings.screenSize.x / 5.5f), (int) (CameraSettings.screenSize.x / 5.5f)));
            rootView = itemView;

            borderView = (View) rootView.findViewById(R.id.v_border);
            mainImage = (ImageView) rootView.findViewById(R.id.iv_main);
            badgeImage = (ImageView) rootView.findViewById(R.id.iv_badge);

            // The cast requires the badge's parent in line_sticker_item to be a ConstraintLayout;
            // the margins are 9 dp at the bottom and 10 dp at the right, converted to pixels.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) badgeImage.getLayoutParams();
            lp.bottomMargin = ScreenLayoutHelper.getInstance(rootView.getContext()).dpToPx(9);
            lp.rightMargin = ScreenLayoutHelper.getInstance(rootView.getContext()).dpToPx(10);
            badgeImage.setLayoutParams(lp);

            progressBar = (CandyCircleProgress) rootView.findViewById(R.id.pb_progress);
            // The indicator stays visible until bindItem hides it for a local or external pack.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public interface ItemClickListener {
        void onStickerClick(String stickerName);

        void onPackStickerClick(String packageName, String stickerName);
    }
}
