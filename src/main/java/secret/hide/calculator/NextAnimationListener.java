package secret.hide.calculator;

import android.view.animation.Animation;

/**
 * Skips to the next track when the button's scale animation ends. Past the last track it wraps to
 * index 0.
 */
class NextAnimationListener implements Animation.AnimationListener {
    final MusicPlayerActivity playerActivity;
    NextAnimationListener(MusicPlayerActivity activity) {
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
            if (playerActivity.currentIndex < MusicPlayerActivity.songPaths.size() - 1) {
                playerActivity.playSong(playerActivity.currentIndex + 1);
                playerActivity.currentIndex = playerActivity.currentIndex + 1;
            } else {
                playerActivity.playSong(0);
                playerActivity.currentIndex = 0;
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
