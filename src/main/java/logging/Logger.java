/*
 * Writes debug messages to Logcat under one fixed tag, either as plain text or as a format string
 * with arguments.
 */
package logging;

import android.util.Log;

/** The app's debug messages, to Logcat. */
public final class Logger {
    private static final String TAG = "Calculator";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String format, Object... args) {
        // String.format uses the default locale and throws when the arguments do not fit the
        // format.
        Log.d(TAG, String.format(format, args));
    }
}
