/*
 * Feeds a ratio picker list: a row of ratio buttons, a divider, then one entry per image in
 * CameraSettings.recentImages. In full-picture mode there are three buttons (full, 4:3, 1:1),
 * otherwise two (4:3, 1:1). That flag fixes every position mapping, so getItemViewType,
 * onBindViewHolder, getItemCount and getRatioCount must agree. Taps go through select, which
 * records the position and rebinds the old and new rows so their highlight changes; the listener
 * is then told the chosen ratio or collage.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CollagueIconView;

public class RatioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * includeCollage lists the recent images after the divider; excludeCollage leaves only the
     * ratio buttons.
     */
    public enum CollageMode {
        excludeCollage,
        includeCollage,
    }

    private RatioSelectListener listener;

    /**
     * Spacings in dp, converted to pixels once in the constructor and passed to the collage icons.
     */
    private final int largeSpacingDp = 52;
    private final int smallSpacingDp = 13;
    private boolean fullPicture = true;
    /**
     * These hold adapter positions, not ratios, and -1 means nothing is selected yet; buttons and
     * collage entries share one numbering, so a single selection covers both.
     */
    private int previousSelection = -1;
    private int selection = -1;

    private CollageMode collageMode = CollageMode.includeCollage;

    private int firstItemMargin;
    private int lastItemMargin;

    public RatioAdapter(Context context, boolean fullPicture) {
        super();
        firstItemMargin = ScreenLayoutHelper.getInstance(context).dpToPx(largeSpacingDp);
        lastItemMargin = ScreenLayoutHelper.getInstance(context).dpToPx(smallSpacingDp);
        this.fullPicture = fullPicture;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, and onCreateViewHolder inflates it
        // directly. In full mode positions 0 to 2 are buttons, 3 is the divider and 4 onward are
        // images; otherwise 0 and 1 are buttons, 2 is the divider and 3 onward are images.
        if (fullPicture) {
            if (position == 0) {
                return R.layout.line_ratio;
            } else if (position == 1) {
                return R.layout.line_ratio;
            } else if (position == 2) {
                return R.layout.line_ratio;
            } else if (position == 3) {
                return R.layout.line_divider;
            } else {
                return R.layout.line_collage;
            }
        } else {
            if (position == 0) {
                return R.layout.line_ratio;
            } else if (position == 1) {
                return R.layout.line_ratio;
            } else if (position == 2) {
                return R.layout.line_divider;
            } else {
                return R.layout.line_collage;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == R.layout.line_ratio) {
            return new RatioViewHolder(View.inflate(viewGroup.getContext(), viewType, null));
        } else if (viewType == R.layout.line_divider) {
            return new DividerViewHolder(View.inflate(viewGroup.getContext(), viewType, null));
        } else if (viewType == R.layout.line_collage) {
            return new CollageViewHolder(View.inflate(viewGroup.getContext(), viewType, null));
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final int index;
        if (viewHolder.getItemViewType() == R.layout.line_ratio) {
            // Each button binds its own icon and click handler, because the same position maps to
            // a different ratio depending on fullPicture; position 0 is PIC_FULL in full mode and
            // PIC_4X3 otherwise.
            if (position == 0) {
                if (fullPicture) {
                    ((RatioViewHolder) viewHolder).ratioIcon.setImageResource(R.drawable.camera_btn_ratio_full);
                } else {
                    ((RatioViewHolder) viewHolder).ratioIcon.setImageResource(R.drawable.camera_btn_ratio_3x4);
                }

                ((RatioViewHolder) viewHolder).ratioIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(0);
                        if (listener != null) {
                            if (fullPicture) {
                                listener.onRatioSelected(PictureRatio.PIC_FULL);
                            } else {
                                listener.onRatioSelected(PictureRatio.PIC_4X3);
                            }
                        }

                    }
                });

            } else if (position == 1) {
                if (fullPicture) {
                    ((RatioViewHolder) viewHolder).ratioIcon.setImageResource(R.drawable.camera_btn_ratio_3x4);
                } else {
                    ((RatioViewHolder) viewHolder).ratioIcon.setImageResource(R.drawable.camera_btn_ratio_1x1);
                }
                ((RatioViewHolder) viewHolder).ratioIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(1);
                        if (listener != null) {
                            if (fullPicture) {
                                listener.onRatioSelected(PictureRatio.PIC_4X3);
                            } else {
                                listener.onRatioSelected(PictureRatio.PIC_1X1);
                            }

                        }
                    }
                });
            } else if (position == 2) {
                if (!fullPicture) {
                    return;
                }
                ((RatioViewHolder) viewHolder).ratioIcon.setImageResource(R.drawable.camera_btn_ratio_1x1_w);
                ((RatioViewHolder) viewHolder).ratioIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(2);
                        if (listener != null) {
                            listener.onRatioSelected(PictureRatio.PIC_1X1);
                        }

                    }
                });
            }

            // Only the selected button is opaque; the others are dimmed to 40% alpha.
            if (selection == position) {
                ((RatioViewHolder) viewHolder).ratioIcon.setAlpha(1f);
            } else {
                ((RatioViewHolder) viewHolder).ratioIcon.setAlpha(0.4f);
            }

        } else if (viewHolder.getItemViewType() == R.layout.line_collage) {
            // skip the ratio buttons and the divider
            if (fullPicture) {
                // For example, in full mode with 5 recent images, positions 4 to 8 map to image
                // indexes 0 to 4.
                index = position - 4;
            } else {
                index = position - 3;
            }

            // An index outside the image list leaves the holder unbound.
            if (CameraSettings.recentImages != null && (index >= 0 && index < CameraSettings.recentImages.size())) {
                FaceDetectResult faceDetectResult = CameraSettings.recentImages.get(index);
                // The first image gets the small spacing in the third argument and the last image
                // in the fourth; with a single image only the first-image case applies.
                if (index == 0) {
                    ((CollageViewHolder) viewHolder).collageIcon.setCollague(faceDetectResult, firstItemMargin, lastItemMargin, 0);
                } else if (position == getItemCount() - 1) {
                    ((CollageViewHolder) viewHolder).collageIcon.setCollague(faceDetectResult, firstItemMargin, 0, lastItemMargin);
                } else {
                    ((CollageViewHolder) viewHolder).collageIcon.setCollague(faceDetectResult, firstItemMargin, 0, 0);
                }

                // A collage entry is highlighted only if it is the selected position and its
                // result's index is not negative.
                if (position == selection && faceDetectResult.index > -1) {
                    ((CollageViewHolder) viewHolder).collageIcon.setSelect(true);
                } else {
                    ((CollageViewHolder) viewHolder).collageIcon.setSelect(false);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Full mode has 4 fixed slots (3 buttons plus the divider), otherwise 3. Without images,
        // or with excludeCollage, the divider is dropped too and only the buttons remain. For
        // example, full mode with 5 images gives 9 items, and 3 when collages are excluded.
        int result = 0;
        if (fullPicture) {
            result = 4;
        } else {
            result = 3;
        }
        if (CameraSettings.recentImages == null || collageMode == CollageMode.excludeCollage) {
            return result - 1;
        }
        return result + CameraSettings.recentImages.size();
    }

    /**
     * Returns the position of the first collage entry, which is the offset to subtract from the
     * adapter position that onCollageSelected reports.
     */
    public int getRatioCount() {
        if (fullPicture) {
            return 4;
        } else {
            return 3;
        }
    }

    public class RatioViewHolder extends RecyclerView.ViewHolder {

        private ImageView ratioIcon;

        public RatioViewHolder(View itemView) {
            super(itemView);
            // Button cells take a seventh of the screen width and the divider a ninth, both
            // filling the row height.
            int width = CameraSettings.screenSize.x / 7;
            itemView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            ratioIcon = (ImageView) itemView.findViewById(R.id.iv_ratio);
        }
    }

    public class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View itemView) {
            super(itemView);
            int width = CameraSettings.screenSize.x / 9;
            itemView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public class CollageViewHolder extends RecyclerView.ViewHolder {

        private CollagueIconView collageIcon;

        public CollageViewHolder(View itemView) {
            super(itemView);
            collageIcon = (CollagueIconView) itemView.findViewById(R.id.img_collage);
            collageIcon.enableShadow(false);
            collageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the adapter position rather than the image index,
                    // together with PIC_4X3 in every case.
                    select(getAdapterPosition());
                    if (listener != null) {
                        listener.onCollageSelected(PictureRatio.PIC_4X3, getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface RatioSelectListener {
        boolean onRatioSelected(PictureRatio ratio);

        void onCollageSelected(PictureRatio ratio, int index);
    }

    public void setListener(RatioSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinding both rows lets onBindViewHolder redraw the alpha or the collage highlight;
     * selecting the same position twice rebinds it twice.
     */
    public void select(int selection) {
        previousSelection = this.selection;
        this.selection = selection;

        notifyItemChanged(previousSelection);
        notifyItemChanged(this.selection);
    }

    /**
     * A full refresh is needed because the mode changes getItemCount.
     */
    public void setCollageMode(CollageMode collageMode) {
        this.collageMode = collageMode;
        notifyDataSetChanged();
    }
}
