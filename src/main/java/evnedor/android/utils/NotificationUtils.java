/*
 * Builds notifications in two general kinds. On API 26 and later the work goes to
 * NotificationUtils26, where importance comes from a notification channel. Below that it uses
 * internalCreateNotification, which sets the priority per notification. General notifications get
 * high priority and are auto-cancelled; permanent ones get minimum priority and
 * FLAG_FOREGROUND_SERVICE.
 */
package evnedor.android.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import java.util.Date;

public class NotificationUtils {

	/**
	 * Channels exist only from API 26; this creates only the general channel, and earlier releases
	 * need nothing.
	 */
	public static void createNotificationChannelGeral(Context application) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			NotificationUtils26.createNotificationChannel(application, false);
	}

	public static Notification createNotificationGeral(Context application, int requestCode, Intent intent, int icon, CharSequence title, CharSequence text, Date data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return NotificationUtils26.createNotification(application, requestCode, intent, icon, title, text, data, false);
		else
			return internalCreateNotification(application, requestCode, intent, icon, title, text, data, false, Notification.PRIORITY_HIGH);
	}

	/**
	 * Permanent variant; on API 26+ it lands on the separate foreground channel.
	 */
	public static Notification createNotificationPermanente(Context application, int requestCode, Intent intent, int icon, CharSequence title, CharSequence text, Date data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return NotificationUtils26.createNotification(application, requestCode, intent, icon, title, text, data, true);
		else
			return internalCreateNotification(application, requestCode, intent, icon, title, text, data, true, Notification.PRIORITY_MIN);
	}

	/**
	 * data and text must be non-null, since getTime and length are called on them.
	 * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
	 * requestCode and matching intent.
	 */
	private static Notification internalCreateNotification(Context application, int requestCode, Intent intent, int icon, CharSequence title, CharSequence text, Date data, boolean permanente, int prioridade) {
		PendingIntent pendingIntent = PendingIntent.getActivity(application, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(application)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setSmallIcon(icon)
				.setWhen(data.getTime())
				.setShowWhen(true)
				.setPriority(prioridade);
		// Texts longer than 64 characters get BigTextStyle, which shows the full text when the
		// notification is expanded.
		if (text.length() > 64)
			builder.setStyle(new Notification.BigTextStyle().bigText(text));

		Notification notification = builder.build();
		// Assigning flags replaces any the builder set: permanent notifications get only
		// FLAG_FOREGROUND_SERVICE and are not auto-cancelled when tapped.
		notification.flags = permanente ? Notification.FLAG_FOREGROUND_SERVICE : Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		notification.ledARGB = Color.WHITE;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.defaults = Notification.DEFAULT_ALL;

		return notification;
	}

}
