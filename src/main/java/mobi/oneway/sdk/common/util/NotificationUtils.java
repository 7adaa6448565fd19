/*
 * Makes a NotificationBuilder for a named channel, creating the channel first where the platform
 * needs one.
 */
package mobi.oneway.sdk.common.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import mobi.oneway.sdk.common.notification.NotificationBuilder;

public class NotificationUtils {

    /**
     * A builder on the channel of that name, made first on API 26+; null without a context.
     */
    public static NotificationBuilder createBuilder(Context context, String channelName) {
        if (context == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The name is both the channel id and its label. Creating a channel that already
            // exists leaves that channel in place, so repeat calls are harmless.
            manager.createNotificationChannel(new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationBuilder(context, channelName);
    }
}
