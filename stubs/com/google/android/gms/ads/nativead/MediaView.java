// Stand-in for Google Mobile Ads' MediaView (play-services-ads is not served): shows a plain box
// marked "Ad" where the ad's media would be.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdPlaceholder;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(AdPlaceholder.create(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
