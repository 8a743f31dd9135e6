/*
 * Gives empty implementations of seven SwipeListener callbacks, so a subclass overrides only the
 * events it needs. onSwipeFlag has no body here, so the class stays abstract and each concrete
 * subclass must still supply it.
 */
package app.swipe;

import com.billy.android.swipe.SmartSwipeWrapper;
import com.billy.android.swipe.SwipeConsumer;

public abstract class SwipeListenerAdapter implements SwipeListener {
    @Override
    public void onSwipeAnimating(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget, int direction, float offset, float velocity, float openPercent) {

    }

    @Override
    public void onSwipeBegin(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget ) {

    }

    @Override
    public void onSwipeEnd(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget) {

    }

    @Override
    public void onSwipeMoved(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget, int dx, int dy, float moveFactor) {

    }

    @Override
    public void onSwipeClosed(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget, int direction) {

    }

    @Override
    public void onSwipeFinished(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget, int direction) {

    }

    /**
     * Parameters match by position, not name: isOpen and factor receive what the interface calls
     * changed and fractionAnchor.
     */
    @Override
    public void onSwiping(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget, int direction, boolean isOpen, float factor) {

    }
}
