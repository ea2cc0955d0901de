/*
 * Wraps a single banner AdView, which load creates or a caller supplies through attachAdView.
 * Attaching a view sizes it as a smart banner, sets the unit id and a listener whose callbacks are
 * all empty, and then requests an ad using extras from AdManager. destroy releases the view and
 * clears the field, so a later load builds a new view.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2.AdManager;

public class BannerAdProvider implements AdProvider {

    private AdView adView;
    private String adUnitId;

    public BannerAdProvider(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void attachAdView(AdView adView) {
        // A null view is ignored, and any view attached earlier stays in place.
        if (adView == null) {
            return;
        }
        this.adView = adView;
        this.adView.setAdSize(AdSize.SMART_BANNER);
        this.adView.setAdUnitId(adUnitId);
        this.adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
            }

        });
        // Loading starts as soon as a view is attached.
        loadAd();
    }

    private void loadAd() {
        // The request is skipped when no view is attached or a load is already in flight, so a
        // repeated call cannot start a second request.
        if (this.adView != null && !this.adView.isLoading()) {
            try {
                adView.loadAd(AdManager.getInstance().getExtras());
            } catch (Exception ex) {
                // A failed request is logged to Crashlytics and swallowed, so attachAdView and
                // load still return normally.
                Crashlytics.logException(ex);
            }
        }
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Makes the banner view (once) and attaches it, which starts its load.
     */
    @Override
    public void load(Context context) {
        // A view is built only once, and only when a context is given; a second load does nothing
        // until destroy clears the view.
        if (adView == null && context != null) {
            attachAdView(new AdView(context));
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    public AdView getAdView() {
        return adView;
    }
}
