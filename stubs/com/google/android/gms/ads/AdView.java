// Stand-in for Google Mobile Ads' banner AdView (play-services-ads is not served): a loaded banner
// is a plain box marked "Ad" of the requested size; no ad network is contacted.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null || adSize == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        float density = getResources().getDisplayMetrics().density;
        removeAllViews();
        addView(AdPlaceholder.create(getContext()), new LayoutParams(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density)));
    }

    /** The placeholder does not refresh, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}
