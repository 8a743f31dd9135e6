package util;

import android.database.Cursor;

public final class CursorUtils {
    private CursorUtils() {
    }

    /** Closes a cursor that may be null or closed already. */
    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
