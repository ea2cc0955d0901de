/*
 * Fills a horizontal strip of sticker groups. Adapter position 0 is always a fixed "recent" header
 * row, and every later position maps to stickers.get(position - getHeaderCount()). The view type
 * is a layout resource id chosen from the item's runtime class, and onCreateViewHolder and
 * onBindViewHolder branch on that same id to pick one of four holder classes. Each holder loads
 * its icon by name, choosing a "_icon" or "_icon_b" variant (or an alpha for the header) by
 * comparing its adapter position with selectedPosition, and sends taps to the GroupClickListener.
 * setStickers and setRecentAlternate only replace fields and call no notify method, so the caller
 * must trigger a rebind for the change to show.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvaren.android.sticker.model.ExternalStickerItem;
import com.elvaren.android.sticker.model.LocalStickerItem;
import com.elvaren.android.sticker.model.LockedStickerItem;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.circleprogress.CandyCircleProgress;

import java.util.ArrayList;

public class StickerGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Items shown after the header; when null, only the header row exists.
     */
    private ArrayList<StickerItem> stickers;
    private GroupClickListener listener;
    /**
     * Adapter position of the highlighted row, counting the header, or -1 for none; the holders
     * compare it against position + getHeaderCount().
     */
    private int selectedPosition = -1;
    private ArrayList<String> recentStickers;
    /**
     * When true, bindRecentItem shows "sticker_btn_recent_b" instead of "sticker_btn_recent" on
     * the header.
     */
    private boolean recentAlternate = false;

    public StickerGroupAdapter(ArrayList<StickerItem> stickers, ArrayList<String> recentStickers) {
        this.stickers = stickers;
        this.recentStickers = recentStickers;
    }

    public void setStickers(ArrayList<StickerItem> stickers) {
        this.stickers = stickers;
    }

    public void setRecentAlternate(boolean recentAlternate) {
        this.recentAlternate = recentAlternate;
    }

    /**
     * Position 0 is the header whatever the list holds. Otherwise the item at position - 1 picks
     * the layout: for example, position 3 reads stickers.get(2). The result is -1 when the list is
     * null, the index is past its end, the item is null, or the item is some other StickerItem
     * subclass.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return R.layout.line_sticker_recent;
        } else if (stickers != null && stickers.size() > position - getHeaderCount()
                && stickers.get(position - getHeaderCount()) != null) {
            if (stickers.get(position - getHeaderCount()) instanceof LocalStickerItem) {
                return R.layout.line_sticker_package;
            } else if (stickers.get(position - getHeaderCount()) instanceof LockedStickerItem) {
                return R.layout.line_sticker_lock;
            } else if (stickers.get(position - getHeaderCount()) instanceof ExternalStickerItem) {
                return R.layout.line_sticker_unlock;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Views are inflated with a null parent, so each holder constructor sets its own layout params
     * to give the row its width.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == R.layout.line_sticker_recent) {
            return new RecentViewHolder(View.inflate(viewGroup.getContext(), viewType, null));
        } else if (viewType == R.layout.line_sticker_package) {
            return new PackageViewHolder(View.inflate(viewGroup.getContext(), viewType, null));
        } else if (viewType == R.layout.line_sticker_lock) {
            return new LockViewHolder(View.inflate(viewGroup.getContext(), viewType, null));
        } else if (viewType == R.layout.line_sticker_unlock) {
            return new UnlockViewHolder(View.inflate(viewGroup.getContext(), viewType, null));
        } else {
            return null;
        }
    }

    /**
     * Each branch checks bounds and null again before casting, and the package branch also checks
     * the class. Holders get the list index, and they add the header count back when they need the
     * adapter position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder.getItemViewType() == R.layout.line_sticker_package) {
            if (stickers != null && stickers.size() > position - getHeaderCount() && (stickers.get(position - getHeaderCount()) != null)) {
                if (stickers.get(position - getHeaderCount()) instanceof LocalStickerItem) {
                    ((PackageViewHolder) viewHolder).bindPackageItem(stickers.get(position - getHeaderCount()), position - getHeaderCount());
                }
            }
        } else if (viewHolder.getItemViewType() == R.layout.line_sticker_lock) {
            if (stickers != null && stickers.size() > position - getHeaderCount() && (stickers.get(position - getHeaderCount()) != null)) {
                ((LockViewHolder) viewHolder).bindLockItem((LockedStickerItem) stickers.get(position - getHeaderCount()), position - getHeaderCount());
            }
        } else if (viewHolder.getItemViewType() == R.layout.line_sticker_unlock) {
            if (stickers != null && stickers.size() > position - getHeaderCount() && (stickers.get(position - getHeaderCount()) != null)) {
                ((UnlockViewHolder) viewHolder).bindUnlockItem((ExternalStickerItem) stickers.get(position - getHeaderCount()), position - getHeaderCount());
            }
        } else if (viewHolder.getItemViewType() == R.layout.line_sticker_recent) {
            ((RecentViewHolder) viewHolder).bindRecentItem(position);
        }
    }

    /**
     * The old position is kept so that both rows rebind: the previous row switches back to its
     * "_icon_b" icon or dimmed alpha, and the new row gets the selected look. The argument is an
     * adapter position, so selectPosition(3) highlights stickers.get(2).
     */
    public void selectPosition(int position) {
        int tempPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(tempPosition);
        notifyItemChanged(selectedPosition);
    }

    @Override
    public int getItemCount() {
        // One row per sticker plus the header: 5 stickers give 6 rows, and a null list gives 1.
        return stickers != null ? stickers.size() + getHeaderCount() : getHeaderCount();
    }

    public void setStickerListener(GroupClickListener listener) {
        this.listener = listener;
    }

    /**
     * Resolves a drawable by name in this app's own package. An unknown name gives id 0, and the
     * getDrawable call on it throws; the exception is caught and logged, so the result is null. A
     * null name also yields null.
     */
    private Drawable loadDrawable(Context context, String filenameModified) {
        Drawable d = null;
        try {
            String pkName = context.getApplicationContext().getPackageName();
            if (filenameModified != null) {
                int id = context.getResources().getIdentifier(filenameModified, "drawable", pkName);
                d = context.getResources().getDrawable(id);
            }
        } catch (Exception e) {
            Logger.error("robin sticker e : " + e.toString());
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Row for a LocalStickerItem, with icons from this app's drawables.
     */
    public class PackageViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView mainImage;
        private CandyCircleProgress progressBar;
        private int iconSize = 0;

        public PackageViewHolder(View itemView) {
            super(itemView);
            // Row width is a fraction of the screen width: 1080 px / 6.7 gives 161 px.
            itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (CameraSettings.screenSize.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));
            rootView = itemView;

            mainImage = (ImageView) rootView.findViewById(R.id.iv_main);
            progressBar = (CandyCircleProgress) rootView.findViewById(R.id.pb_progress);

            // The progress indicator stays visible until bindPackageItem hides it.
            progressBar.setVisibility(View.VISIBLE);

            iconSize = (int) (CameraSettings.screenSize.x / 10.5f);
        }

        public void bindPackageItem(final StickerItem packageSticker, final int position) {
            try {
                // The position argument is a list index, and the header count is added back to
                // compare with selectedPosition: list index 1 becomes adapter position 2.
                int uiPosition = position + getHeaderCount();

                // the selected item shows the "_icon" drawable, the others "_icon_b"
                Drawable d = loadDrawable(rootView.getContext(), uiPosition == selectedPosition ? packageSticker.getName() + "_icon" : packageSticker.getName() + "_icon_b");

                mainImage.setImageDrawable(d);

                progressBar.setVisibility(View.GONE);

                // The listener gets the adapter position, header included, so it can be passed
                // straight to selectPosition.
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onStickerSelected(packageSticker, position + getHeaderCount());
                        }
                    }
                });
            } catch (Exception e) {
                // Failures are only logged, so the row keeps whatever image and click handler it
                // held before.
                Logger.error("robin sticker e: " + packageSticker.getName() + " / " + e.toString());
            }
        }
    }

    /**
     * Row for a LockedStickerItem. It uses the same icon naming as package rows but reports only
     * the sticker's id when tapped.
     */
    public class LockViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView mainImage;
        private ImageView badgeImage;

        public LockViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (CameraSettings.screenSize.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));
            rootView = itemView;

            mainImage = (ImageView) rootView.findViewById(R.id.iv_main);
            badgeImage = (ImageView) rootView.findViewById(R.id.iv_badge);
        }

        public void bindLockItem(final LockedStickerItem packageSticker, final int position) {
            try {
                int uiPosition = position + getHeaderCount();
                Drawable d = loadDrawable(rootView.getContext(), uiPosition == selectedPosition ? packageSticker.getName() + "_icon" : packageSticker.getName() + "_icon_b");

                mainImage.setImageDrawable(d);

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // Sends getId() instead of the item, together with the adapter
                            // position.
                            listener.onLockedSelected(packageSticker.getId(),  position + getHeaderCount());
                        }
                    }
                });
            } catch (Exception e) {
                Logger.error("robin sticker e: " + packageSticker.getName() + " / " + e.toString());
            }
        }
    }

    /**
     * Header row at adapter position 0, which opens the recent stickers.
     */
    public class RecentViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView mainImage;

        public RecentViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (CameraSettings.screenSize.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));
            rootView = itemView;

            mainImage = (ImageView) rootView.findViewById(R.id.iv_main);

            // Sets a default icon at creation so the row shows an image before its first bind.
            mainImage.setImageDrawable(loadDrawable(rootView.getContext(), "sticker_btn_recent"));
        }

        public void bindRecentItem(final int position) {
            // Selection is shown through alpha (1 when selected, 0.4 otherwise), not through an
            // icon variant; recentAlternate alone picks the drawable.
            Drawable d = loadDrawable(rootView.getContext(), recentAlternate ? "sticker_btn_recent_b" : "sticker_btn_recent");

            // Here the position is already an adapter position, so no header offset is added.
            mainImage.setAlpha(position == selectedPosition ? 1f : 0.4f);
            mainImage.setImageDrawable(d);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRecentSelected(position);
                    }
                }
            });
        }
    }

    /**
     * Row for an ExternalStickerItem, whose icons live in another installed application's
     * resources.
     */
    public class UnlockViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView mainImage;

        public UnlockViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (CameraSettings.screenSize.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));
            rootView = itemView;

            mainImage = (ImageView) rootView.findViewById(R.id.iv_main);
        }

        public void bindUnlockItem(final ExternalStickerItem packageSticker, final int position) {
            try {
                final int uiPosition = position + getHeaderCount();

                // This throws if the package is not installed. The catch below then only logs, so
                // the recycled row keeps its old image and old click handler.
                Resources resources = rootView.getContext().getPackageManager()
                        .getResourcesForApplication(packageSticker.getPackageName());
                String res = uiPosition == selectedPosition ? packageSticker.getName() + "_icon" : packageSticker.getName() + "_icon_b";
                // The name is resolved in the other package's namespace; if it is not found, the
                // id is 0 and getDrawable throws into the same catch.
                int resInt = resources.getIdentifier(res, "drawable",
                        packageSticker.getPackageName());
                Drawable sticker = resources.getDrawable(resInt);

                mainImage.setImageDrawable(sticker);

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // External stickers use the same callback as local ones, with the
                            // adapter position.
                            listener.onStickerSelected(packageSticker, position + getHeaderCount());
                        }
                    }
                });
            } catch (Exception e) {

                Logger.error("robin sticker error : " + packageSticker.getName() + " / " + e.toString());
            }
        }
    }

    /**
     * Every position passed to these callbacks is an adapter position, in which 0 is the header.
     */
    public interface GroupClickListener {

        void onStickerSelected(StickerItem packageSticker, int position);

        void onLockedSelected(String id, int position);

        void onRecentSelected(int position);
    }

    /**
     * Every list-index conversion uses this value, but getItemViewType tests position 0 directly,
     * so changing this number alone does not move or add headers.
     */
    public int getHeaderCount() {
        return 1;
    }
}
