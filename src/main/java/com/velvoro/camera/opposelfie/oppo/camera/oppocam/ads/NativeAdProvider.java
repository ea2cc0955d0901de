/*
 * Loads one unified native ad for a unit id and announces its arrival on the event bus under the
 * provider's tag, so a screen can then ask for its view. load builds an AdLoader whose callback is
 * onNativeAdLoaded, and loadAd stores that loader in a field. A non-null loader is what lets an
 * arriving ad be kept. createAdView inflates and fills the native layout on first use and reuses
 * it. destroy clears the loader first, so an ad that arrives afterwards is destroyed instead of
 * stored, and then releases the view and the ad.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.util.EventBus;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdKey;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;

public class NativeAdProvider implements AdProvider {

    private UnifiedNativeAd nativeAd;
    private UnifiedNativeAdView adView;
    private AdLoader adLoader;

    private final String adUnitId;
    private final String adTag;

    public NativeAdProvider(String adTag, String adUnitId) {
        this.adUnitId = adUnitId;
        this.adTag = adTag;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Delegates to loadAd; load passes in the loader it has just built.
     */
    public void startLoading(AdLoader adLoader) {
        loadAd(adLoader);
    }

    /**
     * Builds a loader for this unit and starts it; the loaded ad arrives in onNativeAdLoaded.
     */
    @Override
    public void load(Context context) {
        AdLoader loader = new AdLoader.Builder(context, adUnitId)
                .forUnifiedNativeAd(this::onNativeAdLoaded)
                .build();
        startLoading(loader);
    }

    /**
     * The loader is stored before the request starts, so a callback from this request finds a
     * non-null loader and keeps its ad. Request extras come from the shared AdManager instance.
     */
    public void loadAd(AdLoader adLoader) {
        this.adLoader = adLoader;
        adLoader.loadAd(AdManager.getInstance().getExtras());
    }

    public AdLoader getAdLoader() {
        return adLoader;
    }

    public void onNativeAdLoaded(UnifiedNativeAd ad) {

        // A null loader means destroy ran, or no load was started, before this callback. The
        // incoming ad is released at once instead of being kept.
        if (adLoader == null) {
            Logger.debug("This ad is destroyed");
            ad.destroy();
            return;
        }

        // The ad is stored before the event is posted, so a listener reacting to the event can
        // call createAdView straight away.
        nativeAd = ad;
        // Screens waiting for this placement (feed, exit, save, share) attach the view on this
        // event.
        EventBus.getInstance().post(new AdKey(adTag));
    }

    public View createAdView(Context context) {
        // Returns null until an ad has loaded. After the view is built, later calls return the
        // same view until destroy clears it.
        if (adView == null && nativeAd != null) {
            adView = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(R.layout.layout_unified_native_adview, null);
            populateAdView(nativeAd, adView);
        }

        return adView;
    }

    private void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {

        if (unifiedNativeAd != null) {
            // Each child view is registered with the ad view before it is filled, so the SDK knows
            // which views show the media, headline, body, button and icon.
            adView.setMediaView((MediaView) adView.findViewById(R.id.mv_content));
            adView.setHeadlineView(adView.findViewById(com.elvaren.android.engine.R.id.tv_title));
            adView.setBodyView(adView.findViewById(R.id.tv_text));
            adView.setCallToActionView(adView.findViewById(R.id.btn_cta));
            adView.setIconView(adView.findViewById(R.id.iv_user_photo));

            // When the headline is missing, the title keeps the text it was inflated with.
            if (unifiedNativeAd.getHeadline() != null) {
                ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
            }

            // The body and the button use INVISIBLE and keep their space in the layout, while a
            // missing icon below uses GONE and gives up its space.
            if (unifiedNativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
            }

            if (unifiedNativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
            }

            if (unifiedNativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // Binding the ad comes last, after every asset view is registered and filled; this
            // ties the ad's click and impression handling to this view.
            adView.setNativeAd(unifiedNativeAd);
        }
    }

    @Override
    public void destroy() {
        adLoader = null;

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }


}
