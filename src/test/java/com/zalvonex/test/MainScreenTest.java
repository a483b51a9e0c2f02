/*
 * Drives the main category screen under Robolectric against a test server whose hosts can be given
 * content or marked down. The tests cover config and category fallback between primary and backup
 * hosts, the browse panel, the launch prompts, and the upgrade, share, settings and bonus actions.
 * Each test launches the activity through the shared helpers, then reads the adapter entries,
 * shown dialogs, logged events, stored prefs or the next started intent. Most tests first call
 * skipQuotesPrompt, so that the first-launch schedule screen does not take the place of the
 * intents and dialogs under test.
 */
package com.zalvonex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalvonex.collection.CollectionConfigActivity;
import com.zalvonex.collection.CollectionGalleryActivity;
import com.zalvonex.lovepro.R;
import com.zalvonex.main.BonusAppsActivity;
import com.zalvonex.main.QuotesScheduleActivity;

import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {
	/**
	 * The cast throws ClassCastException for any view that is not a TextView.
	 */
	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	// REMOTE CONFIG
	@Test
	public void backupConfigHostAnswersWhenPrimaryIsDownAndOverridesBundledConfig() throws Exception {
		skipQuotesPrompt();
		server.setDown("cfg.config-primary.example", true);
		server.serve("cfg.config-backup.example/love-pro-android.js",
				"{\"VIEW.Title\": \"Served Title\", \"CDN.URL\": \"https://cdn.other.example/x\"}");
		server.serve("cdn.other.example/x/categories.js", "{\"categories\": [\"Served\"]}");
		launch();
		// configHost holds only the scheme and host of the server that answered, not the path of
		// the config file.
		assertEquals("https://cfg.config-backup.example", app.configHost);
		// The served title shows from the next start of the screen on.
		CollectionConfigActivity second = launch();
		assertEquals("Served Title", text(second.findViewById(R.id.main_title)));
		// The served CDN.URL replaces the bundled one, so the categories come from categories.js
		// under that other host's path.
		assertEquals(Arrays.asList("Served"), entries(second.categoryList.getAdapter()));
	}

	@Test
	public void withBothConfigHostsDownTheBundledConfigDrivesTheScreen() throws Exception {
		skipQuotesPrompt();
		server.setDown("cfg.config-primary.example", true);
		server.setDown("cfg.config-backup.example", true);
		CollectionConfigActivity activity = launch();
		// remoteConfig and configHost both stay null when neither host answers, and the list holds
		// the same three entries that a normal start shows.
		assertNull(app.remoteConfig);
		assertNull(app.configHost);
		assertEquals(Arrays.asList("New", "Lovely Flowers", "Hearts"), entries(activity.categoryList.getAdapter()));
	}

	@Test
	public void resumeRefetchesTheConfigOnlyAnHourAfterTheLastFetch() throws Exception {
		skipQuotesPrompt();
		ActivityController<CollectionConfigActivity> controller = Robolectric.buildActivity(CollectionConfigActivity.class).setup();
		CollectionConfigActivity activity = controller.get();
		waitFor(() -> activity.categoryList.getAdapter() != null);
		// The hour is counted from installTime, not startTime: moving startTime back 10 s leaves
		// one cfg. request after the resume, while moving installTime back 3601 s, one second past
		// the hour, brings a second request on the next resume.
		activity.startTime -= 10;
		controller.pause().resume();
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("cfg.")).count());
		activity.installTime -= 3601;
		controller.pause().resume();
		waitFor(() -> server.requests.stream().filter(r -> r.startsWith("cfg.")).count() == 2);
		// A refetch on resume is logged as the app_reconfig event.
		assertTrue(events().contains("app_reconfig"));
	}

	// CATEGORIES
	@Test
	public void categoriesFallBackToTheSecondCdnAndATapMapsTheTitleBackToItsKey() throws Exception {
		skipQuotesPrompt();
		server.setDown("cdn.content-primary.example", true);
		// CDN.URL points at a host marked down, so the categories come from CDN.URL2, and the
		// "titles" map gives display names; a key without a title is shown as the key itself.
		serveConfig("CDN.URL", "https://cdn.content-primary.example/love", "CDN.URL2", "https://cdn.backup.example/b");
		server.serve("cdn.backup.example/b/categories.js", "{\"categories\": [\"Flowers\", \"Hearts\"], \"titles\": {\"Flowers\": \"Lovely Flowers\"}}");
		CollectionConfigActivity activity = launch();
		assertEquals(Arrays.asList("Lovely Flowers", "Hearts"), entries(activity.categoryList.getAdapter()));
		// The tapped row's intent carries both the raw key as category and the shown title as
		// categoryDisplay.
		activity.categoryList.performItemClick(null, 0, 0);
		Intent intent = nextStarted(activity);
		assertEquals(CollectionGalleryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Flowers", intent.getStringExtra("category"));
		assertEquals("Lovely Flowers", intent.getStringExtra("categoryDisplay"));
		activity.categoryList.performItemClick(null, 1, 1);
		// A key with no title, here Hearts, is passed on unchanged.
		assertEquals("Hearts", nextStarted(activity).getStringExtra("category"));
	}

	@Test
	public void withBothCdnsDownTheListShowsTheNetworkError() throws Exception {
		skipQuotesPrompt();
		server.setDown("cdn.content-primary.example", true);
		server.setDown("cdn.content-backup.example", true);
		CollectionConfigActivity activity = launch();
		// On failure the empty view gets the error text, yet the progress section stays visible
		// and the adapter holds no entries.
		assertTrue(text(activity.emptyListView).startsWith("A network error occured."));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_section).getVisibility());
		assertEquals(0, entries(activity.categoryList.getAdapter()).size());
	}

	// BROWSE BY AND OPEN
	@Test
	public void browseTogglesThePanelAndItsButtonsLoadTheirLists() throws Exception {
		skipQuotesPrompt();
		CollectionConfigActivity activity = launch();
		View panel = activity.findViewById(R.id.browse_buttons);
		// The panel starts hidden; the browse text action shows it and hides the category list
		// while it is open.
		assertEquals(View.GONE, panel.getVisibility());
		activity.findViewById(R.id.t_action_browse).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, activity.categoryList.getVisibility());
		// colors has three entries, body none: only colors gets its button.
		assertEquals(View.VISIBLE, activity.browseColorsButton.getVisibility());
		assertEquals(View.GONE, activity.browseBodyButton.getVisibility());
		// Choosing a browse list closes the panel and fills the same category list with that
		// list's entries.
		activity.browseColorsButton.performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(Arrays.asList("Red", "Pink", "White"), entries(activity.categoryList.getAdapter()));
		// i_action_browse, the icon of the same action, reopens the panel, and the categories
		// button then restores the category list.
		activity.findViewById(R.id.i_action_browse).performClick();
		activity.browseCategoriesButton.performClick();
		assertEquals(Arrays.asList("New", "Lovely Flowers", "Hearts"), entries(activity.categoryList.getAdapter()));
		// Two more presses open and close the panel again, and closing it shows the category list
		// once more.
		activity.findViewById(R.id.i_action_browse).performClick();
		activity.findViewById(R.id.i_action_browse).performClick();
		assertEquals(View.VISIBLE, activity.categoryList.getVisibility());
	}

	@Test
	public void favoritesIconAndTextOpenTheFavoritesGallery() throws Exception {
		skipQuotesPrompt();
		CollectionConfigActivity activity = launch();
		// The icon and the text view of the favorites action must each start the gallery with the
		// fixed category Favorites.
		for (int id : new int[] { R.id.i_action_favorites, R.id.t_action_favorites }) {
			activity.findViewById(id).performClick();
			Intent intent = nextStarted(activity);
			assertEquals(CollectionGalleryActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("Favorites", intent.getStringExtra("category"));
		}
	}

	// LAUNCH PROMPTS
	private static final Object[] ALL_PROMPTS = { "APR", 1, "APR.Message", "Please rate %@", "APR.URL", "https://rate.example/",
			"UPDATE.VersionCode", 99, "UPDATE.Message", "A new %@", "UPDATE.UsesMaxPrompt", 10, "UPDATE.URL", "https://update.example/",
			"APB", 1, "APB.Message", "Get %@", "APB.URL", "https://buy.example/" };

	/**
	 * ALL_PROMPTS is read by serveConfig as alternating keys and values, and it enables the APR,
	 * UPDATE and APB settings at once; their messages appear in the rate, update and upgrade
	 * dialogs, with %@ filled in with the app name.
	 */
	@Test
	public void theRatePromptComesFirstAndAloneAndYesOpensItsLink() throws Exception {
		serveConfig(ALL_PROMPTS);
		CollectionConfigActivity activity = launch();
		// Though all three are enabled and the quotes prompt is not skipped, only one dialog is
		// shown, the rate one.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Love Pro!", shadowOf(dialog).getTitle().toString());
		assertEquals("Please rate Love Pro", shadowOf(dialog).getMessage().toString());
		// Yes stores rateDone = 1 and starts an intent whose data is APR.URL.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, app.prefs.getInt("rateDone", 0));
		assertEquals("https://rate.example/", nextStarted(activity).getDataString());
	}

	@Test
	public void afterRateIsDoneTheUpdatePromptShowsEveryThirdOrConfiguredLaunch() throws Exception {
		skipQuotesPrompt();
		serveConfig(ALL_PROMPTS);
		// Presetting rateDone to 1 passes over the rate prompt, so the first launch shows the
		// update prompt.
		app.editor.putInt("rateDone", 1).commit();
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update Love Pro!", shadowOf(dialog).getTitle().toString());
		// The negative button still marks updateDone, so declining counts as done.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, app.prefs.getInt("updateDone", 0));
		// With updateDone cleared, counted launches 2 and 3 show nothing, 4 shows it again.
		app.editor.putInt("updateDone", 0).commit();
		ShadowAlertDialog.reset();
		launch();
		launch();
		// The count is 3 after two more launches, so the first launch counted too; while the
		// update prompt is idle, the APB upgrade dialog is the one that shows.
		assertEquals(3, app.prefs.getInt("updateLaunchCount", 0));
		assertEquals("Upgrade to Love Pro!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.reset();
		launch();
		// The fourth counted launch shows the update prompt again, three launches after the first.
		assertEquals("Update Love Pro!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// With UPDATE.PromptEvery at 1 it shows on every counted launch, the fifth too.
		serveConfig(Stream.concat(Arrays.stream(ALL_PROMPTS), Stream.of("UPDATE.PromptEvery", 1)).toArray());
		ShadowAlertDialog.reset();
		launch();
		assertEquals("Update Love Pro!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void theBuyPromptWaitsForItsLaunchCountAndDelayAndLaterRestartsTheDelay() throws Exception {
		skipQuotesPrompt();
		// APB.Name takes the place of the app name in both the title and the message;
		// APB.UsesUntilPrompt 1 and APB.TimeBeforeReminding 2 set the wait.
		serveConfig("APB", 1, "APB.Message", "Get %@", "APB.URL", "https://buy.example/", "APB.Name", "Love Pro Plus",
				"APB.UsesUntilPrompt", 1, "APB.TimeBeforeReminding", 2);
		launch();
		// The first launch shows nothing and the second shows the prompt, so one use must pass
		// before it appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade to Love Pro Plus!", shadowOf(dialog).getTitle().toString());
		assertEquals("Get Love Pro Plus", shadowOf(dialog).getMessage().toString());
		// The neutral button stores buyReminder = 1, and the launch right after shows nothing,
		// since the TimeBeforeReminding delay starts again.
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, app.prefs.getInt("buyReminder", 0));
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aLaunchFromANotificationIsTracked() throws Exception {
		// The extra value "local" is logged as ACTION/NotificationsLaunch/Local, and only that
		// event is checked here.
		Intent intent = new Intent(app, CollectionConfigActivity.class).putExtra("notification_launch", "local");
		launch(intent);
		assertTrue(events().contains("ACTION/NotificationsLaunch/Local"));
	}

	// UPGRADE
	@Test
	public void unlockActionsOfferTheUpgradeAndTheBuyButtonOpensTheStore() throws Exception {
		skipQuotesPrompt();
		// FEATURE.KeepImageLimit supplies the number 7 in the upgrade message.
		serveConfig("FEATURE.KeepImageLimit", 7, "APB.URL", "https://buy.example/");
		CollectionConfigActivity activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.i_action_unlock).getVisibility());
		activity.findViewById(R.id.t_action_unlock).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade to Love Pro!", shadowOf(dialog).getTitle().toString());
		assertEquals("Upgrade to Love Pro to keep more than 7 images a day.", shadowOf(dialog).getMessage().toString());
		// The dialog's positive button and button_buy_now both start an intent whose data is
		// APB.URL.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://buy.example/", nextStarted(activity).getDataString());
		activity.findViewById(R.id.button_buy_now).performClick();
		assertEquals("https://buy.example/", nextStarted(activity).getDataString());
	}

	@Test
	public void backWhileTheUnlockViewShowsOffersTheUpgradeAndHidesIt() throws Exception {
		skipQuotesPrompt();
		// Before the config and categories load.
		CollectionConfigActivity activity = Robolectric.buildActivity(CollectionConfigActivity.class).create().start().resume().visible().get();
		View unlock = activity.findViewById(R.id.unlock_view);
		assertEquals(View.VISIBLE, unlock.getVisibility());
		// The first Back hides the unlock view and shows the upgrade dialog instead of finishing
		// the activity; only a second Back finishes it.
		activity.onBackPressed();
		assertEquals(View.GONE, unlock.getVisibility());
		assertFalse(activity.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	// SHARE, SETTINGS, BONUS APPS
	@Test
	public void shareOffersTheAppNameAndLinkThroughAChooser() throws Exception {
		skipQuotesPrompt();
		CollectionConfigActivity activity = launch();
		// The share intent is wrapped in an ACTION_CHOOSER intent, so the test unwraps it from
		// EXTRA_INTENT; its text is the app name, a space and the app link.
		activity.findViewById(R.id.t_action_share).performClick();
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Love Pro https://apps.content-primary.example/lovepro", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void settingsActionOpensTheQuotesSchedule() throws Exception {
		skipQuotesPrompt();
		CollectionConfigActivity activity = launch();
		// With the default config the bonus action is hidden and the settings action shows, which
		// is the reverse of the next test.
		assertEquals(View.GONE, activity.findViewById(R.id.i_action_bonus).getVisibility());
		activity.findViewById(R.id.i_action_settings).performClick();
		assertEquals(QuotesScheduleActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void bonusActionOpensTheStandInWallWhileShowBonusAppsHonoursAdsDisabled() throws Exception {
		skipQuotesPrompt();
		// PUB.BonusApps 1 shows the bonus action in place of settings, and PUB.BonusAppsOnLaunch 1
		// asks for the wall at launch.
		serveConfig("PUB.BonusApps", 1, "PUB.BonusAppsOnLaunch", 1);
		CollectionConfigActivity activity = launch();
		assertEquals(View.GONE, activity.findViewById(R.id.i_action_settings).getVisibility());
		// Ads are off in this app, so the launch offer opened nothing.
		assertNull(nextStarted(activity));
		// The bonus action's click opens the wall even while ads are disabled.
		activity.findViewById(R.id.t_action_bonus).performClick();
		assertEquals(BonusAppsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		// showBonusApps(false) returns false and starts nothing while adsDisabled is true; once
		// adsDisabled is false it returns true and starts BonusAppsActivity.
		assertFalse(activity.showBonusApps(false));
		app.adsDisabled = false;
		assertTrue(activity.showBonusApps(false));
		assertEquals(BonusAppsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}
}
