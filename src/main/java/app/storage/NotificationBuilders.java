/*
 * Wraps the API 26+ Notification.Builder constructor, so each builder it returns is tied to the
 * given channel id.
 */
package app.storage;

import android.app.Notification;
import android.content.Context;

/**
 * Notification builder for a channel (API 26+).
 */
public class NotificationBuilders {

    public static Notification.Builder builderFor(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
