/*
 * Header item that groups FeatureItems in the home list and shows a title, a text line and an
 * optional "more" label. Its final fields are set once in the constructor. The adapter calls
 * createViewHolder to build a FeatureSectionHolder from the home_section layout, and
 * bindViewHolder then pushes the stored strings and the showMore flag into that holder's setters.
 * As with FeatureItem, equality compares only the id.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.item;

import android.view.View;
import android.widget.TextView;

import com.elvaren.base.util.ContextUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class FeatureSection extends AbstractHeaderItem<FeatureSection.FeatureSectionHolder> {

    /**
     * Compared by equals, so two sections with the same id count as the same header even when
     * their texts differ.
     */
    private final String id;
    private final String title;
    private final String text;
    private final String moreText;
    private final boolean showMore;

    public FeatureSection(String id, String title, String text, String moreText, boolean showMore) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.moreText = moreText;
        this.showMore = showMore;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FeatureSection) {
            FeatureSection inItem = (FeatureSection) o;
            return this.id.equals(inItem.id);
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public class FeatureSectionHolder extends FlexibleViewHolder {
        private TextView titleView;
        private TextView textView;
        private TextView moreView;

        public FeatureSectionHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // The title view id comes from the engine module's R and the others from the app's R.
            // The home_section layout needs all three ids; otherwise findViewById returns null and
            // the setTypeface calls below throw.
            titleView = (TextView) view.findViewById(com.elvaren.android.engine.R.id.tv_title);
            textView = (TextView) view.findViewById(R.id.tv_subtitle);
            textView.setTypeface(ContextUtil.getTypeface(view.getContext()));
            moreView = (TextView) view.findViewById(R.id.tv_more);
            moreView.setTypeface(ContextUtil.getTypeface(view.getContext()));
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }


        public void setText(String text) {
            textView.setText(text);
        }

        public void setMoreText(String text) {
            // Null becomes an empty string, so a recycled view never keeps an earlier section's
            // label.
            moreView.setText(text==null?"":text);
        }

        /**
         * Shows or hides the label, and GONE also frees its space. The row itself is made
         * non-clickable in both branches.
         */
        public void setMoreVisible(boolean isShow) {
            if (isShow) {
                moreView.setVisibility(View.VISIBLE);
                itemView.setClickable(false);
            } else {
                moreView.setVisibility(View.GONE);
                itemView.setClickable(false);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////
    @Override
    public int getLayoutRes() {
        return R.layout.home_section;
    }

    @Override
    public FeatureSectionHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new FeatureSectionHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, FeatureSectionHolder holder, int position, List<Object> payloads) {
        holder.setTitle(title);
        holder.setText(text);
        holder.setMoreText(moreText);
        holder.setMoreVisible(showMore);
    }


}
