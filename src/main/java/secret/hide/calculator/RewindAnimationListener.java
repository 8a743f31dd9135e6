package secret.hide.calculator;

import android.view.animation.Animation;

// Seeks back ten seconds once the button animation ends
class RewindAnimationListener implements Animation.AnimationListener {
    final MusicPlayerActivity playerActivity;
    RewindAnimationListener(MusicPlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        int currentPosition = playerActivity.mediaPlayer.getCurrentPosition();
        // Clamps at the start. Example: at 4000 ms the target is -6000, so the seek goes to 0.
        int seek = currentPosition - 10000;
        if (seek >= 0) {
            playerActivity.mediaPlayer.seekTo(seek);
        } else {
            playerActivity.mediaPlayer.seekTo(0);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
