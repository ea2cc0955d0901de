/*
 * Immutable holder for an ad's id, numeric type and name, each set once in the constructor and
 * returned by getters.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2;

public class AdInfo {
    private final String adId;
    private final int adType;
    private final String adName;

    public AdInfo(String adId, int adType, String adName) {
        this.adId = adId;
        this.adType = adType;
        this.adName = adName;
    }

    public int getAdType() {
        return this.adType;
    }

    public String getAdName() {
        return this.adName;
    }

    public String getAdId() {
        return this.adId;
    }
}
