package secret.hide.calculator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;

import secret.hide.calculator.R;

/**
 * View binding of layout video_view.
 */
public final class VideoViewBinding {
    private final FrameLayout rootView;
    public final PlayerView playerView;
    public final FrameLayout lockToggle;
    public final View ivUnlock;
    public final TextView zoomText;
    public final LinearLayout seekLayout;
    public final TextView seekText;
    public final LinearLayout volumeLayout;
    public final ProgressBar volumeProgress;
    public final LinearLayout brightnessLayout;
    public final ProgressBar brightnessProgress;

    private VideoViewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        playerView = rootView.findViewById(R.id.playerView);
        lockToggle = rootView.findViewById(R.id.lockToggle);
        ivUnlock = rootView.findViewById(R.id.ivUnlock);
        zoomText = rootView.findViewById(R.id.zoomText);
        seekLayout = rootView.findViewById(R.id.seekLayout);
        seekText = rootView.findViewById(R.id.seekText);
        volumeLayout = rootView.findViewById(R.id.volumeLayout);
        volumeProgress = rootView.findViewById(R.id.volumeProgress);
        brightnessLayout = rootView.findViewById(R.id.brightnessLayout);
        brightnessProgress = rootView.findViewById(R.id.brightnessProgress);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static VideoViewBinding inflate(LayoutInflater inflater) {
        return new VideoViewBinding((FrameLayout) inflater.inflate(R.layout.video_view, null, false));
    }
}
