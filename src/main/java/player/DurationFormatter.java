/*
 * Turns a millisecond duration into a clock-style string, with an hours field only when needed or
 * requested.
 */
package player;

import java.util.Locale;

public class DurationFormatter {

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on (or always, with showHours).
     */
    public static String formatDuration(long millis, boolean showHours) {
        // Negative input is clamped to 0, and leftover milliseconds are dropped: 3725999 ms gives
        // 3725 s, which formats as 1:02:05.
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0 || showHours) {
            // Locale.US keeps ASCII digits whatever the device language is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
