/*
 * Turns an alarm broadcast into a posted notification. onReceive reads the optional image address
 * from the intent's extras. When one is given, goAsync keeps the broadcast alive while a worker
 * thread downloads and decodes the picture. It then hands off to show, which builds the tap target
 * and the notification from the same extras. show posts the notification under an id derived from
 * the alarm time, so the incoming intent is the only state the two methods share.
 */
package com.zalvonex.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows the notification that an alarm set by MainApplication.scheduleNotifications carries.
 * Tapping it opens notification_activity_class_name with notification_launch = "local".
 */
public class AlarmNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String image = intent.getStringExtra("notification_image");
		// An absent or empty image extra posts at once on the receiver's own thread, with no async
		// hand-off and no picture.
		if (image == null || image.length() == 0) {
			show(context, intent, null);
			return;
		}
		// The image is fetched off the main thread; the notification follows with or without it.
		final PendingResult pending = goAsync();
		new Thread(new Runnable() {
			public void run() {
				Bitmap picture = null;
				// A failed download, or a stream BitmapFactory cannot decode (which gives null),
				// leaves picture null, so show falls back to the text-only layout.
				try (InputStream in = new URL(image).openStream()) {
					picture = BitmapFactory.decodeStream(in);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				show(context, intent, picture);
				// finish comes after show and is reached even when the fetch failed, because the
				// catch swallows the error; without it the pending broadcast would stay open.
				pending.finish();
			}
		}).start();
	}

	private static void show(Context context, Intent alarm, Bitmap picture) {
		String channelId = alarm.getStringExtra("notification_channel_id");
		// Without a channel id extra, the package name serves as both the channel id and its
		// visible name.
		if (channelId == null) channelId = context.getPackageName();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent launch = new Intent();
		launch.setClassName(context, alarm.getStringExtra("notification_activity_class_name"));
		launch.putExtra("notification_launch", "local");
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT, notifications that open the same activity
		// share one PendingIntent, and its extras are replaced on each post.
		PendingIntent tap = PendingIntent.getActivity(context, 0, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
		}
		String message = alarm.getStringExtra("notification_message");
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(alarm.getStringExtra("notification_title"))
				.setTicker(alarm.getStringExtra("notification_ticker"))
				.setContentText(message)
				.setContentIntent(tap)
				.setAutoCancel(true);
		// BigPictureStyle repeats the message as its summary, so the text still shows when the
		// picture is expanded.
		if (picture != null) {
			builder.setLargeIcon(picture)
					.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(message));
		}
		// One notification per alarm time.
		nm.notify(String.valueOf(alarm.getStringExtra("notification_target_alarm_millis")).hashCode(), builder.build());
	}
}
