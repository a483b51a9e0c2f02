/*
 * Drives CollectionGalleryActivity end to end against the content server. Each test launches the
 * main screen and opens a category or Favorites from it. It then builds the gallery from the
 * intent the main screen started and waits for the header, or for the gallery to finish. The tests
 * check thumbnail paging, the full-image viewer with its load order and swipe wrap-around,
 * favorites, the More and About credits, sharing, saving, wallpaper mode and the daily save limit.
 * Behaviour is steered through config keys served before launch.
 */
package com.zalvonex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.gallery.ui.ImageLoadTask;

import com.zalvonex.collection.CollectionConfigActivity;
import com.zalvonex.collection.CollectionGalleryActivity;
import com.zalvonex.lovepro.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class GalleryTest extends AppTest {
	@Before
	public void quiet() {
		// Marking the quotes prompt as already tried keeps its dialog from becoming the latest
		// AlertDialog that later tests read. The storage grant lets saving write to external
		// storage.
		skipQuotesPrompt();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Opens the category at position on the launcher's list, or Favorites when position is -1. */
	public CollectionGalleryActivity open(int position) throws Exception {
		CollectionConfigActivity main = launch();
		if (position < 0) {
			// Favorites is reached through its toolbar icon rather than a list row.
			main.findViewById(R.id.i_action_favorites).performClick();
		} else {
			// A null view is passed and the position doubles as the row id.
			main.categoryList.performItemClick(null, position, position);
		}
		// Robolectric only records the started intent, so the gallery is built here from that
		// intent and gets the same extras.
		CollectionGalleryActivity gallery = Robolectric.buildActivity(CollectionGalleryActivity.class, nextStarted(main)).setup().get();
		// headerText stays null until the list is shown, and a list that fails makes the gallery
		// finish, so either one ends the wait.
		waitFor(() -> gallery.headerText != null || gallery.isFinishing());
		return gallery;
	}

	public static Bitmap shown(ImageView view) {
		Drawable drawable = view.getDrawable();
		// Anything other than a BitmapDrawable, including no drawable at all, counts as no
		// picture.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/** Waits for the full picture in view: wider than a thumbnail (96), fitted to the view. */
	public static void loaded(ImageView view) throws Exception {
		waitFor(() -> shown(view) != null && shown(view).getWidth() > 96);
	}

	public static void fling(CollectionGalleryActivity gallery, float dx) {
		long now = SystemClock.uptimeMillis();
		// onFling is called directly with a down event at x=200 and an up event at 200+dx. The
		// tests use a dx of -100 to go to the next page or image and +100 to go back. Both events
		// share one timestamp and the velocities are 0, so only the x distance differs between
		// calls.
		gallery.new GalleryGestureListener().onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0),
				MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200 + dx, 200, 0), 0, 0);
	}

	public static ImageView popupImage(CollectionGalleryActivity gallery) {
		return gallery.popupView.findViewById(R.id.popup_image_view);
	}

	// GALLERY LIST AND GRID
	@Test
	public void aCategoryShowsPagesOfFourThumbnailsAndSwipesPage() throws Exception {
		CollectionGalleryActivity gallery = open(1);
		// The header has a leading space, the category name, then (page/pages); category row 1
		// fills two pages.
		assertEquals(" Lovely Flowers (1/2)", gallery.headerText.getText().toString());
		// A width of exactly 96 marks a thumbnail rather than the full picture.
		waitFor(() -> shown(gallery.imageViews[0]) != null && shown(gallery.imageViews[0]).getWidth() == 96);
		assertTrue(server.requests.contains(CDN + "rose1_tn0.jpg"));
		fling(gallery, -100);
		assertEquals(" Lovely Flowers (2/2)", gallery.headerText.getText().toString());
		assertEquals(View.VISIBLE, gallery.imageViews[0].getVisibility());
		// The last page fills only its first slot and hides the one after it.
		assertEquals(View.INVISIBLE, gallery.imageViews[1].getVisibility());
		fling(gallery, -100);
		// Swiping past the last page leaves pageIndex at 1, the second page counting from 0,
		// instead of wrapping as the viewer does.
		assertEquals(1, gallery.pageIndex);
		fling(gallery, 100);
		assertEquals(" Lovely Flowers (1/2)", gallery.headerText.getText().toString());
	}

	@Test
	public void theListFallsBackToTheSecondCdnWhoseHostThenServesTheImages() throws Exception {
		CollectionConfigActivity main = launch();
		// With the primary CDN host down after launch, the Hearts list (row 2) can only come from
		// the backup host. The backup host then serves the thumbnails too.
		server.setDown("cdn.content-primary.example", true);
		server.serve("cdn.content-backup.example/love/Hearts.js", "{\"Images\": [{\"base\": \"heart1\"}]}");
		main.categoryList.performItemClick(null, 2, 2);
		CollectionGalleryActivity gallery = Robolectric.buildActivity(CollectionGalleryActivity.class, nextStarted(main)).setup().get();
		waitFor(() -> server.requests.contains("cdn.content-backup.example/love/heart1_tn0.jpg"));
		assertEquals(" Hearts (1/1)", gallery.headerText.getText().toString());
	}

	@Test
	public void aListThatFailsOnBothHostsLeavesTheGallery() throws Exception {
		// The only category listed has no list on either host, so opening it makes the gallery
		// finish instead of showing an empty grid.
		server.serve(CDN + "categories.js", "{\"categories\": [\"Missing\"]}");
		CollectionGalleryActivity gallery = open(0);
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void aGalleryOpenedWithoutACategoryLoadsNothing() {
		// AsyncTasks run inline here, so any load would finish during setup; a null imageList
		// afterwards therefore means nothing was loaded, not that loading was still under way.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		CollectionGalleryActivity gallery = Robolectric.buildActivity(CollectionGalleryActivity.class).setup().get();
		assertNull(gallery.imageList);
	}

	@Test
	public void thePublishDateFilterLeavesOutFutureEntries() throws Exception {
		serveConfig("GALLERY.PublishDateFilter", 1);
		// Of these three entries, the one whose pub date lies in the future is dropped and the one
		// without pub is kept. That leaves two entries, with heart2 first.
		server.serve(CDN + "New.js", "{\"Images\": [{\"base\": \"heart1\", \"pub\": \"2999-01-01\"},"
				+ " {\"base\": \"heart2\", \"pub\": \"2020-01-01\"}, {\"base\": \"rose1\"}]}");
		CollectionGalleryActivity gallery = open(0);
		assertEquals(2, gallery.imageList.length());
		assertEquals("heart2", gallery.imageList.optJSONObject(0).optString("base"));
	}

	@Test
	public void wallpaperModeAsksForTheWallpaperSizes() throws Exception {
		serveConfig("GALLERY.Wallpaper", 1);
		CollectionGalleryActivity gallery = open(2);
		// In wallpaper mode, thumbnails are requested at the _wfa_160 size and an opened image at
		// _wfa_480, in place of _tn0 and the plain name.
		waitFor(() -> server.requests.contains(CDN + "heart1_wfa_160.jpg"));
		gallery.imageViews[0].performClick();
		waitFor(() -> server.requests.contains(CDN + "heart1_wfa_480.jpg"));
	}

	// VIEWER
	@Test
	public void theViewerShowsTheFullImageSwipesWithWrapAroundAndCloses() throws Exception {
		CollectionGalleryActivity gallery = open(2);
		// Category 2 holds two entries and the second is opened, so a left swipe wraps to index 0
		// and a right swipe comes back to 1.
		gallery.imageViews[1].performClick();
		assertNotNull(gallery.imagePopup);
		loaded(popupImage(gallery));
		assertTrue(server.requests.contains(CDN + "heart2.jpg"));
		// Past the last image the viewer wraps to the first, and back again.
		fling(gallery, -100);
		assertEquals(0, gallery.imageIndex);
		fling(gallery, 100);
		assertEquals(1, gallery.imageIndex);
		// Moving back preloads the image before.
		waitFor(() -> server.requests.contains(CDN + "heart1_tn0.jpg"));
		gallery.popupView.findViewById(R.id.i_action_cancel).performClick();
		assertNull(gallery.imagePopup);
		gallery.imageViews[0].performClick();
		// Back with the popup open only closes the popup; the activity keeps running.
		gallery.onBackPressed();
		assertNull(gallery.imagePopup);
		assertFalse(gallery.isFinishing());
	}

	@Test
	public void theViewerTakesTheMemoryCacheThenThePackagedAssetBeforeTheNetwork() throws Exception {
		// With CACHE.ImageAssets on, opening rose1 twice costs one network request because the
		// second open is served from memory. rose2 makes no request at all.
		serveConfig("CACHE.ImageAssets", 1);
		CollectionGalleryActivity gallery = open(1);
		gallery.imageViews[0].performClick();
		loaded(popupImage(gallery));
		gallery.closePopup();
		gallery.imageViews[0].performClick();
		loaded(popupImage(gallery));
		assertEquals(1, server.requests.stream().filter((CDN + "rose1.jpg")::equals).count());
		gallery.closePopup();
		// rose2 ships as assets/cache/rose2.skj.
		gallery.imageViews[1].performClick();
		loaded(popupImage(gallery));
		assertFalse(server.requests.contains(CDN + "rose2.jpg"));
	}

	@Test
	public void aFullImageThatFailsToLoadStillHidesTheProgress() throws Exception {
		// gone1 is listed but not served, so the full image fails to load.
		server.serve(CDN + "New.js", "{\"Images\": [{\"base\": \"gone1\"}]}");
		CollectionGalleryActivity gallery = open(0);
		gallery.imageViews[0].performClick();
		assertEquals(View.VISIBLE, gallery.popupProgress.getVisibility());
		// The wait shows that the failure path still turns the progress INVISIBLE.
		waitFor(() -> gallery.popupProgress.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void aResultForAnImageTheUserHasLeftIsDropped() throws Exception {
		CollectionGalleryActivity gallery = open(2);
		gallery.imageViews[0].performClick();
		ImageView view = new ImageView(gallery);
		// The task starts while entry 0 is open, and imageIndex then moves to 1 before the result
		// arrives.
		ImageLoadTask task = new ImageLoadTask(view, app, gallery, null, false);
		task.onPreExecute();
		gallery.imageIndex = 1;
		task.onPostExecute(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		// The 20x20 bitmap must not land in the view, so either no picture or a different width
		// passes.
		assertTrue(shown(view) == null || shown(view).getWidth() != 20);
	}

	@Test
	public void aCustomImageFallsBackToTheCdnImage() throws Exception {
		// The pattern matches the entry's img address, so that address is tried first.
		serveConfig("GALLERY.RemoteImageMatch", "^https?://pics\\.example/.*$");
		server.serve(CDN + "New.js", "{\"Images\": [{\"base\": \"heart1\", \"img\": \"https://pics.example/gone.jpg\"}]}");
		CollectionGalleryActivity gallery = open(0);
		gallery.imageViews[0].performClick();
		loaded(popupImage(gallery));
		// Because the custom address is not served, the viewer falls back to the CDN image, and
		// the request order proves the fallback.
		assertTrue(server.requests.indexOf("pics.example/gone.jpg") < server.requests.indexOf(CDN + "heart1.jpg"));
	}

	@Test
	public void fullScreenTapsHideAndShowTheImage() throws Exception {
		serveConfig("GALLERY.FullScreen", 1);
		CollectionGalleryActivity gallery = open(2);
		gallery.imageViews[0].performClick();
		ImageView image = popupImage(gallery);
		// The image is made visible by hand, so the first tap has something to hide without
		// waiting for the load.
		image.setVisibility(View.VISIBLE);
		gallery.popupView.performClick();
		assertEquals(View.GONE, image.getVisibility());
		gallery.popupView.performClick();
		assertEquals(View.VISIBLE, image.getVisibility());
	}

	// FAVORITES
	@Test
	public void theStarTogglesFavoritesAndTheFavoritesGalleryListsNewestFirst() throws Exception {
		CollectionGalleryActivity gallery = open(2);
		// heart1 and then heart2 are starred in turn, and each star shows the marked icon and the
		// added status.
		for (int i : new int[] { 0, 1 }) {
			gallery.imageViews[i].performClick();
			ImageView star = gallery.popupView.findViewById(R.id.i_action_favorite);
			star.performClick();
			assertEquals("< Added Favorite >", gallery.popupStatus.getText().toString());
			assertEquals(R.drawable.i_rating_important_marked, shadowOf(star.getDrawable()).getCreatedFromResId());
			gallery.closePopup();
		}
		CollectionGalleryActivity favorites = open(-1);
		// Favorites lists the later one first, so heart2 comes before heart1.
		assertEquals(" Favorites (1/1)", favorites.headerText.getText().toString());
		assertEquals("heart2", favorites.imageList.optJSONObject(0).optString("base"));
		assertEquals("heart1", favorites.imageList.optJSONObject(1).optString("base"));
		favorites.imageViews[0].performClick();
		ImageView star = favorites.popupView.findViewById(R.id.i_action_favorite);
		star.performClick();
		assertEquals("< Removed Favorite >", favorites.popupStatus.getText().toString());
		assertEquals(R.drawable.i_rating_important, shadowOf(star.getDrawable()).getCreatedFromResId());
		favorites.closePopup();
		// After unstarring heart2 and closing the popup, one entry is left.
		assertEquals(1, favorites.imageList.length());
	}

	// MORE AND ABOUT
	@Test
	public void aTapOnTheImageOffersMoreAndShowsTheCredit() throws Exception {
		// %A and %U in ArtistMessage expand to the artist and the source address. With
		// ImageClickMore on, a tap on the image shows that text and opens the More dialog.
		serveConfig("GALLERY.ImageClickMore", 1, "GALLERY.ArtistMessage", "%A %U");
		CollectionGalleryActivity gallery = open(2);
		gallery.imageViews[0].performClick();
		popupImage(gallery).performClick();
		assertEquals("Mia https://photos.content-primary.example/heart1", gallery.popupStatus.getText().toString());
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("More...", shadowOf(more).getTitle().toString());
		// The positive button opens the image's CDN address and the neutral one opens the source
		// page.
		click(more, DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://cdn.content-primary.example/love/heart1.jpg", nextStarted(gallery).getDataString());
		click(more, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("https://photos.content-primary.example/heart1", nextStarted(gallery).getDataString());
	}

	@Test
	public void theViewOriginalAndVisitPageChoicesNeedHttpAddresses() throws Exception {
		serveConfig("GALLERY.ImageClickMore", 1, "GALLERY.ArtistMessage", "%U", "GALLERY.ArtistOnLoad", 1);
		// A file: image address leaves both choices hidden because they need http or https
		// addresses.
		server.serve(CDN + "New.js", "{\"Images\": [{\"base\": \"heart1\", \"img\": \"file:///x.jpg\"}]}");
		CollectionGalleryActivity gallery = open(0);
		gallery.imageViews[0].performClick();
		popupImage(gallery).performClick();
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, more.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, more.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
	}

	@Test
	public void aboutShowsTheArtistCreditWithTheMappedLicenseAndATappableSource() throws Exception {
		CollectionGalleryActivity gallery = open(2);
		gallery.imageViews[0].performClick();
		gallery.popupView.findViewById(R.id.i_action_about).performClick();
		TextView status = gallery.popupStatus;
		// The long source address is shortened in the middle with "...", and the license is shown
		// in its mapped form; tapping the status opens the full address.
		assertEquals("Mia (CC BY 4.0) https://photos.content-p...example/heart1", status.getText().toString());
		status.performClick();
		assertEquals("https://photos.content-primary.example/heart1", nextStarted(gallery).getDataString());
	}

	@Test
	public void aboutIsHiddenWithoutAnArtistMessage() throws Exception {
		// The served config replaces the sample one and carries no artist message, so About is
		// hidden.
		serveConfig("NAME", "Love Pro");
		CollectionGalleryActivity gallery = open(2);
		gallery.imageViews[0].performClick();
		assertEquals(View.GONE, gallery.popupView.findViewById(R.id.i_action_about).getVisibility());
	}

	// SHARE
	@Test
	public void shareSendsTheLoadedBitmapWithTheBodyOrElseEmailsTheBody() throws Exception {
		CollectionGalleryActivity gallery = open(2);
		gallery.imageViews[0].performClick();
		View share = gallery.popupView.findViewById(R.id.i_action_share);
		share.performClick();
		// Before the full image has loaded, share starts nothing.
		assertNull(nextStarted(gallery));
		loaded(popupImage(gallery));
		share.performClick();
		// The started intent is a chooser, and the send intent sits inside its EXTRA_INTENT.
		Intent sent = nextStarted(gallery).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://cdn.content-primary.example/love/heart1.jpg from Love Pro: https://apps.content-primary.example/lovepro",
				sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("A picture for you", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("image/jpeg", sent.getType());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		// The shared stream must resolve through the content resolver to an image that decodes.
		assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream)));
		// Changing SHARE.ImageIntent on the live remote config, with no relaunch, switches the
		// next share to the message/rfc822 email form.
		app.remoteConfig.put("SHARE.ImageIntent", 0);
		share.performClick();
		sent = nextStarted(gallery).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", sent.getType());
	}

	// SAVE
	@Test
	public void saveWritesTheImageToTheAlbum() throws Exception {
		CollectionGalleryActivity gallery = open(2);
		gallery.imageViews[0].performClick();
		loaded(popupImage(gallery));
		gallery.popupView.findViewById(R.id.i_action_save).performClick();
		assertEquals("< Saved to Album LovePro >", gallery.popupStatus.getText().toString());
		File album = new File(Environment.getExternalStorageDirectory(), "LovePro");
		// Exactly one file lands in the album folder under external storage.
		assertEquals(1, album.list().length);
	}

	@Test
	public void inWallpaperModeSaveOffersToSetTheWallpaper() throws Exception {
		serveConfig("GALLERY.Wallpaper", 1, "GALLERY.SaveWallpaper", 1);
		// The _wfa_480 file is served with heart1.jpg's bytes, so the opened image decodes and can
		// be set as wallpaper.
		server.serve(CDN + "heart1_wfa_480.jpg", Files.readAllBytes(server.root.resolve(CDN + "heart1.jpg")));
		CollectionGalleryActivity gallery = open(2);
		gallery.imageViews[0].performClick();
		loaded(popupImage(gallery));
		gallery.popupView.findViewById(R.id.i_action_save).performClick();
		// Save first asks through a dialog, and its positive button sets the system wallpaper.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("< Save Wallpaper Success! >", gallery.popupStatus.getText().toString());
		assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	// DAILY LIMIT
	@Test
	public void pastTheDailyLimitSaveShowsTheUpgradeAlertUntilANewDay() throws Exception {
		// With a limit of 2, the first two saves pass silently and the third opens the upgrade
		// alert, whose positive button opens the APB.URL address.
		serveConfig("FEATURE.KeepImageLimit", 2, "APB.URL", "https://buy.example/");
		CollectionGalleryActivity gallery = open(2);
		gallery.imageViews[0].performClick();
		loaded(popupImage(gallery));
		View save = gallery.popupView.findViewById(R.id.i_action_save);
		save.performClick();
		save.performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		save.performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade to Love Pro to keep more than 2 images a day.", shadowOf(alert).getMessage().toString());
		click(alert, DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://buy.example/", nextStarted(gallery).getDataString());
		click(alert, DialogInterface.BUTTON_NEGATIVE);
		// The negative button is recorded as a logged event, read back through ShadowLog.
		assertTrue(events().contains("ACTION/ThrottleAlert/No"));
		assertTrue(CollectionGalleryActivity.checkThrottle(gallery));
		app.editor.putString("ThrottleDay", "2000-01-01").commit();
		// checkThrottle stays true while today is over the limit. Storing an earlier ThrottleDay
		// counts as a new day, and the check turns false.
		assertFalse(CollectionGalleryActivity.checkThrottle(gallery));
	}
}
