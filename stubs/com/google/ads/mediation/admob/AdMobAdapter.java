// Stand-in for Google Mobile Ads' AdMob adapter class (play-services-ads is not served): the key
// under which AdRequest.Builder takes network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
