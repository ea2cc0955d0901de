/*
 * Process-wide registry that maps placement keys to AdProvider objects and routes lifecycle calls
 * to them by key. Callers register providers with addAds, then use the load, view, show and stop
 * methods with a key. Registration and init only take effect while CameraSettings.showGrid is
 * true. The shared extras Bundle set by setPersonalizedAds goes into every AdRequest that
 * getExtras builds. release destroys all providers and drops the singleton, so a later getInstance
 * builds a fresh, empty manager.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.elvaren.base.util.EventBus;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.AdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.BannerAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.DisabledAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads.NativeAdProvider;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AdManager {
    /**
     * Created lazily by getInstance and set back to null by release.
     */
    private static AdManager instance = null;
    /**
     * Maps placement keys to providers. ConcurrentHashMap rejects null keys and values, so a key
     * that is present always maps to a non-null provider. release sets this to null, which is why
     * several methods check it.
     */
    private ConcurrentHashMap<String, AdProvider> adMap;
    /**
     * Network extras for every request: it holds only npa=1 while personalized ads are off and is
     * empty otherwise, including before any setPersonalizedAds call.
     */
    private Bundle extras;
    /**
     * Set by the first init call that runs while showGrid is true. Only a new instance starts it
     * false again.
     */
    private boolean initialized = false;

    private AdManager() {
        this.extras = new Bundle();
        this.adMap = new ConcurrentHashMap<>();
    }

    /**
     * Returns the shared manager, creating it on first use or after release has cleared it.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Copies the given entries into adMap and replaces any keys already present, recreating adMap
     * if release nulled it. Nothing is added while showGrid is false or the argument is null.
     * Returns the singleton field so calls can be chained.
     */
    public AdManager addAds(ConcurrentHashMap<String, AdProvider> concurrentHashMap) {
        if (this.adMap == null) {
            this.adMap = new ConcurrentHashMap<>();
        }
        if (CameraSettings.showGrid && concurrentHashMap != null) {
            this.adMap.putAll(concurrentHashMap);
        }
        return instance;
    }

    /**
     * The body runs at most once per instance and only while showGrid is true. The flag is set
     * before posting, so a repeat call does nothing. Posts an InitTask on the shared EventBus.
     */
    public void init(Context context) {
        if (!this.initialized && CameraSettings.showGrid) {
            this.initialized = true;
            List arrayList = new ArrayList();
            arrayList.add("PLACEHOLDER_ID_1");
            arrayList.add("PLACEHOLDER_ID_2");
            arrayList.add("PLACEHOLDER_ID_3");
            arrayList.add("PLACEHOLDER_ID_4");
            EventBus.getInstance().post(new InitTask());
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Null keys, unknown keys and non-native providers are skipped. A null context or a null array
     * makes the call do nothing.
     */
    public void inspectAds(Context context, String... strArr) {
        if (context != null) {
            if (strArr != null) {
                for (String str : strArr) {
                    if (str != null && this.adMap.containsKey(str)) {
                        AdProvider adProvider = this.adMap.get(str);
                        // Native placements start loading; an AdKey is posted once one arrives.
                        if (adProvider instanceof NativeAdProvider) {
                            adProvider.load(context);
                        }
                    }
                }
            }
        }
    }

    /**
     * Single-key form of inspectAds. An unregistered key yields a null provider, which fails the
     * instanceof check.
     */
    public void inspectAd(Context context, String str) {
        if (context != null) {
            AdProvider adProvider = this.adMap.get(str);
            // Native placements start loading; an AdKey is posted once one arrives.
            if (adProvider instanceof NativeAdProvider) {
                adProvider.load(context);
            }
        }
    }

    /**
     * True only when the key is non-null, adMap still exists and the key is registered.
     */
    public boolean hasAd(String str) {
        return str != null && this.adMap != null && this.adMap.containsKey(str);
    }

    public void inspectSecondaryAd(Context context, String str) {
        if (str != null && this.adMap.containsKey(str)) {
            AdProvider adProvider = this.adMap.get(str);
            if (adProvider != null) {
                boolean z = adProvider instanceof BannerAdProvider;
            }
        }
    }

    /**
     * Builds a view from a NativeAdProvider. Any exception during creation is reported to
     * Crashlytics and null is returned, as it is for non-native or unknown keys.
     */
    public View getAdView(Context context, String str) {
        if (!(context == null || this.adMap == null || str == null || !this.adMap.containsKey(str))) {
            AdProvider adProvider = this.adMap.get(str);
            if (adProvider != null && (adProvider instanceof NativeAdProvider)) {
                try {
                    return ((NativeAdProvider) adProvider).createAdView(context);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
        return null;
    }

    /**
     * Acts only on DisabledAdProvider entries and passes the activity to loadIfAllowed. Other
     * provider types are ignored.
     */
    public void showAd(Activity activity, String str) {
        if (activity != null && str != null && this.adMap.containsKey(str)) {
            AdProvider adProvider = this.adMap.get(str);
            if (adProvider != null && (adProvider instanceof DisabledAdProvider)) {
                ((DisabledAdProvider) adProvider).loadIfAllowed(activity);
            }
        }
    }

    /**
     * Loads every listed registered key whatever its provider type. A null context or a released
     * map makes the call do nothing.
     */
    public void loadAds(Context context, String... strArr) {
        if (!(context == null || this.adMap == null)) {
            for (String str : strArr) {
                if (str != null && this.adMap.containsKey(str)) {
                    AdProvider adProvider = this.adMap.get(str);
                    if (adProvider != null) {
                        adProvider.load(context);
                    }
                }
            }
        }
    }

    /**
     * Clearing first means a call with true removes an earlier npa flag. With false, the bundle
     * holds only npa=1, AdMob's non-personalized-ads extra.
     */
    public void setPersonalizedAds(boolean z) {
        if (this.extras != null) {
            this.extras.clear();
            if (!z) {
                this.extras.putString("npa", "1");
            }
        }
    }

    /**
     * The request every provider loads with: the AdMob network extras carry "npa" when
     * personalized ads are off.
     */
    public AdRequest getExtras() {
        // A new request is built on each call, so changes to extras apply only to requests built
        // afterwards.
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, this.extras).build();
    }

    public void pauseAd(String str) {
        if (str != null && this.adMap.containsKey(str)) {
            AdProvider adProvider = this.adMap.get(str);
            if (adProvider != null && (adProvider instanceof DisabledAdProvider)) {
                ((DisabledAdProvider) adProvider).onResume();
            }
        }
    }

    /**
     * Returns the provider's isDisabled result for DisabledAdProvider entries, and false for any
     * other type or unknown key.
     */
    public boolean isAdReady(String str) {
        if (str != null && this.adMap.containsKey(str)) {
            AdProvider adProvider = this.adMap.get(str);
            if (adProvider != null && (adProvider instanceof DisabledAdProvider)) {
                return ((DisabledAdProvider) adProvider).isDisabled();
            }
        }
        return false;
    }

    /**
     * Destroys the providers for the listed keys but leaves their entries in adMap, unlike
     * release.
     */
    public void stopAds(String... strArr) {
        if (!(strArr == null || this.adMap == null)) {
            int length = strArr.length;
            int i = 0;
            while (i < length) {
                String str = strArr[i];
                if (str != null && this.adMap.containsKey(str)) {
                    AdProvider adProvider = this.adMap.get(str);
                    if (adProvider != null) {
                        adProvider.destroy();
                    }
                }
                i++;
            }
        }
    }

    /**
     * Destroys each provider and logs any exception to Crashlytics before moving on to the next
     * one. It then clears and nulls the map and the singleton. Afterwards hasAd, getAdView and
     * findView return false or null on this object.
     */
    public void release() {
        if (this.adMap != null) {
            for (AdProvider adProvider : this.adMap.values()) {
                try {
                    adProvider.destroy();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            this.adMap.clear();
            this.adMap = null;
        }
        instance = null;
    }

    /**
     * The banner view of a placement, once its provider was loaded; null for other placements.
     */
    public View findView(String str) {
        if (str != null && this.adMap != null) {
            AdProvider adProvider = this.adMap.get(str);
            // A null or non-banner provider fails the instanceof check, so the method returns
            // null.
            if (adProvider instanceof BannerAdProvider) {
                return ((BannerAdProvider) adProvider).getAdView();
            }
        }
        return null;
    }
}
