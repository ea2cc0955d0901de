/*
 * Shows a grid of stickers given as plain strings. Each string is either an "EXPACK" entry, split
 * into a package and a drawable name and loaded from that application's resources, or a drawable
 * name in this app. Taps report the package and name, or the raw string, to the
 * StringClickListener. setStickerIds calls no notify method, so the caller must refresh the list
 * after replacing it.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

import java.util.ArrayList;

public class StringStickerAdapter extends RecyclerView.Adapter {
    /**
     * The strings to show; when null, the list is empty.
     */
    private ArrayList<String> stickerIds;
    private StringClickListener listener;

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
     * Any string that does not start with "EXPACK" is treated as a drawable name in this app's own
     * package.
     */
    public void bindItem(ItemViewHolder holder, final int position) {

        if (stickerIds != null) {
            if (stickerIds.get(position).startsWith("EXPACK")) {
                // format: EXPACK/<package name>/<drawable name>
                String tmps[] = stickerIds.get(position).split("/");
                // At least three parts are needed: "EXPACK/pkg/star_3" gives packName "pkg" and
                // name "star_3". Shorter entries are skipped and leave the recycled cell
                // unchanged.
                if (tmps != null && tmps.length > 2) {
                    final String packName = tmps[1];
                    final String name = tmps[2];
                    try {
                        // Throws if the package is not installed; an unknown name gives id 0,
                        // which makes getDrawable throw. Both cases are only logged.
                        Resources resources = holder.rootView.getContext().getPackageManager()
                                .getResourcesForApplication(packName);
                        int resInt = resources.getIdentifier(name, "drawable",
                                packName);
                        Drawable sticker = resources.getDrawable(resInt);

                        holder.mainImage.setImageDrawable(sticker);

                        holder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    listener.onExpackClick(packName, name);
                                }
                            }
                        });
                    } catch (Exception e) {

                        Logger.error("robin sticker error : " + e.toString());
                    }
                }


            } else {
                // An unknown name gives 0 and an exception gives -1, and either one is passed on
                // to setImageResource.
                int sticker_id = findDrawableId(holder.rootView.getContext(), stickerIds.get(position));
                holder.mainImage.setImageResource(sticker_id);

                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // The listener gets the whole string exactly as stored in the list.
                            listener.onStickerClick(stickerIds.get(position));
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return stickerIds != null ? stickerIds.size() : 0;
    }

    public void setStickerIds(ArrayList<String> stickerIds) {
        this.stickerIds = stickerIds;
    }

    public void setListener(StringClickListener listener) {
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

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The cell is square, with a side of screen width / 5.5: 1080 px gives 196 px.
            itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (CameraSettings.screenSize.x / 5.5f), (int) (CameraSettings.screenSize.x / 5.5f)));
            rootView = itemView;

            borderView = (View) rootView.findViewById(R.id.v_border);
            mainImage = (ImageView) rootView.findViewById(R.id.iv_main);
        }
    }

    /**
     * onExpackClick gets the two parts split from an "EXPACK" entry, and onStickerClick gets a
     * plain drawable name.
     */
    public interface StringClickListener {
        void onStickerClick(String name);

        void onExpackClick(String pkName, String name);
    }
}
