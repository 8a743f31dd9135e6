// Stand-in for SmartSwipe's SwipeConsumer: an edge swipe from an enabled side drags the wrapped
// content; released past a third of the width it counts as opened, else the content slides back.
package com.billy.android.swipe;

import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeConsumer {
    protected SmartSwipeWrapper wrapper;
    private boolean leftEnabled;
    private float downX;

    public void onAttachToWrapper(SmartSwipeWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public SwipeConsumer enableLeft() {
        leftEnabled = true;
        return this;
    }

    boolean tryAcceptTouch(MotionEvent ev) {
        float edge = 20 * wrapper.getResources().getDisplayMetrics().density;
        downX = ev.getX();
        return leftEnabled && downX <= edge;
    }

    void onTouch(MotionEvent ev) {
        float dx = Math.max(0, ev.getX() - downX);
        View content = wrapper.getChildAt(0);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            content.setTranslationX(dx);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP
                || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // The content snaps back at once with no animation, unlike SmartSwipe, which animates
            // the release.
            content.setTranslationX(0);
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && dx > wrapper.getWidth() / 3f) {
                onOpened();
            }
        }
    }

    protected abstract void onOpened();
}
