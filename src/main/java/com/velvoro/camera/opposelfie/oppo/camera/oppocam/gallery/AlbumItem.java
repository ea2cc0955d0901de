/*
 * A FlexibleAdapter grid item that fills its cell with a native ad view from AdManager's
 * "place_album_line" placement. Its header is an AlbumHeaderItem kept in the public delegate field
 * and exposed through the ISectionable methods. The layout to inflate comes from spanSize, and the
 * created holder sizes itself from the screen width. While binding, the item shows a progress
 * spinner, moves the ad view into its container and hides the spinner once it is attached. When no
 * ad view is available it reports its adapter position to an optional missing listener.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;

import java.util.List;

/**
 * Grid item of the album that shows a native ad.
 */
public class AlbumItem extends AbstractFlexibleItem implements ISectionable {

  // Untyped adapter entry points; they forward to the typed methods below.
  @Override public void setHeader(IHeader header) {
    // Only AlbumHeaderItem headers are accepted; another header type fails on this cast.
    setDelegate((AlbumHeaderItem) header);
  }

  /**
   * The holder is cast to FlexibleViewHolder and passed to the typed overload below.
   */
  @Override public void bindItem(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
    bindItem(adapter, (FlexibleViewHolder) holder, position, payloads);
  }

  @Override public IHeader getHeader() {
    return getDelegate();
  }

  /**
   * Only viewType is compared, so two ad items with the same viewType are equal whatever their
   * header or layout.
   */
  @Override public boolean equals(Object o) {
    if (o instanceof AlbumItem) {
      AlbumItem item = (AlbumItem) o;
      return viewType == item.viewType;
    }
    return false;
  }

  /**
   * viewType defaults to 0 and spanSize to the ad layout until set.
   */
  public AlbumItem(int ViewType) {
    super();
    this.viewType = ViewType;
  }

  /**
   * The second argument is stored in spanSize, which getLayoutId returns as the layout resource.
   */
  public AlbumItem(int ViewType, int spanSize) {
    this(ViewType);
    this.spanSize = spanSize;
  }

  /**
   * Returns spanSize, which createViewHolder also uses as the layout resource to inflate; the
   * one-argument constructor leaves it the ad layout.
   */
  @Override
  public int getLayoutId() {
    return spanSize;
  }

  @Override
  public AdViewHolder createViewHolder(FlexibleAdapter adapter,
      LayoutInflater inflater, ViewGroup parent) {
    return new AdViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
  }


  public AlbumHeaderItem getDelegate() {
    return delegate;
  }

  public void setDelegate(AlbumHeaderItem delegate) {
    this.delegate = delegate;
  }

  /**
   * The header this item belongs to; setHeader and getHeader read and write it.
   */
  public AlbumHeaderItem delegate;
  public int viewType = 0;
  private int spanSize = R.layout.layout_ad;

  static final class AdViewHolder extends FlexibleViewHolder {
    public AdViewHolder(View view, FlexibleAdapter adapter) {
      super(view, adapter);
      // Full screen width, with a height of 0.6722222 times that width, truncated; a 1000 px wide
      // screen gives a 1000 x 672 cell.
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
          CameraSettings.screenSize.x,
          (int) (CameraSettings.screenSize.x * 0.6722222f)
      );
      view.setLayoutParams(params);

      // Leaves a 1 dp gap below each ad cell.
      int bottom = ScreenLayoutHelper.getInstance(view.getContext()).dpToPx(1);
      view.setPadding(0, 0, 0, bottom);
    }
  }

  public interface OnAdMissingListener {
    void onAdMissing(int position);
  }

  private String tag;
  private int adPadding;
  private OnAdMissingListener missingListener;

  public void setTag(String tag) {
    this.tag = tag;
  }

  public void setAdPadding(int adPadding) {
    this.adPadding = adPadding;
  }

  public void setMissingListener(OnAdMissingListener missingListener) {
    this.missingListener = missingListener;
  }

  /**
   * Always true for this item.
   */
  public boolean isAdSupported() {
    return true;
  }

  public void bindItem(FlexibleAdapter adapter, FlexibleViewHolder holder,
      int position, List payloads) {

    final View convertView = (holder).getContentView();

    // The video area of the layout is never used by this item, so it is hidden on every bind.
    convertView.findViewById(R.id.ly_video).setVisibility(View.GONE);

    View pbNativeAd = holder.getContentView().findViewById(R.id.pb_native_ad);
    // The spinner shows while no ad is attached and stays visible if none arrives.
    pbNativeAd.setVisibility(View.VISIBLE);

    View adLayout = (holder.getContentView()).findViewById(R.id.ad_container);
    if (adLayout != null) {
      ViewGroup adContainer = (ViewGroup) adLayout;
      // The container is emptied first so a recycled holder never shows the ad from an earlier
      // bind.
      adContainer.removeAllViews();

      // May return null when no ad is ready; that case goes to the missing listener below.
      View adView = AdManager.getInstance().getAdView(holder.itemView.getContext(), "place_album_line");
      if (adView != null) {
        final TextView textView = (TextView) adView
                .findViewById(R.id.tv_text);
        if (textView != null) {
          // An ad with an empty text label has that label hidden so it takes no space.
          if (textView.getText() == null || textView.getText().length() <= 0) {
            textView.setVisibility(View.GONE);
          }
        }

        if (adContainer.indexOfChild(adView) == -1) {
          try {
            // A view can have only one parent, and addView throws if the ad view is still attached
            // elsewhere, for example in another cell it filled before, so it is detached first.
            ViewParent parent = adView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
              ((ViewGroup) parent).removeView(adView);
            }
            ((ViewGroup) adLayout).addView(adView);

            // The spinner is hidden only after the ad view has been added without an exception.
            View pbNativeLayout = holder.getContentView().findViewById(R.id.pb_native_ad);
            pbNativeLayout.setVisibility(View.GONE);
          } catch (Exception e){
            e.printStackTrace();
          }
        }
      } else if (missingListener != null) {
        // Reports the holder's current adapter position so the caller can act on the row that has
        // no ad.
        missingListener.onAdMissing(holder.getAdapterPosition());
      }
    }
  }
}
