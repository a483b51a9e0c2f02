package com.zalvonex.main;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * App-wide state: preferences, the bundled and remote config, screen metrics, the JSON and bitmap
 * caches, dates and event logging.
 */
public class MainApplication extends Application {
	public static final String TAG = "MainApplication";

	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	public SharedPreferences.Editor prefsEditor;

	public JSONObject localConfig;
	public JSONObject remoteConfig;
	public String configName;
	public String configHost;
	public String analyticsId;
	public String publisherId;
	public String appWallId;
	public String bonusId;

	public boolean adsDisabled;
	public boolean adNetworkEnabled;
	public boolean proUnlocked;
	public boolean isPaidVersion;

	public int versionCode;
	public int installTime;
	public int lastEventTime;
	public int screenWidth;
	public int screenHeight;
	public int densityDpi;
	public int actionBarColor;
	public float aspectRatio;
	public float scaleFactor;
	public float randomFraction;
	public float density;
	public float displayScale;
	public double screenDiagonal;
	public String screenSize;
	public String installDateWeek;
	public String simCountry;
	public String networkCountry;
	public String localeCountry;

	public Map<String, JSONObject> cache;
	public LruCache<String, Bitmap> imageCache;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		editor = prefsEditor = prefs.edit();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;
		displayScale = dm.scaledDensity;
		// A quarter of the heap's bitmap budget, counted in bytes.
		imageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 4)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	// CONFIG: the remote config wins over the bundled one; both are flat key/value objects.
	public String getConfig(String key) {
		for (JSONObject config : new JSONObject[] { remoteConfig, localConfig }) {
			if (config != null && config.has(key) && !config.isNull(key)) {
				return config.opt(key).toString();
			}
		}
		return null;
	}

	public String getConfigOrDefault(String key, String defaultValue) {
		String value = getConfig(key);
		return value != null ? value : defaultValue;
	}

	public String getConfigString(String key) {
		return getConfig(key);
	}

	/** A missing or non-numeric value is 0. */
	public int getConfigInt(String key) {
		try {
			return (int) Double.parseDouble(getConfig(key).trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	public void loadLocalConfig() {
		if (localConfig == null) {
			localConfig = new JSONObject();
		}
	}

	/** Runs after each config fetch: the paid state follows the purchase check. */
	public void prepareConfig() {
		isPaidVersion = isUnlocked();
	}

	/** A purchase check: nothing in the app unlocks it. */
	public boolean isUnlocked() {
		return proUnlocked;
	}

	/** The "&name=value" part of the config query. */
	public String extraParams() {
		return "&life=" + getInstallAgeSeconds() / 86400 + "&week=" + installDateWeek;
	}

	// NETWORK
	/**
	 * GETs url and parses it as JSON, at most attempts times, with timeoutSeconds (0 for the
	 * default) on connecting and reading. Answers are kept in the JSON cache; failures give null.
	 */
	public JSONObject fetchJson(String url, int attempts, int timeoutSeconds) {
		Map<String, JSONObject> jsonCache = cache;
		if (jsonCache != null && jsonCache.containsKey(url)) {
			return jsonCache.get(url);
		}
		for (int attempt = 0; attempt < Math.max(attempts, 1); attempt++) {
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(url).openConnection();
				c.setConnectTimeout(timeoutSeconds * 1000);
				c.setReadTimeout(timeoutSeconds * 1000);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					continue;
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try (InputStream in = c.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1;) {
						body.write(buffer, 0, n);
					}
				}
				JSONObject data = (JSONObject) new JSONTokener(body.toString("UTF-8")).nextValue();
				if (jsonCache != null) {
					jsonCache.put(url, data);
				}
				return data;
			} catch (Exception ex) {
				log("fetchJson " + url + ": " + ex);
			} finally {
				if (c != null) c.disconnect();
			}
		}
		return null;
	}

	// TIME AND DATES, in the device's time zone
	public int currentTime() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	public String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	public String today() {
		return formatDate(new Date());
	}

	public String getDateString() {
		return today();
	}

	public String installDate() {
		return formatDate(new Date(installTime * 1000L));
	}

	public String getTimestampString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** The key of a day's entry in the "otd" data: month and day, "MM-dd". */
	public String getDayKey(int seconds) {
		return new SimpleDateFormat("MM-dd", Locale.US).format(new Date(seconds * 1000L));
	}

	public String dayCode() {
		return getDayKey(currentTime());
	}

	/** Today's midnight, in seconds. */
	public int getBaseTimeSeconds() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return (int) (c.getTimeInMillis() / 1000L);
	}

	public int getInstallAgeSeconds() {
		return currentTime() - installTime;
	}

	// OTHER
	/** SHA-1 of s, as 40 hex digits. */
	public static String hash(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public int randomInt(int n) {
		return new Random().nextInt(n);
	}

	public void incrementCount(String key) {
		editor.putInt(key, prefs.getInt(key, 0) + 1);
		editor.commit();
	}

	public void syncPrefs() {
		editor.commit();
	}

	public boolean isLargeDisplay() {
		return "large".equals(screenSize) || "xlarge".equals(screenSize);
	}

	public void applyFont(TextView textView) {
		textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	/** Ad network stand-in: there is no ad SDK, so it only records whether ads may run. */
	public void initAdNetwork() {
		adNetworkEnabled = adNetworkEnabled && !adsDisabled;
		logEvent("ADS/Init/" + adNetworkEnabled);
	}

	/**
	 * Sets one alarm for AlarmNotificationReceiver per entry of the JSON list, at its
	 * notification_target_alarm_millis, with request codes 0 to 100.
	 */
	public void scheduleNotifications(String json) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		try {
			JSONArray list = new JSONArray(json);
			for (int i = 0; i < list.length() && i <= 100; i++) {
				JSONObject entry = list.getJSONObject(i);
				Intent intent = new Intent(getApplicationContext(), AlarmNotificationReceiver.class);
				for (Iterator<String> keys = entry.keys(); keys.hasNext();) {
					String key = keys.next();
					intent.putExtra(key, entry.getString(key));
				}
				PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), i, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				am.set(AlarmManager.RTC_WAKEUP, entry.getLong("notification_target_alarm_millis"), pIntent);
			}
		} catch (Exception ex) {
			log("scheduleNotifications: " + ex);
		}
	}

	// LOGGING: every event goes to the log under TAG and marks lastEventTime.
	public void logEvent(String event) {
		lastEventTime = currentTime();
		Log.i(TAG, event);
	}

	public void log(String message) {
		Log.d(TAG, message);
	}
}
