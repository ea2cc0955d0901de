/*
 * Header row for the album grid, drawn in one of two forms chosen by albumId: -1 gives a title bar
 * with a ripple title button and a content switch, and any other id gives a section header with a
 * select-all button. The adapter calls getLayoutId and createViewHolder, then bindItem copies the
 * stored title, switch, search and select-all state into the holder and wires clicks to the two
 * listener interfaces. setAllChecked raises the dirty flag only when the select-all state changes,
 * and binding a section header clears it, so isDirty reports a change not yet drawn. release drops
 * both listeners, after which clicks do nothing.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractHeaderItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.ContextUtil;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.SwitchButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AlbumHeaderItem extends AbstractHeaderItem<FlexibleViewHolder> {
    /**
     * Identity of the header in equals, and the value -1 picks the title form in both getLayoutId
     * and createViewHolder.
     */
    private int albumId = 0;
    /**
     * Switch state and visibility are applied only when the title form is bound.
     */
    private boolean switchChecked = true;
    private boolean switchVisible = true;
    /**
     * True while the section shows "deselect all"; binding a section header resets it to false
     * whenever FragmentGridAlbum.sEnabled is off.
     */
    private boolean selectAllState = false;
    private Context context;
    private String title;
    private OnHeaderActionListener selectListener;
    private OnSelectAllClickListener clickListener;
    /**
     * Raised by setAllChecked on a real change and cleared at the end of each section-header bind.
     */
    private boolean dirty = false;
    private int lastPosition;
    /**
     * The construction day formatted as year.month.day, compared against the title to decide
     * whether the search text replaces it.
     */
    private String dateText;
    private boolean selectButtonVisible = true;
    private String searchText;

    public AlbumHeaderItem(int albumId, Context context) {
        this.albumId = albumId;
        this.context = context;
        // Every header starts in AbstractHeaderItem's hidden state.
        setHidden(true);
        // The date is fixed once here, so a header that outlives the day still compares against
        // the day it was built.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        dateText = sdf.format(new Date());
    }

    /**
     * Only albumId counts, so two headers with the same id are equal even with different titles.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AlbumHeaderItem) {
            AlbumHeaderItem item = (AlbumHeaderItem) o;
            return getAlbumId() == item.getAlbumId();
        }
        return false;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the position from the last section-header bind; a title header never updates it, so
     * it stays 0.
     */
    public int getPosition() {
        return lastPosition;
    }

    /**
     * Takes effect on the next bind, not on views already shown.
     */
    public void setSelectButtonVisible(boolean visible) {
        selectButtonVisible = visible;
    }

    @Override
    public int getLayoutId() {
        if (albumId == -1) {
            return R.layout.item_album_recycler_title_header;
        }
        return R.layout.item_album_recycler_header;
    }

    @Override
    public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // Must make the same albumId test as getLayoutId so bindItem's instanceof split receives
        // the holder matching the inflated layout.
        if (albumId == -1) {
            return new TitleHeaderViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
        } else {
            return new HeaderViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
        }
    }

    @Override
    public void bindItem(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        // Listeners are attached again on every bind, so a recycled view always reports to this
        // item's listener.
        if (holder instanceof TitleHeaderViewHolder) {
            ((TitleHeaderViewHolder) holder).titleButton.setVisibility(View.VISIBLE);
            ((TitleHeaderViewHolder) holder).titleButton.setOnClickRippleListener(new OnClickRippleListener() {
                @Override
                public void onClickRipple(View v) {
                    // The listener field is read at click time, so a listener set after binding is
                    // still used, and after release the click does nothing.
                    if (selectListener != null) {
                        selectListener.onTitleClick();
                    }
                }
            });
            ((TitleHeaderViewHolder) holder).titleText.setText(title);
            ((TitleHeaderViewHolder) holder).divider.setVisibility(View.VISIBLE);
            ((TitleHeaderViewHolder) holder).contentSwitch.setVisibility(
                    switchVisible ? View.VISIBLE : View.INVISIBLE
            );
            ((TitleHeaderViewHolder) holder).contentSwitch.setChecked(switchChecked);
            ((TitleHeaderViewHolder) holder).contentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (selectListener != null) {
                        selectListener.onSwitchChanged(isChecked);
                    }
                }
            });
        } else {
            ((HeaderViewHolder) holder).headerText.setVisibility(View.VISIBLE);
            // The search text is shown only when the title equals the construction-day date string
            // and the search text is non-empty; a null or empty search text, or any other title,
            // shows the title itself.
            if (dateText != null && getTitle() != null && getTitle().equals(dateText) && searchText != null && !searchText.equals("")) {
                ((HeaderViewHolder) holder).headerText.setText(searchText);
            } else {
                ((HeaderViewHolder) holder).headerText.setText(getTitle());
            }
            // The button lookup can return null, in which case visibility and the click listener
            // are skipped.
            if (((HeaderViewHolder) holder).selectAllButton != null) {
                if (selectButtonVisible) {
                    ((HeaderViewHolder) holder).selectAllButton.setVisibility(View.VISIBLE);
                    ((HeaderViewHolder) holder).selectAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) {
                                // Reports the position captured at this bind, not the current
                                // adapter position.
                                clickListener.onSelectAllClick(position);
                            }
                        }
                    });
                } else {
                    ((HeaderViewHolder) holder).selectAllButton.setVisibility(View.GONE);
                }
            }
            // Remembers where this header was last bound, read back through getPosition.
            lastPosition = position;
            // With no context all styling is skipped and selectAllState is left as it is.
            if (context != null) {
                DisplayHelper displayHelper = DisplayHelper.getInstance(context);
                // The deselect style needs both the grid's enabled flag and the stored select-all
                // state.
                if (FragmentGridAlbum.sEnabled && selectAllState) {
                    Paint.FontMetrics fm = ((HeaderViewHolder) holder).selectAllButton.getPaint().getFontMetrics();
                    // Full line height from the top to the bottom font metric.
                    float textHeight = Math.abs(fm.top - fm.bottom);
                    // move the underline up by half of the space the text leaves in the header
                    int offset = (int) -((displayHelper.getDimension(R.dimen.album_grid_content_header_height) - textHeight) / 2f) + displayHelper.dpToPx(4);
                    // Example: header height 48 px, text height 21 px, dpToPx(4) returning 8:
                    // -(27/2f) is -13.5, the int cast gives -13, plus 8 yields a top margin of -5
                    // px.
                    DisplayHelper.setMargin(0, offset, 0, 0, ((HeaderViewHolder) holder).underline);
                    ((HeaderViewHolder) holder).underline.setBackgroundColor(CameraSettings.colorDark);
                    ((HeaderViewHolder) holder).selectAllButton.setTextColor(CameraSettings.colorDark);
                    ((HeaderViewHolder) holder).selectAllButton.setText(context.getString(R.string.album_deselect_all));
                } else {
                    // Forces the light "select all" look, so a true state is dropped while
                    // selection is disabled.
                    selectAllState = false;
                    Paint.FontMetrics fm = ((HeaderViewHolder) holder).selectAllButton.getPaint().getFontMetrics();
                    float textHeight = Math.abs(fm.top - fm.bottom);
                    int offset = (int) -((displayHelper.getDimension(R.dimen.album_grid_content_header_height) - textHeight) / 2f) + displayHelper.dpToPx(4);
                    DisplayHelper.setMargin(0, offset, 0, 0, ((HeaderViewHolder) holder).underline);
                    ((HeaderViewHolder) holder).underline.setBackgroundColor(CameraSettings.colorLight);
                    ((HeaderViewHolder) holder).selectAllButton.setTextColor(CameraSettings.colorLight);
                    ((HeaderViewHolder) holder).selectAllButton.setText(context.getString(R.string.album_select_all));
                }
            }
            // Cleared on every section-header bind, whether or not styling ran.
            dirty = false;
        }
        // Logs every bind of both forms at error level.
        Logger.error("header " + position + " " + title + " " + albumId);
    }

    public void setAllChecked(boolean state) {
        // Setting the same state again leaves dirty untouched.
        if (selectAllState != state) dirty = true;
        selectAllState = state;
    }

    public boolean isAllChecked() {
        return selectAllState;
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void release() {
        selectListener = null;
        clickListener = null;
    }

    /**
     * Holds the section header views, with text size, height and typeface applied once when the
     * holder is created.
     */
    static class HeaderViewHolder extends FlexibleViewHolder {

        public TextView headerText;
        public TextView selectAllButton;
        public View underline;

        public HeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);

            underline = view.findViewById(R.id.underline);
            headerText = (TextView) view.findViewById(R.id.header);
            selectAllButton = (TextView) view.findViewById(R.id.btn_select_all);

            ScreenLayoutHelper helper = ScreenLayoutHelper.getInstance(view.getContext());

            helper.applyTextSize(headerText, R.dimen.album_grid_content_header_font_size);
            helper.applyTextSize(selectAllButton, R.dimen.album_grid_content_header_font_size);
            int height = (int) helper.getDimension(R.dimen.album_grid_content_header_height);
            // Header text and select-all button get the same height, the one the underline offset
            // in bindItem is computed against.
            ScreenLayoutHelper.setViewHeight(height, headerText, selectAllButton);

            helper.applyTextStyle(ContextUtil.getTypeface(view.getContext()), R.dimen.album_grid_content_header_font_size, headerText);
            helper.applyTextStyle(ContextUtil.getTypeface(view.getContext()), R.dimen.album_grid_content_header_font_size, selectAllButton);
        }
    }

    public void setClickListener(OnSelectAllClickListener listener) {
        this.clickListener = listener;
    }

    public void setSelectListener(OnHeaderActionListener listener) {
        this.selectListener = listener;
    }

    public interface OnSelectAllClickListener {
        void onSelectAllClick(int position);
    }

    /**
     * Holds the title bar views, sized once at creation from the screen helper's dimensions.
     */
    static class TitleHeaderViewHolder extends FlexibleViewHolder {

        public com.elvaren.base.ui.RippleRelativeLayout titleButton;
        public TextView titleText;
        public TextView navTitleText;
        public SwitchButton contentSwitch;
        public View divider;

        public TitleHeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);

            int screenWidth = CameraSettings.screenSize.x;
            // Forces the row to the full screen width, changing the layout params the inflater
            // gave the view.
            view.getLayoutParams().width = screenWidth;

            titleButton = (RippleRelativeLayout) view.findViewById(R.id.btn_title_header);
            titleButton.setRippleColor(CameraSettings.colorDark);
            titleText = (TextView) titleButton.findViewById(R.id.tv_title_header);
            navTitleText = (TextView) view.findViewById(R.id.tv_nav_title_header);
            divider = (View) view.findViewById(R.id.iv_title_header_divider);
            contentSwitch = (SwitchButton) view.findViewById(R.id.switch_content_type);

            ScreenLayoutHelper helper = ScreenLayoutHelper.getInstance(view.getContext());
            helper.applyTextSize(navTitleText, R.dimen.album_grid_header_font_size);
            helper.applyTextSize(titleText, R.dimen.album_grid_header_font_size);

            int height = (int) helper.getDimension(R.dimen.album_grid_header_height);
            ScreenLayoutHelper.setViewHeight(height, titleButton);
            int drawablePadding = (int) helper.getDimension(R.dimen.album_grid_header_drawable_padding);
            navTitleText.setCompoundDrawablePadding(drawablePadding);
            titleText.setCompoundDrawablePadding(drawablePadding);
            // The switch's right margin comes from the screen helper and is written back so the
            // new margin is applied.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentSwitch.getLayoutParams();
            int rightMargin = (int) helper.getDimension(R.dimen.album_grid_header_switch_right_margin);
            params.rightMargin = rightMargin;
            contentSwitch.setLayoutParams(params);

            helper.applyTextStyle(ContextUtil.getTypeface(view.getContext()), R.dimen.album_grid_header_font_size, titleText);
            helper.applyTextStyle(ContextUtil.getTypeface(view.getContext()), R.dimen.album_grid_header_font_size, navTitleText);
        }
    }

    /**
     * Receives title-bar events: a tap on the title button and each change of the content switch.
     */
    public interface OnHeaderActionListener {
        void onTitleClick();

        void onSwitchChanged(boolean checked);
    }
}
