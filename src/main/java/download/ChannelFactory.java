/*
 * Builds a notification channel from an id, a display name and an importance level.
 */
package download;

import android.app.NotificationChannel;

public abstract class ChannelFactory {


    static public NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
