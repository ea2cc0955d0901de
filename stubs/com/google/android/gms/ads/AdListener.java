// Stand-in for Google Mobile Ads (play-services-ads 19.x) AdListener: the callbacks the
// placeholder ads of this stand-in report (load, open, close).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }
}
