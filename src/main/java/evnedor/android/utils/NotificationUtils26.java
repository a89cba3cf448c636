/*
 * Handles notifications for API 26 and later. createNotification first makes sure the matching
 * channel exists, then builds the notification on the "geral" or "foreground" channel according to
 * permanente. Channel importance, vibration and lights replace the per-notification priority and
 * LED fields used on older releases.
 */
package evnedor.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.Date;

class NotificationUtils26 {

    private static final String DEFAULT_CHANNEL_ID = "geral";
    private static final String DEFAULT_FOREGROUND_CHANNEL_ID = "foreground";

    static Notification createNotification(Context application, int requestCode, Intent intent, int icon, CharSequence title, CharSequence text, Date data, boolean permanente) {
        // Called on every build; it only creates the channel when the system does not already have
        // it.
        createNotificationChannel(application, permanente);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                application, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id must match the one createNotificationChannel registered for the same
        // permanente value.
        Notification.Builder builder = new Notification.Builder(application, permanente ? DEFAULT_FOREGROUND_CHANNEL_ID : DEFAULT_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon)
                .setWhen(data.getTime())
                .setShowWhen(true)
                .setBadgeIconType(Notification.BADGE_ICON_LARGE)
                .setNumber(1);
        if (text.length() > 64)
            builder.setStyle(new Notification.BigTextStyle().bigText(text));

        Notification notification = builder.build();
        // Replaces the builder's flags; permanent notifications are not auto-cancelled.
        notification.flags = permanente ? Notification.FLAG_FOREGROUND_SERVICE : Notification.FLAG_AUTO_CANCEL;

        return notification;
    }

    static void createNotificationChannel(Context application, boolean permanente) {
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = permanente ? DEFAULT_FOREGROUND_CHANNEL_ID : DEFAULT_CHANNEL_ID;
        // An existing channel is left as found, so changes to the settings below only reach
        // installs where the channel has not yet been created.
        NotificationChannel defaultChannel = notificationManager.getNotificationChannel(channelId);
        if (defaultChannel == null) {
            // User-visible channel name shown in the system notification settings.
            String name = permanente ? "Permanente" : "Geral";
            // The permanent channel uses IMPORTANCE_MIN, shown without sound, and has vibration and
            // lights disabled.
            int importance = permanente ? NotificationManager.IMPORTANCE_MIN : NotificationManager.IMPORTANCE_HIGH;
            defaultChannel = new NotificationChannel(channelId, name, importance);
            defaultChannel.setLightColor(Color.WHITE);
            defaultChannel.setShowBadge(true);
            defaultChannel.enableVibration(!permanente);
            defaultChannel.enableLights(!permanente);

            notificationManager.createNotificationChannel(defaultChannel);
        }
    }

}
