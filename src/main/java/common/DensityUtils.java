/*
 * Converts density-independent pixels to screen pixels, rounding to the nearest whole pixel.
 */
package common;

import android.content.Context;

public final class DensityUtils {
    private DensityUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return dpToPixels(context, dp);
    }

    public static int dpToPixels(Context context, float dp) {
        // For example, 10 dp at density 2.75 gives 27.5, which rounds to 28 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
