/*
 * Receives the value changes PlayerTouchListener works out while a drag or pinch is in progress,
 * and the end of each gesture.
 */
package player;

/**
 * Receives what the drag and pinch gestures on the player change.
 */
public interface PlayerGestureListener {
    void onZoomStateChanged(boolean visible);

    /**
     * fromTrackingTouch is true for gesture seeks; positions are clamped to 0..maxPositionMs.
     */
    void onSeekChanged(boolean fromTrackingTouch, long currentPositionMs, long maxPositionMs);

    void onVolumeChanged(int percent);

    void onBrightnessChanged(int percent);

    void onGestureEnd();

    void onZoomChanged(int percent, float videoScale);
}
