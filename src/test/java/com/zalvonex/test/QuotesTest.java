/*
 * Exercises the daily quote notifications: the schedule screen, which stores a time and an enabled
 * flag in prefs; the first-launch prompt that opens it; and the alarms built from the "otd" day
 * entries of the served categories. Alarms and posted notifications are read through Robolectric's
 * shadows of AlarmManager and NotificationManager, and the ScheduledNotifications JSON is read
 * back from prefs. The served day keys are made with the app's own getDayKey from
 * getBaseTimeSeconds plus whole days, so they match the app's day keys on whatever day the tests
 * run.
 */
package com.zalvonex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalvonex.collection.CollectionConfigActivity;
import com.zalvonex.collection.CollectionGalleryActivity;
import com.zalvonex.lovepro.R;
import com.zalvonex.main.QuotesScheduleActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class QuotesTest extends AppTest {
	/**
	 * The shadow of this manager both switches notifications off and lists the notifications
	 * posted.
	 */
	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Each alarm listed carries its trigger time in milliseconds and the PendingIntent it fires.
	 */
	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Opens the schedule screen the way the main screen's settings action does. */
	private QuotesScheduleActivity openSchedule() throws Exception {
		// Skipping the prompt makes the next started intent the one from the settings click, and
		// the screen is then built from that exact intent.
		skipQuotesPrompt();
		CollectionConfigActivity main = launch();
		main.findViewById(R.id.t_action_settings).performClick();
		return Robolectric.buildActivity(QuotesScheduleActivity.class, nextStarted(main)).setup().get();
	}

	// SCHEDULE SCREEN
	@Test
	public void theScheduleScreenStoresTheChosenTimeAndCloses() throws Exception {
		QuotesScheduleActivity schedule = openSchedule();
		assertEquals("Daily Love Pro", ((TextView) schedule.findViewById(R.id.quotes_schedule_title)).getText().toString());
		assertEquals("Enable Daily Update", ((Button) schedule.findViewById(R.id.schedule_button_keep)).getText().toString());
		assertEquals("No Thanks", ((Button) schedule.findViewById(R.id.schedule_button_disable)).getText().toString());
		TimePicker picker = schedule.findViewById(R.id.schedule_time_picker);
		// With no stored time the picker starts at hour 8.
		assertEquals(8, (int) picker.getCurrentHour());
		picker.setCurrentHour(12);
		picker.setCurrentMinute(5);
		schedule.findViewById(R.id.schedule_button_keep).performClick();
		// The time is stored as an HH:mm string: hour 12 and minute 5 give "12:05", with the
		// minute padded to two digits.
		assertEquals("12:05", app.prefs.getString("QuotesNotificationsTime", ""));
		assertEquals(1, app.prefs.getInt("QuotesNotificationsEnabled", 0));
		assertTrue(schedule.isFinishing());

		// A second screen built after a time is stored says Keep instead of Enable and restores
		// hour 12 on the picker.
		QuotesScheduleActivity again = Robolectric.buildActivity(QuotesScheduleActivity.class).setup().get();
		assertEquals("Keep Daily Update", ((Button) again.findViewById(R.id.schedule_button_keep)).getText().toString());
		assertEquals(12, (int) ((TimePicker) again.findViewById(R.id.schedule_time_picker)).getCurrentHour());
		// Disable stores 0 for the flag and closes the screen as well.
		again.findViewById(R.id.schedule_button_disable).performClick();
		assertEquals(0, app.prefs.getInt("QuotesNotificationsEnabled", 1));
		assertTrue(again.isFinishing());
	}

	@Test
	public void enablingWithNotificationsOffOffersTheAppsNotificationSettings() throws Exception {
		QuotesScheduleActivity schedule = openSchedule();
		// With notifications blocked, Keep still stores the enabled flag, and the dialog's
		// positive button opens the notification settings for the app's own package.
		shadowOf(notifications()).setNotificationsEnabled(false);
		schedule.findViewById(R.id.schedule_button_keep).performClick();
		assertEquals(1, app.prefs.getInt("QuotesNotificationsEnabled", 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enable Notifications", shadowOf(dialog).getTitle().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent settings = nextStarted(schedule);
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals("com.zalvonex.lovepro", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		schedule.findViewById(R.id.button_close).performClick();
		assertTrue(schedule.isFinishing());
	}

	// FIRST-LAUNCH PROMPT
	@Test
	public void theFirstLaunchOpensTheScheduleOnceAndCountsTheTry() throws Exception {
		CollectionConfigActivity main = launch();
		AtomicReference<Intent> started = new AtomicReference<>();
		// The schedule screen starts after launch returns, so waitFor polls; each poll takes the
		// next started intent, and the loop ends on the first poll that finds one.
		waitFor(() -> started.compareAndSet(null, nextStarted(main)) && started.get() != null);
		assertEquals(QuotesScheduleActivity.class.getName(), started.get().getComponent().getClassName());
		assertEquals(1, app.prefs.getInt("QuotesNotificationsTries", 0));
		// With one try made and no FEATURE.QuotesNotificationsScheduleTryAgain, it does not run again.
		CollectionConfigActivity second = launch();
		// The pause leaves time for a delayed start to happen before asserting that none did.
		Thread.sleep(1500);
		assertNull(nextStarted(second));
		assertEquals(1, app.prefs.getInt("QuotesNotificationsTries", 0));
	}

	// NOTIFICATIONS
	@Test
	public void withoutTheScheduleTheNotifyRowsBecomeAlarms() throws Exception {
		skipQuotesPrompt();
		long before = System.currentTimeMillis();
		CollectionConfigActivity main = launch();
		// Without the schedule there is one alarm, 3 × 86 400 000 ms ahead, bounded by the clock
		// read before and after the launch.
		assertEquals(1, alarms().size());
		long at = alarms().get(0).triggerAtTime;
		assertTrue(at >= before + 3 * 86400000L && at <= System.currentTimeMillis() + 3 * 86400000L);
		// Rescheduling cancels the earlier alarms first.
		main.scheduleNotifications();
		assertEquals(1, alarms().size());
	}

	/** The stored notifications, each as its message and its image, if any. */
	private List<String> scheduledMessages() throws Exception {
		List<String> out = new ArrayList<>();
		JSONArray stored = new JSONArray(app.prefs.getString("ScheduledNotifications", "[]"));
		for (int i = 0; i < stored.length(); i++)
			out.add((stored.getJSONObject(i).getString("notification_message") + " " + stored.getJSONObject(i).optString("notification_image")).trim());
		return out;
	}

	@Test
	public void anImageOnlyDayGetsTheGenericMessageWithFillOnAndIsLeftOutWithFillOff() throws Exception {
		skipQuotesPrompt();
		app.editor.putInt("QuotesNotificationsEnabled", 1).putString("QuotesNotificationsTime", "12:30").commit();
		// base + 86400 and base + 2 × 86400 name the first and second days after the base time,
		// and each becomes an otd key.
		int base = app.getBaseTimeSeconds();
		String image = "https://" + CDN + "heart1_tn0.jpg";
		server.serve(CDN + "categories.js", "{\"categories\": [\"New\"], \"otd\": {"
				+ "\"" + app.getDayKey(base + 86400) + "\": {\"notif_image\": \"" + image + "\"},"
				+ "\"" + app.getDayKey(base + 2 * 86400) + "\": {\"notif\": \"Day two\"}}}");
		serveConfig("FEATURE.QuotesNotificationsSchedule", 1);
		launch();
		// With GenericFill off, the first day, which has only an image, is left out, and only the
		// second day's text is stored.
		assertEquals(Collections.singletonList("Day two"), scheduledMessages());

		serveConfig("FEATURE.QuotesNotificationsSchedule", 1, "FEATURE.QuotesNotificationsScheduleGenericFill", 1,
				"FEATURE.QuotesNotificationsScheduleGenericMessage", "Love today");
		launch();
		// With GenericFill on, the image-only day takes the GenericMessage text and keeps its
		// image.
		assertTrue(scheduledMessages().contains("Love today " + image));
		assertTrue(scheduledMessages().contains("Day two"));
	}

	@Test
	public void aScheduledTimeBecomesDailyAlarmsThatShowTheirNotificationAndOpenNew() throws Exception {
		skipQuotesPrompt();
		app.editor.putInt("QuotesNotificationsEnabled", 1).putString("QuotesNotificationsTime", "12:30").commit();
		serveConfig("FEATURE.QuotesNotificationsSchedule", 1);
		int base = app.getBaseTimeSeconds();
		server.serve(CDN + "categories.js", "{\"categories\": [\"New\"], \"otd\": {"
				+ "\"" + app.getDayKey(base + 86400) + "\": {\"notif\": \"Day one\"},"
				+ "\"" + app.getDayKey(base + 2 * 86400) + "\": {\"notif\": \"Day two\", \"notif_image\": \"https://" + CDN + "heart1_tn0.jpg\"}}}");
		launch();

		JSONArray stored = new JSONArray(app.prefs.getString("ScheduledNotifications", ""));
		// Each otd day gives one stored entry and one alarm, and the first entry names the main
		// screen as the activity to open.
		assertEquals(2, stored.length());
		assertEquals(CollectionConfigActivity.class.getName(), stored.getJSONObject(0).getString("notification_activity_class_name"));
		assertEquals(2, alarms().size());
		for (int day = 1; day <= 2; day++) {
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarms().get(day - 1).triggerAtTime);
			assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, at.get(Calendar.MINUTE));
			// Each alarm fires at the stored 12:30 local time, and getDayKey maps its trigger back
			// to the day it was made for.
			assertEquals(app.getDayKey(base + day * 86400), app.getDayKey((int) (at.getTimeInMillis() / 1000)));
		}

		ShadowNotificationManager shadowNotifications = shadowOf(notifications());
		// Firing the second alarm posts day two's notification, with its text, the schedule title,
		// a channel id equal to the package name, and a picture from notif_image.
		alarms().get(1).operation.send();
		waitFor(() -> shadowNotifications.size() == 1);
		Notification shown = shadowNotifications.getAllNotifications().get(0);
		assertEquals("Day two", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Daily Love Pro", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("com.zalvonex.lovepro", shown.getChannelId());
		assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));

		// The tap intent carries notification_launch = local, and launching with it opens the
		// gallery on the New category.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("local", tap.getStringExtra("notification_launch"));
		CollectionConfigActivity opened = launch(tap);
		Intent gallery = nextStarted(opened);
		assertEquals(CollectionGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("New", gallery.getStringExtra("category"));
	}
}
