/*
 * List item that places an ad view inside the frame of its row, taking the view from AdManager for
 * the "place_home_feed" placement. On each bind it asks AdManager for the view, detaches it from
 * whatever parent it has, hides its text line when empty, and attaches it to this holder's frame.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.item;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * Ad용 FeatureItem
 */
public class HomeAdItem extends FeatureItem<HomeAdItem.HomeAdHolder> {

    public HomeAdItem(FeatureSection section, @NonNull String id) {
        super(section, id);
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.home_item_ad;
    }

    @Override
    protected HomeAdHolder onCreateViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new HomeAdHolder(view, adapter);
    }

    @Override
    protected void onBindViewHolder(FlexibleAdapter<IFlexible> adapter, HomeAdHolder holder, int position, List<Object> payloads) {
        AdManager adManager = AdManager.getInstance();
        // This can return null, in which case the row stays as inflated and nothing is attached.
        View adView = adManager.getAdView(holder.itemView.getContext(), "place_home_feed");
        if (adView != null) {
            try {
                // An Android view can have only one parent, and adding one that still has a parent
                // throws IllegalStateException. So the view is first detached, for example from
                // the row that showed it before recycling.
                ViewParent parent = adView.getParent();
                if (parent != null) {
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(adView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView tvText = (TextView) adView.findViewById(R.id.tv_text);
            // Hidden when the ad carries no text, so an empty line takes no space.
            if (tvText != null && (tvText.getText()==null || tvText.getText().length()<=0)) {
                tvText.setVisibility(View.GONE);
            }

            // The add happens only when the view is not already among the frame's children
            // (indexOfChild gives -1). The frame is made visible only after addView returns
            // without throwing.
            if (holder.adFrame != null
                    && holder.adFrame.indexOfChild(adView) == -1) {
                try {
                    ViewParent parent = adView.getParent();
                    if (parent != null) {
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(adView);
                        }
                    }
                    holder.adFrame.addView(adView);
                    holder.adFrame.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class HomeAdHolder extends FlexibleViewHolder {
        private FrameLayout adFrame;

        public HomeAdHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            adFrame = (FrameLayout) view.findViewById(R.id.frame_ad);
        }


    }

}
