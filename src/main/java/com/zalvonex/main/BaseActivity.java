package com.zalvonex.main;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TableLayout;

import com.zalvonex.lovepro.R;

/**
 * Shared by every screen: the app object, sharing, notification state and screen facts. The ad
 * members at the end are plain stand-ins for the publisher's ad service, which this build does not
 * include; with adsDisabled (set by this app's launcher) they show nothing.
 */
public class BaseActivity extends Activity {
	public MainApplication mainApp;
	public boolean ALREADY_TOUCHED;
	public boolean bonusAppsLaunched;
	public boolean exiting;
	public boolean popupRequested;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (MainApplication) getApplication();
	}

	public static MainApplication getMainApp(BaseActivity activity) {
		return activity.mainApp;
	}

	public boolean isQuotesNotificationEnabled() {
		return mainApp.prefs.getInt("QuotesNotificationsEnabled", 0) == 1;
	}

	public boolean areNotificationsEnabled() {
		return ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
	}

	public int getElapsedSeconds() {
		return mainApp.getInstallAgeSeconds();
	}

	public double getScreenDiagonalInches() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double x = dm.widthPixels / (double) dm.xdpi;
		double y = dm.heightPixels / (double) dm.ydpi;
		return Math.sqrt(x * x + y * y);
	}

	public String getAppPackage() {
		return getPackageName();
	}

	/** The status bar's height in pixels, 0 where the system names none. */
	public int getTopBarHeight() {
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
	}

	/** Offers the app's name and SHARE.URL through a chooser. */
	public void shareAppMain() {
		String name = mainApp.getConfigString("NAME");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, name);
		intent.putExtra(Intent.EXTRA_TEXT, name + " " + mainApp.getConfigString("SHARE.URL"));
		startActivity(Intent.createChooser(intent, "Share " + name));
	}

	/** Shares the bitmap, stored in the media library, with the body text. */
	public void shareImage(String body, String subject, Bitmap image) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		String stored = MediaStore.Images.Media.insertImage(getContentResolver(), image, subject, body);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(stored));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(intent, "Share!"));
	}

	public void sendEmail(String body, String subject, String chooserTitle) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(intent, chooserTitle));
	}

	// ADS: stand-ins for the publisher's ad service.
	/** Opens the bonus-apps wall unless ads are off; says whether it did. */
	public boolean showBonusApps(boolean onLaunch) {
		if (mainApp.adsDisabled) {
			return false;
		}
		mainApp.logEvent("ACTION/BonusApps/" + (onLaunch ? "Launch" : "Exit"));
		startActivity(new Intent(this, BonusAppsActivity.class));
		return true;
	}

	public void loadInterstitialAsync() {
		if (!mainApp.adsDisabled) {
			mainApp.logEvent("ADS/Interstitial");
		}
	}

	/** The banner slot shows only while ads are on. */
	public void showBannerAd(TableLayout layout) {
		layout.setVisibility(mainApp.adsDisabled ? View.GONE : View.VISIBLE);
	}

	public boolean isMlEnabled() {
		return !mainApp.adsDisabled && mainApp.adNetworkEnabled;
	}

	public int getAdHeight() {
		return isMlEnabled() ? 50 : 0;
	}

	public boolean shouldShowPopup() {
		return popupRequested && !mainApp.adsDisabled;
	}

	public View getAdView() {
		return mainApp.adsDisabled ? null : findViewById(R.id.gallery_adview);
	}

	public void moveAdToLayout(TableLayout layoutMove) {
		showBannerAd(layoutMove);
	}
}
