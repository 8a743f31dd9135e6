/*
 * Plays a press animation when a touch goes down: the water-droplet animation when layoutId is the
 * water app-lock layout, and a scale animation for every other layout. It always returns false, so
 * the touch stays unconsumed and click handling still happens.
 */
package secret.hide.calculator;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

public class TouchAnimationListener implements View.OnTouchListener {
    Context context;
    int layoutId;

    public TouchAnimationListener(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN, the press, starts the animation.
        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        int animRes = R.anim.scale_btn;
        if (this.layoutId == R.layout.applock_theme_water) {
            animRes = R.anim.water_droplet;
        }
        view.startAnimation(AnimationUtils.loadAnimation(this.context, animRes));
        return false;
    }
}
