// Stand-in for SmartSwipe's ActivitySlidingBackConsumer: a completed edge swipe finishes the
// activity (swipe back).
package com.billy.android.swipe.consumer;

import android.app.Activity;

import com.billy.android.swipe.SwipeConsumer;

public class ActivitySlidingBackConsumer extends SwipeConsumer {
    private final Activity activity;
    private float relativeMoveFactor;

    public ActivitySlidingBackConsumer(Activity activity) {
        this.activity = activity;
    }

    public ActivitySlidingBackConsumer setRelativeMoveFactor(float factor) {
        // Kept but never read; SmartSwipe moves the activity below by this factor.
        relativeMoveFactor = factor;
        return this;
    }

    @Override
    protected void onOpened() {
        activity.finish();
    }
}
