/*
 * Shows a screen where the user picks a daily time for quote notifications and turns them on or
 * off. onCreate fills the title, body and button labels from config with fallbacks, loads the
 * stored "HH:mm" time into the picker and wires the buttons. Enabling writes the zero-padded time
 * and an enabled flag through mainApp.editor and commits. It then closes the screen, or, when
 * areNotificationsEnabled reports false, keeps it open behind a dialog that leads to system
 * settings. Disabling writes 0 and closes; every close goes through the logging onBackPressed.
 */
package com.zalvonex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalvonex.lovepro.R;

public class QuotesScheduleActivity extends BaseActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quotes_schedule_activity);
		final QuotesScheduleActivity scheduleActivity = this;

		TextView textTitle = (TextView)findViewById(R.id.quotes_schedule_title);
		mainApp.applyFont(textTitle);

		/////////////////
		// Construct Title
		String featureText = mainApp.getConfigOrDefault("NAME", "Notifications");
		// The fallback is built from the NAME value, so with neither key configured the title
		// reads "Daily Notifications".
		String titleSchedule = mainApp.getConfigOrDefault("FEATURE.QuotesScheduleHeader", "Daily " + featureText);
		if( titleSchedule != null ) {
			textTitle.setText(titleSchedule);
		}

		TextView textBody = (TextView)findViewById(R.id.schedule_body);
		mainApp.applyFont(textBody);
		String scheduleBody = mainApp.getConfigOrDefault("FEATURE.QuotesScheduleBody","What is the best time of day for some inspiration?  You will receive a daily update at this time");
		textBody.setText(scheduleBody);

		// Setup close click listener
		ImageView closeButton = (ImageView)findViewById(R.id.button_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	mainApp.logEvent("ACTION/QuotesScheduleActivityClose");
	    		onBackPressed();
	        }
	    });

		// Setup keep notifications
		Button scheduleEnable = (Button)findViewById(R.id.schedule_button_keep);
		scheduleEnable.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	scheduleActivity.enableQuotesSchedule();
	        }
	    });

		// Setup disable notifications
		Button scheduleDisable = (Button)findViewById(R.id.schedule_button_disable);
		scheduleDisable.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	scheduleActivity.disableQuotesNotifications();
	        }
	    });

		String scheduleButtonText = mainApp.getConfigOrDefault("FEATURE.QuotesNotificationsScheduleButtonText", "Daily Update");
		// Labels depend on the current state: enabled gives "Keep Daily Update" and "Disable Daily
		// Update", otherwise "Enable Daily Update" and "No Thanks", using the default button text.
		if( isQuotesNotificationEnabled() ) {
			scheduleEnable.setText("Keep " + scheduleButtonText);
			scheduleDisable.setText("Disable " + scheduleButtonText);
		} else {
			scheduleEnable.setText("Enable " + scheduleButtonText);
			scheduleDisable.setText("No Thanks");
		}

		// Setup TimePicker
		TimePicker timePicker = (TimePicker) findViewById(R.id.schedule_time_picker);
		String storedTime = mainApp.prefs.getString("QuotesNotificationsTime", "");
		// An empty value, which is what an unsaved preference returns, has no colon and becomes
		// "08:00". That splits into "08" and "00", so the picker shows 8:00.
		if( !storedTime.contains(":") ) {
			storedTime = "08:00";
		}
		String[] storedTimeArray = storedTime.split(":");
		timePicker.setCurrentHour(Integer.valueOf(storedTimeArray[0]));
		timePicker.setCurrentMinute(Integer.valueOf(storedTimeArray[1]));

	}

	public void enableQuotesSchedule() {
		TimePicker timePicker = (TimePicker) findViewById(R.id.schedule_time_picker);
		// Each part is zero-padded, so hour 7 and minute 5 give "07:05", the same form onCreate
		// splits when the screen is reopened.
		String time = String.format("%02d", timePicker.getCurrentHour())+":"+String.format("%02d", timePicker.getCurrentMinute());

		if( time.contains(":") ) {
			// Only the hour goes into the event name, so times in the same hour log the same
			// event.
			mainApp.logEvent("ACTION/QuotesNotificationsTime/" + String.format("%02d", timePicker.getCurrentHour()));
			mainApp.editor.putString("QuotesNotificationsTime", time);
		} else {
			mainApp.logEvent("WARN/enableQuoteScheduledTime/InvalidTime/" + time);
		}
		mainApp.logEvent("ACTION/QuotesScheduledEnabled/Yes");
		mainApp.editor.putInt("QuotesNotificationsEnabled", 1);
		// A single commit writes the time and the flag together, before the screen can close.
		mainApp.editor.commit();

		// If system notifications are off, the screen stays open and the dialog is shown in place
		// of closing.
		if( !areNotificationsEnabled() ) {
			mainApp.logEvent("ACTION/QuotesScheduledEnabled/Yes/NoPermissions");
			showNotificationPermissionDialog();
		} else {
			onBackPressed();
		}
	}

	/**
	 * Only the flag is cleared; the stored time remains, so the picker shows the last chosen time
	 * when the screen is opened again.
	 */
	public void disableQuotesNotifications() {
		mainApp.editor.putInt("QuotesNotificationsEnabled", 0);
		mainApp.editor.commit();
		mainApp.logEvent("ACTION/QuotesScheduledEnabled/No");

		onBackPressed();
	}

	public void showNotificationPermissionDialog() {
		final Activity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("Enable Notifications");
		builder.setMessage("Please enable your notifications to receive daily updates, you can find this in Settings.");
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mainApp.logEvent("ACTION/QuotesScheduledEnabled/Yes/PermissionsLaunch");

						final Intent intent = new Intent();

						final int apiVersion = android.os.Build.VERSION.SDK_INT;
						// The intent depends on the API level. Oreo and later pass the package as
						// EXTRA_APP_PACKAGE. Lollipop up to Oreo use the same action with
						// "app_package" and "app_uid" extras. Older versions open the app details
						// screen through a "package:" URI.
						if (apiVersion >= android.os.Build.VERSION_CODES.O) {
							intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
							intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
						} else if (apiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
							intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
							intent.putExtra("app_package", activity.getPackageName());
							intent.putExtra("app_uid", activity.getApplicationInfo().uid);
						} else {
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setData(Uri.parse("package:" + activity.getPackageName()));
						}
						activity.startActivity(intent);
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
						mainApp.logEvent("ACTION/QuotesScheduledEnabled/Yes/PermissionsNoLaunch");
			        }
			    }
		);
		AlertDialog alert = builder.create();
		// A failure to show the dialog prints its stack trace instead of propagating, so the
		// preferences already committed stay in place.
		try{
		    alert.show();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		mainApp.logEvent("ACTION/QuotesScheduleActivityBackPressed");
		super.onBackPressed();
	}

	@Override
	public void onResume() {
	    super.onResume();
	}

}
