// Stand-in for Google Mobile Ads' NativeAd (play-services-ads is not served): the assets of a
// placeholder ad that the stand-in's AdLoader makes locally.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;

    public NativeAd(String headline, String body, String callToAction) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /**
     * Always null here; real ads may carry a rating and an icon.
     */
    public Double getStarRating() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    /** The placeholder holds no resources. */
    public void destroy() {
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
