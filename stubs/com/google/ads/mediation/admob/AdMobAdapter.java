// Stand-in for Google Mobile Ads' AdMobAdapter: only the key class under which AdRequest carries
// the AdMob network extras (the "npa" flag).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
