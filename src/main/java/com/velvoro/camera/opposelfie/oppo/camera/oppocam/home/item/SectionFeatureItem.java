/*
 * Feature entry in the home list that shows a title, a subtitle and a rounded icon, taken from the
 * fields set on FeatureItem. The adapter builds a SectionFeatureItemHolder from home_item_feature,
 * and onBindViewHolder copies title, subtitle and iconRes into it. The holder loads the icon
 * through Glide, rounding its corners to the radius it computed once in its constructor.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.item;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.ContextUtil;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.util.GlideApp;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class SectionFeatureItem extends FeatureItem<SectionFeatureItem.SectionFeatureItemHolder> {

    public SectionFeatureItem(FeatureSection section, @NonNull String id) {
        super(section, id);
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.home_item_feature;
    }

    @Override
    protected SectionFeatureItemHolder onCreateViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new SectionFeatureItemHolder(view, adapter);
    }

    @Override
    protected void onBindViewHolder(FlexibleAdapter<IFlexible> adapter, SectionFeatureItemHolder holder, int position, List<Object> payloads) {
        // A null title or subtitle leaves the view's current text untouched, which on a recycled
        // holder is the text of an earlier item.
        holder.setTitle(title);
        holder.setSubtitle(subtitle);
        holder.setImage(iconRes);
    }

    class SectionFeatureItemHolder extends FlexibleViewHolder {

        private TextView titleView;
        private TextView subtitleView;
        private ImageView imageView;

        /**
         * Corner radius in pixels, converted from 8 dp once per holder and reused for every icon
         * load.
         */
        private int cornerRadius;

        /**
         * Finds the views in the inflated row and sets the subtitle typeface once here, not on
         * every bind.
         */
        SectionFeatureItemHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            imageView = (ImageView) view.findViewById(R.id.iv_image);
            titleView = (TextView) view.findViewById(com.elvaren.android.engine.R.id.tv_title);
            subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
            subtitleView.setTypeface(ContextUtil.getTypeface(view.getContext()));
            cornerRadius = (int) DisplayHelper.getInstance(view.getContext()).dpToPx(8);

        }

        public void setTitle(String title) {
            if (title != null) {
                titleView.setText(title);
            }
        }


        public void setSubtitle(String subTitle) {
            if (subTitle != null) {
                subtitleView.setText(subTitle);
            }
        }

        public void setImage(@DrawableRes int imageResource) {

            // Each load bypasses the memory cache and keeps only the transformed result in the
            // disk cache. The ObjectKey signature folds the resource id into Glide's cache key.
            GlideApp.with(itemView)
                    .load(imageResource)
                    .apply(new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .transform(new RoundedCorners(cornerRadius))
                            .signature(new ObjectKey(imageResource)))
                    .into(imageView);

        }


    }


}
