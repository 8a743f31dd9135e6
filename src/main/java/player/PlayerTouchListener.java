/*
 * Turns drag and pinch gestures on a PlayerView into seek, volume, brightness and zoom changes.
 * onTouch feeds both detectors; the first scroll of a gesture fixes its kind in mode, which stays
 * until the finger lifts or the gesture is cancelled, and each step reports the new value to the
 * PlayerGestureListener.
 */
package player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Turns drags and pinches on the player into changes: a horizontal drag seeks (a full width is
 * 90 s), a vertical drag sets the brightness on the left half and the volume on the right half,
 * and a pinch zooms the video. Plain taps are left to the view's click listener.
 */
public class PlayerTouchListener implements View.OnTouchListener {
    private static final long FULL_SWIPE_SEEK_MS = 90000;
    /**
     * Gesture kinds stored in mode; NONE means no drag or pinch has started yet.
     */
    private static final int NONE = 0, SEEK = 1, VOLUME = 2, BRIGHTNESS = 3, ZOOM = 4;

    private final Context context;
    private final PlayerGestureListener listener;
    private final ExoPlayer player;
    private final PlayerView playerView;
    private final AudioManager audioManager;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private int mode = NONE;
    private long startPosition;
    private int startVolume;
    private float startBrightness;
    /**
     * Kept across gestures, so each pinch continues from the last zoom level.
     */
    private float scale = 1.0f;

    public PlayerTouchListener(Context context, PlayerGestureListener listener, ExoPlayer player, PlayerView playerView) {
        this.context = context;
        this.listener = listener;
        this.player = player;
        this.playerView = playerView;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent down, MotionEvent e, float distanceX, float distanceY) {
                // The down event can be null when the gesture began before the detector saw it;
                // the scroll is then ignored.
                if (down == null) {
                    return false;
                }
                // Passes the total offset from the down point rather than the step distance, so
                // values are computed from the gesture's start.
                onDrag(down, e.getX() - down.getX(), e.getY() - down.getY());
                return true;
            }
        });
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Setting ZOOM stops onTouch from feeding the scroll detector, so a pinch cannot
                // also seek or change volume.
                mode = ZOOM;
                PlayerTouchListener.this.listener.onZoomStateChanged(true);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale is multiplied by each step's factor and kept within 0.25 to 6; e.g. 1.0
                // times 1.5 gives 1.5, reported as 150 percent.
                scale = Math.max(0.25f, Math.min(scale * detector.getScaleFactor(), 6.0f));
                View surface = PlayerTouchListener.this.playerView.getVideoSurfaceView();
                if (surface != null) {
                    surface.setScaleX(scale);
                    surface.setScaleY(scale);
                }
                PlayerTouchListener.this.listener.onZoomChanged(Math.round(scale * 100), scale);
                return true;
            }
        });
    }

    private void onDrag(MotionEvent down, float dx, float dy) {
        // At least 1 so that the divisions below never divide by zero before layout.
        int width = Math.max(1, playerView.getWidth());
        int height = Math.max(1, playerView.getHeight());
        // The kind is chosen only on the first scroll of a gesture: mostly horizontal seeks,
        // otherwise the starting half decides between brightness and volume.
        if (mode == NONE) {
            if (Math.abs(dx) > Math.abs(dy)) {
                mode = SEEK;
                startPosition = player.getCurrentPosition();
            } else if (down.getX() < width / 2f) {
                mode = BRIGHTNESS;
                float current = window().getAttributes().screenBrightness;
                // A negative screenBrightness means the window follows the system setting; the
                // drag then starts from 0.5.
                startBrightness = current < 0 ? 0.5f : current;
            } else {
                mode = VOLUME;
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
        if (mode == SEEK) {
            long duration = Math.max(0, player.getDuration());
            // A full width maps to 90 s: width 1080 and dx 540 give +45000 ms from the starting
            // position.
            long position = startPosition + (long) (dx / width * FULL_SWIPE_SEEK_MS);
            // Only reports the target; applying the seek is up to the listener.
            listener.onSeekChanged(true, Math.max(0, Math.min(position, duration)), duration);
        } else if (mode == VOLUME) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Upward drags have negative dy and raise the volume: max 15, height 1000 and dy -500
            // give round(7.5) = 8 steps more.
            int volume = Math.max(0, Math.min(max, startVolume + Math.round(-dy / height * max)));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            listener.onVolumeChanged(max == 0 ? 0 : volume * 100 / max);
        } else if (mode == BRIGHTNESS) {
            // Dragging up the full height raises brightness by 1.0; the floor of 0.01 avoids a
            // fully dark screen.
            float brightness = Math.max(0.01f, Math.min(1.0f, startBrightness - dy / height));
            WindowManager.LayoutParams attributes = window().getAttributes();
            attributes.screenBrightness = brightness;
            window().setAttributes(attributes);
            listener.onBrightnessChanged(Math.round(brightness * 100));
        }
    }

    private android.view.Window window() {
        // The context must be an Activity; any other context makes the cast fail.
        return ((Activity) context).getWindow();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The scale detector always sees events so a second finger can start a pinch at any time.
        scaleDetector.onTouchEvent(event);
        if (mode != ZOOM) {
            gestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean handled = mode != NONE;
            if (mode == ZOOM) {
                listener.onZoomStateChanged(false);
            }
            if (handled) {
                listener.onGestureEnd();
            }
            mode = NONE;
            // A tap leaves mode at NONE, so false is returned and the view's click handling still
            // runs.
            return handled;
        }
        return mode != NONE;
    }
}
