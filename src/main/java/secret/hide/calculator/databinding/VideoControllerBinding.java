package secret.hide.calculator.databinding;

import android.view.View;
import android.widget.ProgressBar;

import com.google.android.material.appbar.MaterialToolbar;

import secret.hide.calculator.R;

/**
 * View binding of layout video_controller, the player's controller.
 */
public final class VideoControllerBinding {
    public final MaterialToolbar toolbar;
    public final ProgressBar loadingProgress;
    public final View errorLayout;
    public final View retryButton;
    public final View resizeButton;
    public final View lockButton;

    private VideoControllerBinding(View rootView) {
        toolbar = rootView.findViewById(R.id.toolbar);
        loadingProgress = rootView.findViewById(R.id.loadingProgress);
        errorLayout = rootView.findViewById(R.id.errorLayout);
        retryButton = rootView.findViewById(R.id.btRetry);
        resizeButton = rootView.findViewById(R.id.exoSize);
        lockButton = rootView.findViewById(R.id.ivLock);
    }

    public static VideoControllerBinding bind(View rootView) {
        return new VideoControllerBinding(rootView);
    }
}
