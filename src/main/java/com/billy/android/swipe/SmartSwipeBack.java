/*
 * Keeps a shared, ordered list of activities and looks up the entry just before a given activity.
 */
package com.billy.android.swipe;

import android.app.Activity;

import java.util.ArrayList;

public abstract class SmartSwipeBack {

    /**
     * Filled and emptied by code outside this class; the list order decides which activity counts
     * as previous.
     */
    public static final ArrayList<Activity> ACTIVITIES = new ArrayList<>();

    /**
     * Returns the entry before this activity. Example: for [A, B, C], C gives B, while A, null or
     * an absent activity gives null.
     */
    public static Activity findPreviousActivity(Activity activity) {
        if (activity == null) {
            return null;
        }
        int index = ACTIVITIES.indexOf(activity);
        if (index > 0) {
            return ACTIVITIES.get(index - 1);
        }
        return null;
    }
}
