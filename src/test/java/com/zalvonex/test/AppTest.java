/*
 * Base for the app's Robolectric tests. Before each test it starts and resets the content server
 * and takes the application object. Subclasses then serve config or files, launch the main
 * activity and wait for its categories. Helpers run the main looper through
 * MainScreenStart.runUntil, read list adapters and logged events, click dialog buttons and pick up
 * the next started activity.
 */
package com.zalvonex.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.zalvonex.collection.CollectionConfigActivity;
import com.zalvonex.main.MainApplication;
import com.zalvonex.start.MainScreenStart;
import com.zalvonex.stub.ContentServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app from its launcher against the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	public static final String CONFIG = "cfg.config-primary.example/love-pro-android.js";
	public static final String CDN = "cdn.content-primary.example/love/";

	public ContentServer server;
	public MainApplication app;

	@Before
	public void startServer() throws Exception {
		server = ContentServer.start();
		// reset runs right after start and before any serve call, so whatever a test serves is
		// laid over a freshly reset server.
		server.reset();
		app = (MainApplication) RuntimeEnvironment.getApplication();
	}

	/** Serves a remote config made of key/value pairs in place of the sample one. */
	public void serveConfig(Object... pairs) throws Exception {
		JSONObject config = new JSONObject();
		// Keys and values alternate, so serveConfig("GALLERY.Wallpaper", 1) serves
		// {"GALLERY.Wallpaper":1}; each key must be a String or the cast fails.
		for (int i = 0; i < pairs.length; i += 2) config.put((String) pairs[i], pairs[i + 1]);
		server.serve(CONFIG, config.toString());
	}

	/** Keeps the first-launch quotes prompt from opening, for tests of other jobs. */
	public void skipQuotesPrompt() {
		// commit writes synchronously, so the stored count is in place before launch reads it.
		app.editor.putInt("QuotesNotificationsTries", 2).commit();
	}

	public CollectionConfigActivity launch(Intent intent) throws Exception {
		CollectionConfigActivity activity = Robolectric.buildActivity(CollectionConfigActivity.class, intent).setup().get();
		// launch returns only once categories have loaded or the network error shows; otherwise
		// waitFor throws after 20 s.
		waitFor(() -> MainScreenStart.categoriesLoaded(activity));
		return activity;
	}

	public CollectionConfigActivity launch() throws Exception {
		return launch(new Intent(RuntimeEnvironment.getApplication(), CollectionConfigActivity.class));
	}

	public static void waitFor(BooleanSupplier done) throws Exception {
		if (!MainScreenStart.runUntil(done)) throw new AssertionError("timed out");
	}

	public static List<String> entries(ListAdapter adapter) {
		List<String> out = new ArrayList<>();
		// A null adapter gives an empty list, and String.valueOf turns a null item into "null".
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
		return out;
	}

	public static List<String> events() {
		List<String> out = new ArrayList<>();
		// ShadowLog holds what Log.i and Log.d wrote under TAG, so this captures both logEvent and
		// log messages.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainApplication.TAG)) out.add(item.msg);
		return out;
	}

	/** Clicks a dialog button; the dialog hands the click on through the main looper. */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// idle runs the queued click handler before returning, so the dialog's effects are visible
		// to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent nextStarted(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so a second call yields the next
		// one, or null.
		return shadowOf(activity).getNextStartedActivity();
	}
}
