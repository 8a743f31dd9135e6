/*
 * Slides a bottom LinearLayout out of view in step with an AppBarLayout inside a
 * CoordinatorLayout: the dependency hook picks out the app bar, and each change of the app bar
 * moves the child down by exactly as far as the bar has moved up from its first seen position.
 */
package com.example.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class AutoHideBottom extends CoordinatorLayout.Behavior<LinearLayout> {

    /**
     * -1 means no baseline yet; the app bar's first observed top becomes the baseline.
     */
    private int initialTop = -1;

    public AutoHideBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return dependsOnAppBar(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return translateWithAppBar(parent, child, dependency);
    }

    public boolean dependsOnAppBar(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return (dependency instanceof AppBarLayout);
    }

    public boolean translateWithAppBar(CoordinatorLayout parent, LinearLayout child, View dependency) {
        if (initialTop == -1) {
            initialTop = dependency.getTop();
        }
        // Example: baseline 0 and bar top -50 give translationY 50, pushing the child 50 px down.
        float translationY = -dependency.getTop() + initialTop;
        child.setTranslationY(translationY);
        return true;
    }

}
