/*
 * Gives a touched view a droplet press effect while a companion view is hidden. A touch-down
 * starts the droplet animation with a new listener, and the companion view is hidden when the
 * animation starts. When it ends, the view gets a pressed background chosen by its tag. 200 ms
 * later a reverse animation plays, the unpressed background is set and the companion view is shown
 * again. The pressed and restore background fields are outer state written at animation end and
 * read by the delayed restore.
 */
package app.vault.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import secret.hide.calculator.R;

public class BubbleTouchListener implements View.OnTouchListener {
    int bigPressedBackground = R.drawable.big_bubble_pressed;
    int bigUnpressedBackground = R.drawable.big_bubble_unpressed;
    Context context;
    View hiddenView;
    int pressedBackground;
    int restoreBackground;
    int smallPressedBackground = R.drawable.small_bubble_pressed;
    int smallUnpressedBackground = R.drawable.small_bubble_unpressed;

    /**
     * Bound to one touched view, it drives the hide, press and delayed restore steps for that
     * view.
     */
    class BubbleAnimationListener implements Animation.AnimationListener {
        final View targetView;

        class RestoreRunnable implements Runnable {
            RestoreRunnable() {
            }

            public void run() {
                BubbleAnimationListener.this.restoreView(BubbleAnimationListener.this.targetView);
            }
        }

        BubbleAnimationListener(View view) {
            this.targetView = view;
        }

        private void restoreView(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(BubbleTouchListener.this.context, R.anim.drop_reverse));
            view.setBackgroundResource(BubbleTouchListener.this.restoreBackground);
            BubbleTouchListener.this.hiddenView.setVisibility(View.VISIBLE);
        }

        public void onAnimationEnd(Animation animation) {
            // The touched view must carry a tag; "small" selects the small bubble drawables and
            // any other value selects the big ones.
            if (this.targetView.getTag().toString().equals("small")) {
                BubbleTouchListener.this.pressedBackground = BubbleTouchListener.this.smallPressedBackground;
                BubbleTouchListener.this.restoreBackground = BubbleTouchListener.this.smallUnpressedBackground;
            } else {
                BubbleTouchListener.this.pressedBackground = BubbleTouchListener.this.bigPressedBackground;
                BubbleTouchListener.this.restoreBackground = BubbleTouchListener.this.bigUnpressedBackground;
            }
            this.targetView.setBackgroundResource(BubbleTouchListener.this.pressedBackground);
            // The Handler uses the calling thread's looper and holds the pressed look for 200 ms
            // before the restore runs.
            new Handler().postDelayed(new RestoreRunnable(), 200);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            BubbleTouchListener.this.hiddenView.setVisibility(View.INVISIBLE);
        }
    }

    public BubbleTouchListener(Context context, View view) {
        this.context = context;
        this.hiddenView = view;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.water_droplet);
            animation.setAnimationListener(new BubbleAnimationListener(view));
            view.startAnimation(animation);
        }
        // Returning false leaves the event unconsumed, so later events and the view's own click
        // handling still run.
        return false;
    }
}
