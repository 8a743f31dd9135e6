/*
 * Declares eight swipe callbacks, each handed the SmartSwipeWrapper and SwipeConsumer involved,
 * with some adding a direction, movement deltas, velocity, a flag or a fraction.
 * SwipeListenerAdapter gives empty bodies for all of them except onSwipeFlag.
 */
package app.swipe;

import com.billy.android.swipe.SmartSwipeWrapper;
import com.billy.android.swipe.SwipeConsumer;

public interface SwipeListener {
    void onSwipeAnimating(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget, int direction, float offset, float velocity, float openPercent);

    void onSwipeBegin(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget);

    void onSwipeEnd(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget);

    /**
     * SwipeListenerAdapter leaves only this callback abstract, so every concrete listener built on
     * it must implement it.
     */
    void onSwipeFlag(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget, int swipeFlag);

    void onSwipeMoved(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget, int dx, int dy, float moveFactor);

    void onSwipeClosed(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget, int direction);

    void onSwipeFinished(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget, int direction);

    void onSwiping(SmartSwipeWrapper smartSwipeWrapper, SwipeConsumer swipeTarget, int direction, boolean changed, float fractionAnchor);
}
