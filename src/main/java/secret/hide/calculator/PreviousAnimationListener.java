package secret.hide.calculator;

import android.view.animation.Animation;

/**
 * Steps to the previous track when the button's scale animation ends. At index 0 it wraps to the
 * last index, size - 1.
 */
class PreviousAnimationListener implements Animation.AnimationListener {
    final MusicPlayerActivity playerActivity;
    PreviousAnimationListener(MusicPlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (playerActivity.shuffleEnabled) {
            // With a single track, the size check avoids nextInt(0), which throws
            // IllegalArgumentException.
            playerActivity.currentIndex = MusicPlayerActivity.songPaths.size() > 1 ? playerActivity.random.nextInt(MusicPlayerActivity.songPaths.size()) : 0;
            playerActivity.playSong(playerActivity.currentIndex);
        } else {
            if (playerActivity.currentIndex > 0) {
                playerActivity.playSong(playerActivity.currentIndex - 1);
                playerActivity.currentIndex = playerActivity.currentIndex - 1;
            } else {
                playerActivity.playSong(MusicPlayerActivity.songPaths.size() - 1);
                playerActivity.currentIndex = MusicPlayerActivity.songPaths.size() - 1;
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
