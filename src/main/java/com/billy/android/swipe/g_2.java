package com.billy.android.swipe;

import android.app.Activity;

import java.util.ArrayList;

public abstract class g_2 {

    public static final ArrayList<Activity> a = new ArrayList<>();

    /**
     * Returns the entry before this activity. Example: for [A, B, C], C gives B, while A, null or
     * an absent activity gives null.
     */
    public static Activity a(Activity activity) {
        if (activity == null) {
            return null;
        }
        int index = a.indexOf(activity);
        if (index > 0) {
            return a.get(index - 1);
        }
        return null;
    }
}
