/*
 * Wraps Notification.Builder with chained setters and keeps extra flags aside until build, which
 * ORs them into the built notification's flags. The constructor picks the channel-aware builder on
 * Android O and later and sets a download icon and alert-once by default.
 */
package mobi.oneway.sdk.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Chained settings of a notification; flags are added to the built one.
 */
public class NotificationBuilder {

    private final Notification.Builder builder;
    private int flags;

    public NotificationBuilder(Context context, String channelId) {
        // channelId is used only on Android O and later; on earlier versions it is ignored.
        builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true);
    }

    public NotificationBuilder setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public NotificationBuilder setContentTitle(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public NotificationBuilder setContentText(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    public NotificationBuilder setContentIntent(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public NotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent) {
        builder.addAction(icon, title, intent);
        return this;
    }

    public NotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
        builder.setProgress(max, progress, indeterminate);
        return this;
    }

    public Notification build() {
        Notification notification = builder.build();
        // ORs the flags instead of replacing them, so flags set by the builder stay; setFlags
        // itself replaces the value stored earlier.
        notification.flags |= flags;
        return notification;
    }
}
