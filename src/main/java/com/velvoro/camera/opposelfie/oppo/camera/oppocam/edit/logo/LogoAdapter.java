/*
 * Feeds a RecyclerView of timestamp styles. Row 0 is a fixed "watermark off" cell, and each later
 * row shows the date drawable at index row − 1 of the list shared with LogoDateManager, so the row
 * count is that list's size plus one. A tap in a row goes through the holder's click listener to
 * internalSelectListener, which records selectedPosition, asks RecyclerView to rebind the old and
 * new rows, and passes the position on to the outside listener. Binding reads selectedPosition,
 * watermarkOff and logoScale, so set these before rows are bound.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.ui.TextDrawableFactory;
import com.elvaren.base.util.ContextUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;

import java.util.ArrayList;

public class LogoAdapter extends RecyclerView.Adapter<LogoAdapter.LogoViewHolder> {
    /**
     * View type tags from getItemViewType: watermark for row 0, firstItem for row 1 and item for
     * the rest. onCreateViewHolder ignores the type, so every row uses the same layout.
     */
    private final int firstItem = 1;
    private final int item = 2;
    private final int watermark = 3;
    private ItemSelectListener selectListener;
    private ArrayList<TextDrawableFactory.TextDrawable> logoItems;
    private LogoDateManager dateManager;
    /**
     * This is an adapter row, not a list index; -1 means no row is selected.
     */
    private int selectedPosition = -1;
    private Context context;
    private int itemOffset;
    private boolean watermarkOff = false;
    private float logoScale = 1.0f;
    private FragmentLogo.AdapterListener logoListener;
    private boolean enabled;
    private boolean useCompactLayout = false;
    private LogoEditHolder.LogoEditListener defaultEditListener = new LogoEditHolder.LogoEditListener() {
    };

    /**
     * Rows are rebound only when the selection moves: going from 2 to 5 redraws rows 2 and 5. A
     * repeat tap on 5 redraws nothing but still reaches selectListener.
     */
    private ItemSelectListener internalSelectListener = new ItemSelectListener() {
        @Override
        public void onItemSelected(int position) {
            int previous = selectedPosition;
            selectedPosition = position;

            if (selectedPosition != previous) {
                notifyItemChanged(previous);
                notifyItemChanged(selectedPosition);
            }
            if (selectListener != null) {
                selectListener.onItemSelected(selectedPosition);
            }
        }
    };

    /**
     * Keeps the list object returned by getDateDrawables, so later applyDate calls on the same
     * manager change what this adapter shows once it is notified.
     */
    public LogoAdapter(Context context, LogoDateManager dateManager) {
        this.context = context;
        this.dateManager = dateManager;
        logoItems = this.dateManager.getDateDrawables();
    }

    public LogoAdapter(Context context, LogoDateManager dateManager, boolean useCompactLayout) {
        this.context = context;
        this.dateManager = dateManager;
        logoItems = this.dateManager.getDateDrawables();
        this.useCompactLayout = useCompactLayout;
    }

    public void setSelectListener(ItemSelectListener listener) {
        this.selectListener = listener;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    /**
     * Takes a date-format index and converts it to a row: -1 or any negative value picks row 0,
     * and index 3 picks row 4. Only the field and the listener are updated here; no row is
     * redrawn.
     */
    public void selectPosition(int position) {
        if (position > -1){
            this.selectedPosition = position + 1;
        }else{
            this.selectedPosition = 0;
        }

        if (selectListener != null) {
            selectListener.onItemSelected(this.selectedPosition);
        }
    }

    public void setLogoListener(FragmentLogo.AdapterListener listener) {
        this.logoListener = listener;
    }

    @Override
    public LogoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_date_logo, parent, false);
        LogoViewHolder holder = new LogoViewHolder(v);
        holder.setSelectListener(internalSelectListener);
        holder.setEditListener(defaultEditListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(LogoViewHolder holder, int position) {
        // Row 0 has two looks. With watermarkOff, its icon goes in the ImageView at logoScale −
        // 0.2, so 1.0 gives 0.8. Otherwise the icon sits above the label text and the ImageView is
        // hidden.
        if (position == 0) {
            BitmapDrawable bitmap = null;
            if (watermarkOff) {
                bitmap = (BitmapDrawable)ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.setting_watermark_off, null);
            } else {
                bitmap = (BitmapDrawable)ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.edit_btn_off, null);
            }
            if (bitmap != null) {
                if (watermarkOff) {
                    holder.logoImage.setImageDrawable(bitmap);
                    holder.logoImage.setScaleX(logoScale - 0.2f);
                    holder.logoImage.setScaleY(logoScale - 0.2f);
                } else {
                    // When unselected, the icon is tinted grey; when selected, its filter is
                    // cleared. The label colour is the same in both cases.
                    if (position == selectedPosition) {
                        bitmap.clearColorFilter();
                        holder.logoLabel.setTextColor(0xffc9c9c9);
                    } else {
                        bitmap.setColorFilter(0xffc9c9c9, PorterDuff.Mode.SRC_ATOP);
                        holder.logoLabel.setTextColor(0xffc9c9c9);
                    }
                    holder.logoLabel.setVisibility(View.VISIBLE);
                    holder.logoLabel.setCompoundDrawablesWithIntrinsicBounds(null, bitmap, null, null);
                    if (context != null) {
                        holder.logoLabel.setText(context.getString(R.string.watermark_off));
                    }
                    holder.logoImage.setVisibility(View.GONE);
                }
            }
        } else {
            if (logoItems != null) {
                // Guards against an index past the end and skips null slots, which
                // clearDateDrawables leaves for formats not yet filled. Such a row keeps whatever
                // image it already had.
                if (logoItems.size() > position - 1 && logoItems.get(position - 1) != null) {
                    TextDrawableFactory.TextDrawable drawable = logoItems.get(position - 1);
                    ScreenLayoutHelper.setViewSize((int)drawable.getDrawableWidth(), (int)drawable.getDrawableHeight(), holder.logoImage);
                    holder.logoImage.setImageDrawable(drawable);
                    holder.logoImage.setScaleX(1.1f);
                    holder.logoImage.setScaleY(1.1f);
                }
            }
        }

        // Selection highlight for every row: a TextDrawable is tinted on itself and redrawn with
        // invalidateSelf, and any other drawable is tinted through the ImageView's own filter.
        Drawable drawable = holder.logoImage.getDrawable();
        if (drawable instanceof TextDrawableFactory.TextDrawable) {
            if (position == selectedPosition) {
                drawable.setColorFilter(0xff1ed8c5, PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.clearColorFilter();
            }
            drawable.invalidateSelf();
        } else {
            if (position == selectedPosition) {
                holder.logoImage.setColorFilter(0xff1ed8c5, PorterDuff.Mode.SRC_ATOP);
            } else {
                holder.logoImage.clearColorFilter();
            }
        }
    }


    @Override
    public int getItemCount() {
        return logoItems.size() + 1;
    }

    public void setWatermarkOff(boolean watermarkOff) {
        this.watermarkOff = watermarkOff;
    }

    public void setLogoScale(float logoScale) {
        this.logoScale = logoScale;
    }

    public void setItemOffset(int offset) {
        this.itemOffset = offset;
    }

    public int getItemViewType(int position) {
        if (position == 0) {
            return watermark;
        } else
            return (position == 1) ? firstItem : item;
    }

    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    public class LogoViewHolder extends RecyclerView.ViewHolder {
        private ItemSelectListener selectListener;
        private ImageView logoImage;
        private TextView logoLabel;
        private View container;
        /**
         * getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
         * removed or before layout, and that value is passed on as is.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) {
                    selectListener.onItemSelected(getAdapterPosition());
                }
            }
        };

        public LogoViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.root);

            // Row height is the space between topOffset and mid-screen divided by 3.5. A screen
            // height of 1920 with an offset of 100 gives (960 − 100) / 3.5 = 245 after truncation.
            int dimen = (int) ((CameraSettings.screenSize.y / 2 - CameraSettings.topOffset) / 3.5f);
            ScreenLayoutHelper.setViewHeight(dimen, container);
            logoImage = (ImageView) container.findViewById(R.id.img_logo);
            logoLabel = (TextView) container.findViewById(R.id.tv_logo);
            logoLabel.setGravity(Gravity.CENTER);
            logoLabel.setTypeface(ContextUtil.getTypeface(itemView.getContext()));
            container.setOnClickListener(clickListener);
        }

        public void setSelectListener(ItemSelectListener listener) {
            this.selectListener = listener;
        }

        public void setEditListener(LogoEditHolder.LogoEditListener listener) {
            defaultEditListener = listener;
        }
    }

}
