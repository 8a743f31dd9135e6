// Stand-in for SmartSwipe's SmartSwipeWrapper: a FrameLayout around the wrapped content that
// passes its touches to the swipe consumers added to it.
package com.billy.android.swipe;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SmartSwipeWrapper extends FrameLayout {
    private final List<SwipeConsumer> consumers = new ArrayList<>();
    private SwipeConsumer active;

    public SmartSwipeWrapper(Context context) {
        super(context);
    }

    public <T extends SwipeConsumer> T addConsumer(T consumer) {
        consumers.add(consumer);
        consumer.onAttachToWrapper(this);
        return consumer;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            active = null;
            for (SwipeConsumer consumer : consumers) {
                if (consumer.tryAcceptTouch(ev)) {
                    active = consumer;
                    break;
                }
            }
        }
        return active != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (active != null) {
            active.onTouch(event);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
