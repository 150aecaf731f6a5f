package app.storage;

import android.app.NotificationChannel;

/**
 * Builds the notification channel a push message is posted on (API 26+).
 */
public class NotificationChannelHelper {

    public static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
