/*
 * Boots the app's main screen and runs its launch-time prompts and notification scheduling.
 * onCreate records versions, a daily device token, the install time, a visit-day log, screen
 * metrics and the bundled JSON config into the shared application object mainApp. onPostCreate,
 * and onResume once an hour after a successful fetch, start ConfigFetchTask, which fetches the
 * remote config off the UI thread and then calls showLaunchPrompts. That method offers the rate,
 * bonus-apps, update and upgrade prompts in turn, sharing promptShown so that later ones are
 * skipped once one is shown, and then rebuilds the local notification schedule.
 */
package com.zalvonex.main;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends BaseActivity {
	/**
	 * Seconds value from mainApp.currentTime() taken in onCreate; onResume waits until more than 5
	 * of these have passed before it may reconfigure.
	 */
	public int startTime;
	/**
	 * Set to the current time only after a remote config arrives in ConfigFetchTask. onResume uses
	 * it to refetch no more than once per 3600 seconds.
	 */
	public int installTime;
	/**
	 * Shared guard across the prompt steps: once one dialog sets it, the rest of showLaunchPrompts
	 * and showUpgradeDialog skip theirs. reconfigure clears it.
	 */
	public boolean promptShown;
	public String analyticsId;
	/**
	 * This field and its neighbours are copied onto mainApp at the start of onCreate; adsEnabled
	 * is stored inverted as mainApp.adsDisabled.
	 */
	public String publisherId;
	public String appWallId;
	public String bonusId;
	public String configName;
	public Intent launchIntent;
	public boolean adsEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchIntent = this.getIntent();
		promptShown = false;
		ALREADY_TOUCHED = true;
		startTime = mainApp.currentTime();
		// Preset to 0 so a failed package lookup below leaves a defined version code.
		mainApp.versionCode = 0;

		mainApp.analyticsId = analyticsId;
		mainApp.publisherId = publisherId;
		mainApp.appWallId = appWallId;
		mainApp.bonusId = bonusId;
		mainApp.adsDisabled = !adsEnabled;
		mainApp.configName = configName;

		// Check current version
		try {
			mainApp.versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Check Google services
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			Object versionRef = metaData.getString("com.google.android.gms.version");
			Object appid = metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Set UUID
		String uuid = mainApp.prefs.getString("UUID", "");
		// The token rotates daily. A stored date that differs from today discards the token, so a
		// new one is made at least once per day.
		String uuidDate = mainApp.prefs.getString("UUID-Date", "");
		String today = mainApp.today();
		if (uuidDate != null && !uuidDate.equals(today)) {
			uuid = null;
		}
		if (uuid == null || uuid.length() <= 0) {
			// Generate UUID
			uuid = UUID.randomUUID().toString() + Math.random() + Math.random() + mainApp.currentTime() + "APPX";
			// Random text is hashed and cut to 16 characters, then stored together with today's
			// date so the check above can tell when it goes stale.
			uuid = MainApplication.hash(uuid).substring(0, 16);
			try {
				mainApp.editor.putString("UUID", uuid);
				mainApp.editor.putString("UUID-Date", today);
				mainApp.editor.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Install date fix
		if (mainApp.prefs != null && mainApp.editor != null) {
			int newInstallTime = mainApp.currentTime();
			// Keeps the earliest install time seen. A stored 0 (never saved) or a value later than
			// now is replaced with now.
			mainApp.installTime = mainApp.prefs.getInt("installTime", 0);
			if (mainApp.installTime == 0 || mainApp.installTime > newInstallTime) {
				mainApp.installTime = newInstallTime;
				try {
					mainApp.editor.putInt("installTime", mainApp.installTime);
					mainApp.editor.commit();
				} catch (Exception ex) {
					ex.printStackTrace();
					// If saving fails, the in-memory install time is set 90000 seconds, that is 25
					// hours, before now.
					mainApp.installTime = newInstallTime - 90000;
				}
			}
			this.initInstallDateWeek();
		}

		// Add day code to visit log
		String uniqueDays = mainApp.prefs.getString("DaysVisited", "");
		if (uniqueDays == null || uniqueDays.length() == 0) {
			// Starting with a comma lets every day code be stored as ",code," so the contains
			// check below only matches whole codes.
			uniqueDays = ",";
		}
		try {
			if (uniqueDays.length() > 1000) {
				// Only the tail of the log is kept once it passes 1000 characters, so the stored
				// string stays bounded.
				uniqueDays = uniqueDays.substring(uniqueDays.length() - 1000 - 1, uniqueDays.length());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String dayCode = mainApp.today();
		if (!uniqueDays.contains("," + dayCode + ",")) {
			uniqueDays += dayCode + ",";
			mainApp.editor.putString("DaysVisited", uniqueDays);
			mainApp.editor.commit();
		}

		// Load bundled config
		String configJson = "{}";
		try {
			// Reads the whole asset named after configName into one buffer sized by available().
			// If the asset is missing, configJson stays "{}".
			InputStream is = this.getAssets().open(configName + ".js");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			configJson = new String(buffer);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		JSONObject config = null;
		try {
			config = (JSONObject) new JSONTokener(configJson).nextValue();
			mainApp.localConfig = config;
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// Runs after localConfig is set, so it sees the bundled config or, on parse failure,
		// whatever mainApp held before.
		mainApp.loadLocalConfig();

		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mainApp.screenHeight = dm.heightPixels;
			mainApp.screenWidth = dm.widthPixels;
			double hd = mainApp.screenHeight;
			double wd = mainApp.screenWidth;
			// Height over width. For example, 1920 by 1080 pixels gives about 1.78.
			mainApp.aspectRatio = (float) (1.0 * hd / wd);
			mainApp.densityDpi = dm.densityDpi;
			mainApp.screenDiagonal = getScreenDiagonalInches();
			mainApp.screenSize = getScreenSizeName();
			mainApp.randomFraction = mainApp.randomInt(1000) / 1000.0f;
			// Large screens scale by 1.33, xlarge by 1.66, and all others, including an unknown
			// size, by 1.0.
			if (mainApp.screenSize == "large")
				mainApp.scaleFactor = 1.33f;
			else if (mainApp.screenSize == "xlarge")
				mainApp.scaleFactor = 1.66f;
			else
				mainApp.scaleFactor = 1.0f;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.initCache();

		// Checked after the config is loaded, so an unlocked app always ends with ads off and no
		// wall or bonus ids, whatever the config says.
		if (mainApp.isUnlocked()) {
			mainApp.adsDisabled = true;
			mainApp.appWallId = null;
			mainApp.bonusId = null;
		}
		this.initCountryCodes();
	}

	@Override
	public void onResume() {
		// Refetches only if the activity has lived over 5 seconds and no remote config arrived in
		// the last 3600 seconds. When every fetch has failed, installTime is still 0, so only the
		// first test applies.
		if (startTime + 5 < mainApp.currentTime()) {
			if (installTime + 3600 < mainApp.currentTime()) {
				this.reconfigure();
			}
		}
		super.onResume();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	/**
	 * Leaving the screen rebuilds the notification schedule. If ads are on and either exit flag is
	 * 1, it may show bonus apps; when they appear, ALREADY_TOUCHED is cleared.
	 */
	@Override
	public void onBackPressed(){
		this.scheduleNotifications();
		if (mainApp.lastEventTime <= mainApp.installTime) {
			mainApp.lastEventTime = 0;
		}
		if (mainApp.adsDisabled == false && (mainApp.getConfigInt("PUB.AppWallOnExit") == 1 || mainApp.getConfigInt("PUB.BonusAppsOnExit") == 1)) {
			if (this.showBonusApps(false)) {
				ALREADY_TOUCHED = false;
			}
		}
		super.onBackPressed();
	}

	public String getScreenSizeName() {
		int screenLayout = getResources().getConfiguration().screenLayout;
		// Masks out the other screenLayout bits, leaving only the size category.
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			return "normal";
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			return "small";
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			return "large";
		// An undefined size returns "".
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return "xlarge";
		default:
			return "";
		}
	}

	/**
	 * True only when the schedule feature flag is 1 and quote notifications are enabled.
	 */
	public boolean shouldScheduleQuotes(){
		if (mainApp.getConfigInt("FEATURE.QuotesNotificationsSchedule") == 1) {
			return isQuotesNotificationEnabled();
		}
		return false;
	}

	/**
	 * Decides from the stored try count. Enabled or 2 or more tries gives true. 0 tries gives
	 * false. 1 try gives false only when the TryAgain flag is 1 and the install is over 86400
	 * seconds old, for example 2 days. Each false is logged with the count.
	 */
	public boolean shouldRetryQuotesNotifications(){
		if(isQuotesNotificationEnabled()){
			return true;
		}
		int quotesNotificationsTries = mainApp.prefs.getInt("QuotesNotificationsTries", 0);
		if(quotesNotificationsTries >= 2){
			return true;
		}
		else if(quotesNotificationsTries == 0){
			mainApp.logEvent("ACTION/QuotesNotificationsTriedFalse/"+quotesNotificationsTries);
			return false;
		}
		else if((mainApp.getConfigInt("FEATURE.QuotesNotificationsScheduleTryAgain") == 1) && (quotesNotificationsTries == 1) && mainApp.getInstallAgeSeconds() > 1*60*60*24){
			mainApp.logEvent("ACTION/QuotesNotificationsTriedFalse/"+quotesNotificationsTries);
			return false;
		}
		return true;
	}
	public void openQuotesSchedule(){
		mainApp.logEvent("ACTION/QuotesScheduleActivityLaunch");
		Intent i = new Intent(this, QuotesScheduleActivity.class);
		startActivityForResult(i, 0);
	}
	/**
	 * Called from ConfigFetchTask.onPostExecute after each fetch attempt, so it runs whether or
	 * not the remote config arrived. The order rate, bonus apps, update, upgrade sets their
	 * priority.
	 */
	public void showLaunchPrompts() {
		mainApp.prepareConfig();
		if (mainApp.getConfigInt("IP") == 1) {
			mainApp.getConfigInt("IP.Days");
			this.getElapsedSeconds();
		}
		if (mainApp.getConfigInt("AN.MY") == 1 || mainApp.getConfigInt("AN.SK") == 1) {
			// Turned on if either of the two network flags is 1; otherwise turned off on each
			// call.
			mainApp.adNetworkEnabled = true;
		} else {
			mainApp.adNetworkEnabled = false;
		}
		
		if (mainApp.getConfigInt("AN") == 1) {
			mainApp.initAdNetwork();
		}

		// Rate
		boolean showRate = false;
		if(mainApp.getConfigInt("APR") == 1){
			if(mainApp.getConfigString("APR.Message") != null){
				if (promptShown == false)
				if (this.checkLaunchPrompt("rate", (mainApp.getConfigInt("APR.UpdateReset") == 1))) {
					if (mainApp.prefs.getInt("rateDone", 0) <= 0) {
						// The count must exceed the threshold. With UsesUntilPrompt 5, the sixth
						// counted launch is the first that can prompt.
						if (mainApp.prefs.getInt("rateLaunchCount", 0) > mainApp.getConfigInt("APR.UsesUntilPrompt")) {
							int rateLaunchDelay = 0;
							if (mainApp.prefs.getInt("rateReminder", 0) == 1) {
								// After Later was tapped, the wait is TimeBeforeReminding days
								// measured from the tap. Otherwise it is DaysUntilPrompt days from
								// rateInitTime; for example, 3 days is 259200 seconds.
								rateLaunchDelay = mainApp.getConfigInt("APR.TimeBeforeReminding") * 60 * 60 * 24;
							} else {
								rateLaunchDelay = mainApp.getConfigInt("APR.DaysUntilPrompt") * 24 * 60 * 60;
							}
							if (mainApp.currentTime() >= mainApp.prefs.getInt("rateInitTime", 0) + rateLaunchDelay) {
								showRate = true;
							}
						}
					}
				}
			}
		}
		if (showRate) {
			// Each %@ in the message is replaced with the app name from the config.
			String rateMessage = mainApp.getConfigString("APR.Message").replaceAll("%@", "" + mainApp.getConfigString("NAME"));
			String rateTitle = "Rate " + mainApp.getConfigString("NAME") + "!";
			
			String rateLink = mainApp.getConfigString("APR.URL");
			// Without a configured URL, the market link for this app's own package is used. If
			// even that fails, the dialog is not shown.
			if(rateLink == null){
				try {
					rateLink = "market://details?id=" + getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
				} catch (Exception e) {
					e.printStackTrace();
					rateLink = null;
				}
			}
			final String ratePackageLink = rateLink;

			if (rateLink != null) {
				promptShown = true;
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				
				alert.setCancelable(true);
				alert.setTitle(rateTitle);
				alert.setMessage(rateMessage);
				alert.setInverseBackgroundForced(true);
				alert.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mainApp.editor.putInt("rateDone", 1);
						mainApp.editor.commit();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(ratePackageLink));
						startActivity(i);
					}
				});
				alert.setNeutralButton("Later...", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mainApp.editor.putInt("rateReminder", 1);
						// Later restarts the delay clock and switches to the reminder interval for
						// the next check.
						mainApp.editor.putInt("rateInitTime", mainApp.currentTime());
						mainApp.editor.commit();
					}
				});
				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mainApp.editor.putInt("rateDone", 1);
						mainApp.editor.commit();
					}
				});
				AlertDialog alertDialog = alert.create();
				try {
					alertDialog.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		// Next Apps
		if (promptShown == false)
		if (mainApp.getConfigInt("PUB.BonusAppsOnLaunch") == 1) {
			// Marks a prompt as shown only if showBonusApps reports it displayed something.
			if (this.showBonusApps(true)) {
				promptShown = true;
			}
		}
		
		// Update
		boolean showPrompt = false;
		if (mainApp.getConfigInt("UPDATE.VersionCode") > 0 && mainApp.getConfigString("UPDATE.Message") != null) {
			if (promptShown == false) {
				int updateVersionCode = mainApp.getConfigInt("UPDATE.VersionCode");
				int applicationVersionCode = mainApp.versionCode;
				if (applicationVersionCode < updateVersionCode) {
					// Passing true resets the update counters whenever the installed version code
					// changes, so counting starts over for each version.
					if (this.checkLaunchPrompt("update", true)) {
						if (mainApp.prefs.getInt("updateDone", 0) <= 0) {
							if (mainApp.prefs.getInt("updateLaunchCount", 0) <= mainApp.getConfigInt("UPDATE.UsesMaxPrompt")) {
								int updatePeriodicity = mainApp.getConfigInt("UPDATE.PromptEvery");
								if (updatePeriodicity == 0)
									updatePeriodicity = 3; // default: prompt every third launch
								// The count has already been incremented. With period 3, counts 1,
								// 4 and 7 prompt, and the first launch after a version change
								// shows at once.
								if (((mainApp.prefs.getInt("updateLaunchCount", 0) - 1) % updatePeriodicity) == 0) {
									showPrompt = true;
								}
							}
						}
					}
				}
			}
		}
		
		if (showPrompt) {
			String updateMessage = mainApp.getConfigString("UPDATE.Message").replaceAll("%@", "" + mainApp.getConfigString("NAME"));
			String updateTitle = "Update " + mainApp.getConfigString("NAME") + "!";
			
			String updateLink = mainApp.getConfigString("UPDATE.URL");
			if(updateLink == null){
				try {
					updateLink = "market://details?id=" + getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
				} catch (Exception e) {
					e.printStackTrace();
					updateLink = null;
				}
			}
			final String updatePackageLink = updateLink;
			
			if (updateLink != null) {
				promptShown = true;
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				
				alert.setCancelable(true);
				alert.setTitle(updateTitle);
				alert.setMessage(updateMessage);
				alert.setInverseBackgroundForced(true);
				alert.setPositiveButton("Get it!", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mainApp.editor.putInt("updateDone", 1);
						mainApp.editor.commit();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(updatePackageLink));
						startActivity(i);
					}
				});
				alert.setNegativeButton("Later...", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Later also sets updateDone, so once either button is tapped the update
						// prompt stops for this version.
						mainApp.editor.putInt("updateDone", 1);
						mainApp.editor.commit();
					}
				});
				AlertDialog alertDialog = alert.create();
				try {
					alertDialog.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		// Buy
		if (mainApp.getConfigInt("APB") == 1 && mainApp.getConfigString("APB.Message") != null && mainApp.getConfigString("APB.URL") != null)
			if (promptShown == false) {
				this.showUpgradeDialog();
			}

		if (this.launchIntent != null) {
			// A launch from a local notification carries this extra and is logged.
			String launchData = this.launchIntent.getStringExtra("notification_launch");
			if (launchData != null) {
				if (launchData.contains("local")) {
					mainApp.logEvent("ACTION/NotificationsLaunch/Local");
				}
			}
		}

		// Schedule local notifications
		this.scheduleNotifications();

		if(mainApp.isUnlocked()){
			mainApp.logEvent("ACTION/UnlockPostConfigTrue");
		}
	}
	
	/**
	 * Increments the per-prompt launch count and reports whether the change was stored. For
	 * example, old 3 and new 4 gives true; an absent key reads as -1 and is stored as 1. With
	 * versionCodeChecked, a changed version first resets the count, init time, reminder and done
	 * flags.
	 */
	public final boolean checkLaunchPrompt(String prompt_name, boolean versionCodeChecked) {
		if (versionCodeChecked == true) {
			if (mainApp.prefs.getInt(prompt_name + "VersionCode", 0) != mainApp.versionCode) {
				mainApp.editor.putInt(prompt_name + "VersionCode", mainApp.versionCode);
				mainApp.editor.putInt(prompt_name + "LaunchCount", 0);
				mainApp.editor.putInt(prompt_name + "InitTime", mainApp.currentTime());
				mainApp.editor.putInt(prompt_name + "Reminder", 0);
				mainApp.editor.putInt(prompt_name + "Done", 0);
				mainApp.editor.commit();
			}
		}
		int old_count = mainApp.prefs.getInt(prompt_name + "LaunchCount", -1);
		mainApp.editor.putInt(prompt_name + "LaunchCount", mainApp.prefs.getInt(prompt_name + "LaunchCount", 0) + 1);
		mainApp.editor.commit();
		int new_count = mainApp.prefs.getInt(prompt_name + "LaunchCount", -1);
		return (new_count != old_count);
	}

	/**
	 * Quote scheduling takes precedence; otherwise the NOTIFY flag must be 1.
	 */
	public boolean shouldShowNotifications(){
		if(this.shouldScheduleQuotes()){
			return true;
		}
		if(!(mainApp.getConfigInt("NOTIFY") == 1)){
			return false;
		}
		return true;
	}

	/**
	 * Clears every posted notification. It then cancels alarms for request codes 0 through 100,
	 * 101 in all, built with the same receiver intent, since AlarmManager matches alarms by
	 * request code and intent.
	 */
	public void cancelNotifications(){
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				try
				{
						final NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancelAll();
				}
				catch (Exception ex)
				{
						ex.printStackTrace();
				}
		for(int i = 0; i <= 100; i++){
			try{
				Intent alarmIntent = new Intent(getApplicationContext(), AlarmNotificationReceiver.class);
				PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), i, alarmIntent, 0);
				try{
					am.cancel(pIntent);
				}
				catch(Exception ex){
				ex.printStackTrace();
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
				// A failure while building the PendingIntent ends the loop early.
				break;
			}
		}
	}

	public Date getQuotesNotificationsTime(){
		String quotesNotificationsTime = mainApp.prefs.getString("QuotesNotificationsTime", "");
		 if(!quotesNotificationsTime.contains(":")){
			return null;
		}
		
		// The stored "HH:mm" becomes today's date plus the time with ":00" seconds; for example,
		// "08:30" gives today followed by " 08:30:00". The pattern below expects today() to yield
		// yyyy-MM-dd. The method returns null when no colon is stored or parsing fails.
		String quotesNotificationsTimeDate = mainApp.today() + " " + quotesNotificationsTime + ":00";
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date date = null;
		try {
			date = simpledateformat.parse(quotesNotificationsTimeDate);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return date;
	}

	public void scheduleNotifications(){
		if(! shouldShowNotifications()){
			this.cancelNotifications();
			return;
		}
		if(!(this.areNotificationsEnabled())){
			this.cancelNotifications();
			return;
		}
		String activity_name = getClass().getName();
		// Always cancels before rebuilding, so old alarms never pile up with the new ones.
		this.cancelNotifications();

		JSONArray arr = this.buildNotifications(activity_name);

		mainApp.editor.putString("ScheduledNotifications", arr.toString());
		mainApp.editor.commit();

		try{
			String json_notifications = mainApp.prefs.getString("ScheduledNotifications", "[]");
			JSONTokener tokener = new JSONTokener(json_notifications);
			JSONArray json_array = (JSONArray) tokener.nextValue();
			// The copy read back from preferences is used when it is non-empty; otherwise the
			// freshly built array is passed on.
			if (json_array.length() > 0) {
				arr = json_array;
			}
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
		mainApp.scheduleNotifications(arr.toString());
	}

	public class ConfigFetchTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPostExecute(Void result) {
			showLaunchPrompts();
		}
		/**
		 * Runs off the UI thread. It tries the primary host, then the backup; configHost records
		 * which one answered, and remoteConfig ends null if both fail.
		 */
		@Override
		public Void doInBackground(Void... tmp) {
			String deviceVersion;
			try {
				deviceVersion = android.os.Build.VERSION.RELEASE;
				// Keeps the OS release only if it is made of digits and dots, such as "13" or
				// "4.4.2"; anything else is sent empty.
				if (!deviceVersion.matches("^[0-9.]+$"))
					deviceVersion = "";
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainApp.getApplicationContext());
				String adId = adInfo.getId();
				boolean optedOut = adInfo.isLimitAdTrackingEnabled();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				String dayCode = mainApp.dayCode();
				int timeNow = mainApp.currentTime() / 60;
				String language = "";
				try{
					language = Locale.getDefault().getLanguage();
				}catch(Exception e){
					e.printStackTrace();
				}
				String life = mainApp.extraParams();
				String queryParams = "&version=" + mainApp.versionCode + "&m=" + deviceVersion + life + "&display=" + mainApp.screenWidth + "x"
						+ mainApp.screenHeight + "&screen=" + mainApp.screenSize + "&ccs=" + mainApp.simCountry + "&ccn=" + mainApp.networkCountry
						+ "&ccl=" + mainApp.localeCountry + "&lang=" + language;

				String url = "https://cfg.config-primary.example/" + configName + ".js?time=" + timeNow + "&daycode=" + dayCode + queryParams;
				JSONObject data = mainApp.fetchJson(url, 2, 2);
				if (data != null) {
					mainApp.configHost = "https://cfg.config-primary.example";
				}
				if (data == null) {
					// Fall back to the secondary config host
					url = "https://cfg.config-backup.example/" + configName + ".js?time=" + timeNow + "&daycode=" + dayCode + queryParams;
					data = mainApp.fetchJson(url, 2, 2);
					if (data != null) {
						mainApp.configHost = "https://cfg.config-backup.example";
					}
				}
				mainApp.remoteConfig = data;
				if(mainApp.remoteConfig != null){
					// A successful fetch restarts onResume's hourly refetch window.
					installTime = mainApp.currentTime();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Reads up to 10 config rows, NOTIFY.0 to NOTIFY.9, and stops at the first row with no body or
	 * a Days value of 0 or over 30. Each entry fires days times the interval seconds from now; for
	 * example, Days 3 with the default 86400 gives now plus 259200000 ms.
	 */
	public JSONArray buildNotifications(String activity_name){
		JSONArray arr = new JSONArray();
		String notification_message = null;
		String notification_ticker = null;
		String notification_title = null;
		String notification_activity_class_name = null;

		notification_title = mainApp.getConfigString("NOTIFY.Action");
		notification_ticker = mainApp.getConfigString("NOTIFY.Ticker");
		int timeInterval = mainApp.getConfigInt("NOTIFY.DaysSeconds");
		if(timeInterval == 0) timeInterval = 86400;

		int configRow = 0;
		while(configRow < 10){
			try{
				notification_message = mainApp.getConfigString("NOTIFY."+configRow+".Body");
				int days_from = mainApp.getConfigInt("NOTIFY."+configRow+".Days");
				if(notification_message == null || days_from == 0 || days_from > 30) break;
				// The 1000L keeps the product in long, because 30 times 1000 times 86400 is
				// 2592000000, which is too large for an int.
				long chosen_time = System.currentTimeMillis() + days_from * 1000L * timeInterval/*seconds*/;
				JSONObject message = new JSONObject();
				message.put("notification_message", notification_message);
				message.put("notification_title", notification_title);
				if(notification_ticker != null) message.put("notification_ticker", notification_ticker);
				if(activity_name != null){
					notification_activity_class_name = activity_name;
					message.put("notification_activity_class_name", notification_activity_class_name);
				}
				message.put("notification_target_alarm_millis", chosen_time);
				message.put("notification_channel_id", this.getAppPackage());
				arr.put(message);
			}
			catch(Exception ex){
				ex.printStackTrace();
				break;
			}
			configRow++;
		}
		return arr;
	}

	/**
	 * Replaces the cache and clears promptShown and remoteConfig, so the fetch that follows can
	 * show prompts again.
	 */
	public void reconfigure() {
		this.initCache();
		promptShown = false;
		mainApp.remoteConfig = null;
		new MainActivity.ConfigFetchTask().execute();
		mainApp.logEvent("app_reconfig");
	}

	/**
	 * Starts the first config fetch once creation has finished; its result triggers
	 * showLaunchPrompts.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		new MainActivity.ConfigFetchTask().execute();
	}
	
	public final void initCache() {
		final int MY_CACHE_SIZE = 20;
		// Access-ordered LRU cache
		mainApp.cache = new LinkedHashMap<String, JSONObject>(MY_CACHE_SIZE + 1, .75F, true) {
			@Override
			public boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
				return size() > MY_CACHE_SIZE;
			}
		};
		// The wrapper synchronizes each single call; iterating the map still needs manual locking
		// on it.
		mainApp.cache = Collections.synchronizedMap(mainApp.cache);
	}
	public void initCountryCodes() {
		// The literal text "null" is the fallback, so each country field, and the query string
		// built from it, always has a value.
		mainApp.simCountry = "null";
		mainApp.networkCountry = "null";
		mainApp.localeCountry = "null";
		try {
			mainApp.localeCountry = Locale.getDefault().getCountry().toLowerCase();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				mainApp.simCountry = tm.getSimCountryIso();
				mainApp.networkCountry = tm.getNetworkCountryIso();
				if (mainApp.simCountry == null || mainApp.simCountry.length() == 0) {
					mainApp.simCountry = "null";
				}
				if (mainApp.networkCountry == null || mainApp.networkCountry.length() == 0) {
					mainApp.networkCountry = "null";
				}
				mainApp.simCountry = mainApp.simCountry.toLowerCase();
				mainApp.networkCountry = mainApp.networkCountry.toLowerCase();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public void initInstallDateWeek() {
		// Week starts on Sunday
		String installDate = mainApp.installDate();
		Date installDateObj = null;
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			installDateObj = df.parse(installDate);
		} catch (Exception ex) {
			ex.printStackTrace();
			mainApp.installDateWeek = null;
			return;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(installDateObj);
		int currentDOW = c.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK counts Sunday as 1, so this steps back to Sunday; for example, a Wednesday
		// (4) moves back 3 days.
		int days = 1 - currentDOW;
		c.add(Calendar.DAY_OF_WEEK, days);
		Date firstDayOfWeek = c.getTime();
		if (firstDayOfWeek != null) {
			mainApp.installDateWeek = mainApp.formatDate(firstDayOfWeek);
		}
		if (mainApp.installDateWeek == null) {
			mainApp.logEvent("WARN: initInstallDateWeek: is null");
		} else {
			mainApp.logEvent("initInstallDateWeek: " + mainApp.installDateWeek);
		}
	}

	/**
	 * Returns early unless no prompt has shown, the buy count was stored, the prompt is not done,
	 * the launch count exceeds UsesUntilPrompt, and the delay since buyInitTime has passed.
	 * Version changes do not reset the buy counters because false is passed.
	 */
	@SuppressWarnings("unchecked")
	public void showUpgradeDialog() {
		if (promptShown) {
			return;
		}
		if (!checkLaunchPrompt("buy", false)) {
			return;
		}
		if (mainApp.prefs.getInt("buyDone", 0) > 0) {
			return;	
		}		
		if (mainApp.prefs.getInt("buyLaunchCount", 0) <= mainApp.getConfigInt("APB.UsesUntilPrompt")) {
			return;
		}
		
		int buyLaunchDelay = 0;
		if (mainApp.prefs.getInt("buyReminder", 0) == 1) {
			buyLaunchDelay = mainApp.getConfigInt("APB.TimeBeforeReminding") * 60 * 60 * 24;
		} else {
			buyLaunchDelay = mainApp.getConfigInt("APB.DaysUntilPrompt") * 24 * 60 * 60;
		}
		if (mainApp.currentTime() < mainApp.prefs.getInt("buyInitTime", 0) + buyLaunchDelay) {
			return;
		}
		
		String buyMessage = mainApp.getConfigString("APB.Message");
		String appName = mainApp.getConfigString("APB.Name");
		if (appName == null) {
			// APB.Name falls back to the app's NAME for both the title and the %@ replacement.
			appName = mainApp.getConfigString("NAME");
		}
		String buyTitle = "Upgrade to " + appName + "!";
		buyMessage = buyMessage.replaceAll("%@", "" + appName);
		
		final String url = mainApp.getConfigString("APB.URL");
		
		// Set before showing, so nothing later in this launch stacks another prompt on this one.
		promptShown = true;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
		
		alert.setCancelable(true);
		alert.setTitle(buyTitle);
		alert.setMessage(buyMessage);
		alert.setInverseBackgroundForced(true);
		alert.setPositiveButton("Upgrade!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mainApp.editor.putInt("buyDone", 1);
				mainApp.editor.commit();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		alert.setNeutralButton("Later...", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Later switches to the reminder interval counted from now; Upgrade and No both
				// set buyDone, which ends the prompt for good.
				mainApp.editor.putInt("buyReminder", 1);
				mainApp.editor.putInt("buyInitTime", mainApp.currentTime());
				mainApp.editor.commit();
			}
		});
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mainApp.editor.putInt("buyDone", 1);
				mainApp.editor.commit();
			}
		});
		AlertDialog alertDialog = alert.create();
		try {
			alertDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
