// Stand-in for the SystemUiHelper library class (not served): shows and hides the activity's
// system bars; level 3 and above hides both bars immersively, lower levels the status bar only.
package hb;

import android.app.Activity;
import android.view.View;

public class SystemUiHelper {
    private final Activity activity;
    private final int level;
    private final OnVisibilityChangeListener listener;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    /**
     * The flags argument is ignored, so the library's options passed there, such as
     * immersive-sticky, follow from level alone in this stub.
     */
    public SystemUiHelper(Activity activity, int level, int flags, OnVisibilityChangeListener listener) {
        this.activity = activity;
        this.level = level;
        this.listener = listener;
    }

    public void show() {
        setFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, true);
    }

    public void hide() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (level >= 3) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        setFlags(flags, false);
    }

    private void setFlags(int flags, boolean visible) {
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        if (listener != null) {
            listener.onVisibilityChange(visible);
        }
    }
}
