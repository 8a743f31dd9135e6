package app.swipe;

import com.billy.android.swipe.SmartSwipeWrapper;
import com.billy.android.swipe.i_2;

/**
 * Callbacks for the stages of a swipe on a SmartSwipeWrapper. Extend SwipeListenerAdapter to avoid
 * writing empty methods.
 */
public interface SwipeListener {
    void onSwipeAnimating(SmartSwipeWrapper smartSwipeWrapper, i_2 swipeTarget, int direction, float offset, float velocity, float openPercent);

    void onSwipeBegin(SmartSwipeWrapper smartSwipeWrapper, i_2 swipeTarget);

    void onSwipeEnd(SmartSwipeWrapper smartSwipeWrapper, i_2 swipeTarget);

    /**
     * This is the one callback that SwipeListenerAdapter leaves for subclasses to implement.
     */
    void onSwipeFlag(SmartSwipeWrapper smartSwipeWrapper, i_2 swipeTarget, int swipeFlag);

    void onSwipeMoved(SmartSwipeWrapper smartSwipeWrapper, i_2 swipeTarget, int dx, int dy, float moveFactor);

    void onSwipeClosed(SmartSwipeWrapper smartSwipeWrapper, i_2 swipeTarget, int direction);

    void onSwipeFinished(SmartSwipeWrapper lastSmartSwipeWrapper, i_2 targetView, int direction);

    void onSwiping(SmartSwipeWrapper smartSwipeWrapper, i_2 swipeTarget, int direction, boolean changed, float fractionAnchor);
}
