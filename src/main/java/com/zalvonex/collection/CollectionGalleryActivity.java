/*
 * Shows a paged grid of four thumbnails for one category and opens a full-size popup viewer with
 * share, save, favorite and about actions. onCreate reads config and intent extras, and
 * onPostCreate starts LoadGalleryTask, which fetches the category list from the CDN (or reads
 * favorites from preferences) off the UI thread. setupGallery then sizes the cells, and showPage
 * renders the page at pageIndex. Swipes go through one GestureDetector: on the grid they change
 * pageIndex, and inside the popup they step imageIndex and keep pageIndex in step so closePopup
 * can re-render. Favorites are stored as JSON text under the preference key Favorites, read by
 * loadFavorites and rewritten by updateFavorite.
 */
package com.zalvonex.collection;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.gallery.ui.AboutClickListener;
import app.gallery.ui.FavoriteToggleClick;
import app.gallery.ui.GalleryActionClick;
import app.gallery.ui.GalleryLayerTouchListener;
import app.gallery.ui.GalleryTouchListener;
import app.gallery.ui.ImageLoadTask;
import app.gallery.ui.ImageMoreClick;
import app.gallery.ui.ImageShareClickListener;
import app.gallery.ui.ImageVisibilityClick;
import app.gallery.ui.ImageWallpaperClick;
import app.gallery.ui.ThrottleAlertNoListener;
import app.gallery.ui.ThrottleAlertYesListener;

import com.zalvonex.lovepro.R;
import com.zalvonex.main.BaseActivity;
import com.zalvonex.main.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CollectionGalleryActivity extends BaseActivity {

	/**
	 * Raw category document from the CDN; its "Images" array becomes imageList.
	 */
	public JSONObject imageData;

	/**
	 * Entries shown by the grid and popup, each an object whose "base" names the image files; null
	 * until LoadGalleryTask finishes, and still null when loading failed.
	 */
	public JSONArray imageList;
	/**
	 * Reads the favorites list from preferences and falls back to an empty list when preferences
	 * are missing, the text does not parse, or it has no "Images" array, so callers never get
	 * null. The JSONTokener parse is lenient, so it accepts the unquoted key and "=" separator
	 * that updateFavorite writes.
	 */
	public final JSONArray loadFavorites() {
		
		SharedPreferences prefs = mainApp.prefs;
		
		String pref = "{ Images: [] }";
		if (prefs != null) {
			pref = prefs.getString("Favorites", pref);
		}
		
		JSONArray obj = null;
		try {
			JSONObject jo = (JSONObject) new JSONTokener(pref).nextValue();
			obj = jo.getJSONArray("Images");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (obj != null)
			return obj;
		
		return new JSONArray();
	}
	public ImageView[] imageViews;
	public TableRow[] cellRows;
	/**
	 * Entry shown in each grid cell on the current page, indexed like imageViews.
	 */
	public JSONObject[] cellData;
	public int itemsPerPage;
	public boolean favoriteMarkDisabled;
	/**
	 * Page last drawn by showPage; closePopup compares it with pageIndex to see whether popup
	 * swipes moved to another page.
	 */
	public int renderedPage;
	public int pageIndex;
	/**
	 * Absolute index in imageList of the image in the popup; previousImageIndex keeps the one
	 * before it so showImage can tell the swipe direction.
	 */
	public int imageIndex;
	public PopupWindow imagePopup;
	public View popupView;
	public String category;
	public String categoryTitle;
	public boolean fullScreenMode;
	public boolean wallpaperMode;
	/**
	 * Height that buildImageUrl uses to pick the wallpaper file size; taken from WallpaperManager,
	 * otherwise the screen height.
	 */
	public int wallpaperHeight;
	/**
	 * Regular expression that an entry's "img" URL must match to be loaded instead of the CDN
	 * image.
	 */
	public String remoteImageMatch;
	public TextView popupStatus;
	public TextView popupNotice;
	
	public ProgressBar popupProgress;
	public String cdnBaseUrl;
	public int previousImageIndex;
	public WallpaperManager wallpaperManager;
	/**
	 * Set by showPage and read by the grid fling handler to decide whether a swipe may change
	 * page.
	 */
	public boolean hasNextPage;
	public boolean hasPreviousPage;
	public TextView headerText;
	public GestureDetector gestureDetector;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		popupRequested = true;
		pageIndex = 0;
		
		// sync Prefs
		mainApp.syncPrefs();
		
		// Base for every image URL; LoadGalleryTask may replace it with the mirror.
		cdnBaseUrl = mainApp.getConfig("CDN.URL");
		favoriteMarkDisabled = false;
		
		Bundle extras = getIntent().getExtras();
		// Without extras none of the config below is read and no category is set, so onPostCreate
		// starts no loading.
		if (extras == null) return;

		// These config flags mean on only when set to 1; any other value counts as off.
		fullScreenMode = (mainApp.getConfigInt("GALLERY.FullScreen") == 1);
		wallpaperMode = (mainApp.getConfigInt("GALLERY.Wallpaper") == 1);
		remoteImageMatch = mainApp.getConfigOrDefault("GALLERY.RemoteImageMatch", "^https?://.*(tumblr\\.com|flickr\\.com|pinterest\\.com|pinimg\\.com|fbcdn|igcdn|i\\.imgur\\.com|instagram\\.com).*$");
		
		if (wallpaperMode) {
			try {
				wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
				wallpaperHeight = wallpaperManager.getDesiredMinimumHeight();
			} catch (Exception anyEx) { anyEx.printStackTrace(); }
		}
		// Also covers a failed WallpaperManager call or wallpaper mode being off, so
		// wallpaperHeight is positive from here on.
		if (wallpaperHeight <= 0) wallpaperHeight = mainApp.screenHeight;
		
		category = extras.getString("category");
		if (category != null) {
			categoryTitle = extras.getString("categoryDisplay");
			// Fall back to the raw category name when no display title was passed.
			if (categoryTitle == null || categoryTitle.length() == 0) {
				categoryTitle = category;
			}
			setContentView(R.layout.gallery_loading);
		}

		loadInterstitialAsync();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (exiting == true) {
			bonusAppsLaunched = true;
		}
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Loading starts only after the content view exists, that is, only with a category.
		// setupGallery then runs on the UI thread in onPostExecute.
		if (category != null) new LoadGalleryTask().execute();

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Back first closes an open image popup; only when no popup is open does it leave the
			// activity.
			if (imagePopup != null) {
				closePopup();
			} else {
				super.onBackPressed();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}
	
	/**
	 * Loads imageList off the UI thread and then builds the grid on the UI thread; setupGallery
	 * treats a null imageList as a failed load.
	 */
	public class LoadGalleryTask extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params) {

			// The "Favorites" category reads local preferences instead of the CDN.
			if (category.equals("Favorites")) {

				imageList = loadFavorites();

			} else{
				
				String prefix = mainApp.getConfig("CDN.DirectoryPrefix");
				if (prefix == null) prefix = "";

				// The list lives at <base URL>/<prefix><category>.js; for example prefix "v2/" and
				// category "cats" give "/v2/cats.js" after the base URL.
				imageData = mainApp.fetchJson(cdnBaseUrl + "/" + prefix + category + ".js", 2, 0);
				
				if (imageData == null) {
					// retry
					String cdnBaseUrl2 = mainApp.getConfig("CDN.URL2");
					if (cdnBaseUrl2 != null) {
						imageData = mainApp.fetchJson(cdnBaseUrl2 + "/" + prefix + category + ".js", 2, 0);
						// Switching cdnBaseUrl makes every later thumbnail, full-image and share
						// URL use the mirror that answered.
						if (imageData != null) { cdnBaseUrl = cdnBaseUrl2; };
					}
				}
				
				if (imageData != null) {
					JSONArray fullImageList = imageData.optJSONArray("Images");
					// With the filter on, entries whose "pub" string sorts after today's date
					// string are hidden, and entries without "pub" are kept. The test is plain
					// string ordering, so it only works when both strings use the same sortable
					// format.
					if (mainApp.getConfigInt("GALLERY.PublishDateFilter") == 1) {
						String currentDate = mainApp.getDateString();
						imageList = new JSONArray();
						for (int i=0; i <= fullImageList.length()-1; i++) {
							JSONObject jo = fullImageList.optJSONObject(i);
							if (jo == null) continue;

							String pubDate = jo.optString("pub");
							if (pubDate == null || pubDate.length() <= 0) {
								imageList.put(jo);
							} else if (currentDate.compareTo(pubDate) >= 0) {
								imageList.put(jo);
							}
						}

					} else {
						imageList = fullImageList;
					}
				}
			}
			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			setupGallery();
		}
		
	}
	
	public void setupGallery() {
		
		// A failed load leaves imageList null, so the activity backs out instead of showing an
		// empty grid.
		if (imageList == null) {
			onBackPressed();
			return;
		}
		
		itemsPerPage = 4;
		setContentView(R.layout.gallery4_hd);

		showBannerAd((TableLayout)findViewById(R.id.gallery_adview));
		
		headerText = (TextView)findViewById(R.id.gallery_header_left);
		mainApp.applyFont(headerText);

		TextView instructionsText = (TextView)findViewById(R.id.gallery_header_instructions);
		// The instructions stay visible only during the first day (86400 seconds) after install.
		if (mainApp.getInstallAgeSeconds() > (60 * 60 * 24)) {
			instructionsText.setVisibility(View.GONE);
		}
		
		imageViews = new ImageView[itemsPerPage];
		cellRows = new TableRow[itemsPerPage];
		cellData = new JSONObject[itemsPerPage];

		// Initialize cell views
		imageViews[0] = (ImageView)findViewById(R.id.gallery_image_0);
		imageViews[1] = (ImageView)findViewById(R.id.gallery_image_1);
		imageViews[2] = (ImageView)findViewById(R.id.gallery_image_2);
		imageViews[3] = (ImageView)findViewById(R.id.gallery_image_3);

		cellRows[0] = (TableRow)findViewById(R.id.gallery_cell_0);
		cellRows[1] = (TableRow)findViewById(R.id.gallery_cell_1);
		cellRows[2] = (TableRow)findViewById(R.id.gallery_cell_2);
		cellRows[3] = (TableRow)findViewById(R.id.gallery_cell_3);

		// extra cells for six-per-page layouts
		if (itemsPerPage >= 6) {
			imageViews[4] = (ImageView)findViewById(R.id.gallery_image_4);
			imageViews[5] = (ImageView)findViewById(R.id.gallery_image_5);
			cellRows[4] = (TableRow)findViewById(R.id.gallery_cell_4);
			cellRows[5] = (TableRow)findViewById(R.id.gallery_cell_5);
		}

		// Image Sizes minus edges
		int iw = (int) ( mainApp.screenWidth - (36 * mainApp.density)  );
		int ih = (int) ( mainApp.screenHeight - (130 * mainApp.density)  );
		

		// With ads on, the banner height scaled by density comes off the grid height, plus another
		// 100 dp on extra-large screens.
		if (isMlEnabled() == true) {
			ih = (int) ( ih - (getAdHeight() * mainApp.density) );
			if (mainApp.screenSize == "xlarge") {
				ih = (int) ( ih - (100 * mainApp.density) );
			}
		}
		
		if (mainApp.isLargeDisplay() == true) {
			ih = (int) ( ih - (60 * mainApp.density) );
		}
		
		int cpW = (iw / 2);
		int cpH = (ih / 2);
		
		for (int iCell=0; iCell < itemsPerPage; iCell++) {
			imageViews[iCell].setMinimumHeight(cpH);
			imageViews[iCell].setMinimumWidth(cpW);
			imageViews[iCell].setMaxHeight(cpH);
			imageViews[iCell].setMaxWidth(cpW);
			TableRow trCell = (TableRow)imageViews[iCell].getParent();
			// Sizing the parent row as well keeps every cell the same size whatever the size of
			// its thumbnail.
			trCell.setLayoutParams(new TableRow.LayoutParams(cpW, cpH));
		}
		
		// One detector serves both the grid and the popup; GalleryGestureListener checks
		// imagePopup to tell them apart.
		gestureDetector = new GestureDetector(this, new GalleryGestureListener());
		
		showPage();

		// On Android 6 and later, write access to external storage is a runtime grant, and
		// saveImageToAlbum writes there; request code 1 goes with the request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
		}
	}

	/**
	 * Renders the page at pageIndex into the four cells, hides cells that have no entry, and
	 * records whether earlier and later pages exist.
	 */
	public final void showPage() {
		
		// An empty list, or one whose first entry is not an object, leaves the grid as it is.
		if (imageList.optJSONObject(0) == null) return;
		
		mainApp.logEvent("ACTION/ShowPage");
		
		renderedPage = pageIndex;
		hasNextPage = false;
		hasPreviousPage = (pageIndex > 0);
		
		double numItems = imageList.length();
		double pgC = itemsPerPage;
		// Worked example: 10 images at 4 per page give ceil(10 / 4) = 3 pages, so page index 2
		// shows "(3/3)" and holds items 8 and 9.
		int numPages = (int) Math.ceil(numItems / (pgC * 1.0));
		
		headerText.setText(" " + categoryTitle + " (" + (pageIndex + 1) + "/" + numPages + ")");
		
		int firstIndex = pageIndex * itemsPerPage;
		int itemIndex = 0;
		
		for (int iCell=0; iCell < itemsPerPage; iCell++) {
			itemIndex = firstIndex + iCell;
			// Each cell starts hidden and is shown only once it has an entry with a base name.
			imageViews[iCell].setVisibility(View.INVISIBLE);
			cellRows[iCell].setVisibility(View.INVISIBLE);
			
			if (iCell >= imageList.length()) continue;
			
			JSONObject jo = imageList.optJSONObject(itemIndex);
			cellData[iCell] = jo;
			if (jo == null) continue;
			
			String imageBase = jo.optString("base");
			if (imageBase == null) continue;
			
			imageViews[iCell].setVisibility(View.VISIBLE);
			cellRows[iCell].setVisibility(View.VISIBLE);
			
			// Wallpaper mode uses the sized wallpaper thumbnail; otherwise the plain "_tn0.jpg"
			// thumbnail is used.
			String thumbURL = wallpaperMode ? buildImageUrl(imageBase, true) : cdnBaseUrl + "/" + imageBase + "_tn0.jpg";
			new ImageLoadTask(imageViews[iCell], mainApp, this, null, false).load(thumbURL);
			
			// Forwarding touches to the detector lets swipes that start on a thumbnail still
			// change page.
			imageViews[iCell].setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
			
			// The click opens the popup at the absolute list index, not the cell index.
			final int fIndex = itemIndex;
			imageViews[iCell].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showImage(fIndex);
				}
			});
		}
		
		// itemIndex now holds the last cell's list index. With 10 items, page 0 ends at 3, so 4 <
		// 10 sets hasNextPage, while page 2 ends at 11 and does not.
		if (itemIndex + 1 < imageList.length()) {
			hasNextPage = true;
		}
		
		mainApp.logEvent(category + "/page/" + pageIndex);
		
		shouldShowPopup();
		getAdView();
	}

	/**
	 * Turns horizontal swipes of more than 50 pixels or vertical ones of more than 100 into
	 * paging: left or up goes forward, right or down goes back.
	 */
	public class GalleryGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDown(MotionEvent event) {
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
					// With no popup open, swipes move whole pages and stop at the first and last
					// page.
					if (imagePopup == null) {
						if (e1.getX() - e2.getX() > 50 || e1.getY() - e2.getY() > 100) {
							if (hasNextPage == true) {
								pageIndex++;
								showPage();
							}
							return true;
						} else if (e1.getX() - e2.getX() < -50 || e1.getY() - e2.getY() < -100) {
							if (hasPreviousPage == true) {
								pageIndex--;
								showPage();
							}
							return true;
						}
					} else {
						// Inside the popup, swipes step one image and wrap around at both ends of
						// the list; pageIndex follows through pageForIndex so closePopup
						// re-renders the matching page.
						if(e1.getX() - e2.getX() > 50 || e1.getY() - e2.getY() > 100) {
							boolean goNext = (imageIndex + 1 < imageList.length());
							if (goNext == true) {
								pageIndex = pageForIndex(imageIndex + 1);
								showImage(imageIndex + 1);
							} else {
								showImage(0);
								pageIndex = 0;
							}
							return true;
						} else if(e1.getX() - e2.getX() < -50 || e1.getY() - e2.getY() < -100) {
							boolean goPrevious = (imageIndex > 0);
							if (goPrevious == true) {
								pageIndex = pageForIndex(imageIndex - 1);
								showImage(imageIndex - 1);
							} else {
								pageIndex = pageForIndex(imageList.length() - 1);
								showImage(imageList.length() - 1);
							}
							return true;
						}
					}
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every fling is reported as handled, including short ones that change nothing and
			// ones that threw.
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Touches that arrive before setupGallery has created the detector are not handled.
		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(event);
		} else {
			return false;
		}
	}
	
	/**
	 * Closes the image popup after redrawing the grid where it may be stale: Favorites is always
	 * reloaded because the popup can add or remove favorites, and other categories are redrawn
	 * only when swipes moved pageIndex.
	 */
	public void closePopup() {
		
		if (imagePopup == null) { return; }
		
		if (category.equals("Favorites")) {
			try { imageList = loadFavorites(); showPage(); } catch (Exception e) { e.printStackTrace(); }
		} else if (renderedPage != pageIndex) {
			showPage();
		}

		if (getAdView() != null) {
			// Undoes the black ad background that showImage sets while the popup is open.
			getAdView().setBackgroundColor(Color.TRANSPARENT);
		}
		imagePopup.dismiss();
		
		// Clearing the field marks the popup as closed for onBackPressed, the fling handler and
		// showImage, which builds a new popup next time.
		imagePopup = null;

	}
	
	/**
	 * Starts loading a neighbouring image into a throwaway view so it is fetched before the user
	 * swipes to it; indexes just outside the list wrap, with -1 becoming the last entry and the
	 * length becoming 0.
	 */
	public final void preloadImage(int indx) {
		
		if (imageList == null) return;
		
		if (indx < 0) indx = imageList.length() - 1;
		if (indx >= imageList.length()) indx = 0;
		
		JSONObject jo = imageList.optJSONObject(indx);
		if (jo == null) return;
		
		String imageBase = jo.optString("base");
		if (imageBase == null) return;
		
		ImageView gl_imageView = new ImageView(this);
		
		// The same URL that showImage looks up in mainApp.imageCache as imageAltURL.
		String imageURL = buildImageUrl(imageBase, true);
		
		ImageLoadTask bmPreLoad = new ImageLoadTask(gl_imageView, mainApp, this, null, false);
		
		if (mainApp.actionBarColor != 0) {
			// popupView must already exist, so this method is only reached from showImage after
			// the popup is built.
			TableLayout actionBar = (TableLayout)popupView.findViewById(R.id.view_action_bar);
			actionBar.setBackgroundColor(mainApp.actionBarColor);
		}

		try {
			bmPreLoad.load(imageURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Reads favorites from preferences on each call and scans them for an entry with the same
	 * "base".
	 */
	public final boolean isFavorite(String baseID) {
		
		if (baseID == null) return false;
		
		JSONArray favs = loadFavorites();
		for (int iFav=0; iFav < favs.length(); iFav++) {
			JSONObject joFav = favs.optJSONObject(iFav);
			if (joFav == null) continue;

			String baseFavID = joFav.optString("base");
			if (baseFavID == null) continue;
			
			if (baseID.equals(baseFavID)) return true;
		}
		return false;
	}
	
	/**
	 * Rewrites the favorites list with any entry sharing this image's base removed and, when
	 * adding, the image placed first, so the list holds no duplicates. For example [a, b, c] with
	 * b added becomes [b, a, c], and with b removed becomes [a, c].
	 */
	public final void updateFavorite(JSONObject imageJSON, boolean addFavorite) {
		
		if (imageJSON == null) return;
		
		String imageBase = imageJSON.optString("base");
		if (imageBase == null) return;
		
		JSONArray favs = loadFavorites();
		JSONArray newFavs = new JSONArray();
		// Next free position in newFavs; it starts at 1 when the added image takes position 0.
		int iOut = 0;
		
		// a newly added favorite goes to the front of the list
		if (addFavorite) {
			try {
				newFavs.put(0, imageJSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
			iOut = 1;
		}
		
		for (int iFav=0; iFav < favs.length(); iFav++) {
			JSONObject joFav = favs.optJSONObject(iFav);
			if (joFav == null) continue;

			String baseFavID = joFav.optString("base");
			if (baseFavID == null || imageBase.equals(baseFavID)) continue;
			
			try {
				newFavs.put(iOut, joFav);
			} catch (Exception e) {
				e.printStackTrace();
			}
			iOut++;
		}
		
		// Written with an unquoted key and an "=" separator, which the lenient parse in
		// loadFavorites reads back.
		String favData = "{ Images = " + newFavs + " }";
		mainApp.prefsEditor.putString("Favorites", favData);
		mainApp.prefsEditor.commit();
	}
	
	/**
	 * Shortens text longer than 40 characters to its first 24 and last 14 characters joined by
	 * "...", so a 60-character source becomes 41 characters. Because "." does not match line
	 * breaks, text that contains one is returned unchanged.
	 */
	public final String abbreviateText(String inputText) {
		if (inputText == null) return inputText;
		
		String outputText = inputText;
		try {
			if (inputText.length() > 40) {
				outputText = inputText.replaceAll("^(.{24}).*(.{14})$", "$1...$2");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return outputText;
	}
	
	/**
	 * Maps a license code through the config key GALLERY.ArtistLicenseMap.<code>; unmapped or
	 * empty codes come back unchanged.
	 */
	public final String resolveLicense(String license) {
		if (license != null && license.length() > 0) {
			String mappedLicense = mainApp.getConfig("GALLERY.ArtistLicenseMap." + license);
			if (mappedLicense != null) {
				license = mappedLicense;
			}
		}
		return license;
	}
	
	/**
	 * Fills the GALLERY.ArtistMessage template: %A becomes the artist, %S the shortened source, %U
	 * the full source and %L the mapped license. Without a template, only the artist name is
	 * returned; with a template that has no %U, %L or %S and an empty artist, the result is empty.
	 */
	public final String buildArtistMessage(JSONObject imageJSON) {
		String artistName = imageJSON.optString("art");
		String useMessage = "";
		
		try {
			String msgTemplate = mainApp.getConfig("GALLERY.ArtistMessage");
			if (msgTemplate != null && msgTemplate.length() > 0) {
				useMessage = msgTemplate.replace("%A", artistName);
				
				// Runs after %A is replaced, so the placeholder test sees only what remains.
				if (useMessage.matches("^[\\s\\S]*%[ULS][\\s\\S]*$") || artistName.length() > 0) {
					
					String ltrName = resolveLicense(imageJSON.optString("lic", ""));
					
					useMessage = useMessage.replace("%S", abbreviateText(imageJSON.optString("src")));
					useMessage = useMessage.replace("%U", imageJSON.optString("src"));
					useMessage = useMessage.replace("%L", ltrName);
				} else {
					useMessage = "";
				}
			} else {
				useMessage = artistName;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Trimming removes spaces left at the ends when placeholders are replaced by empty values.
		useMessage = useMessage.trim();
		return useMessage;
	}
	
	/**
	 * Shows the source credit in the status line, using the full template only when it contains %U
	 * or %S, and makes the line open the source through an ACTION_VIEW intent when the source
	 * holds an http or https URL.
	 */
	public final void showArtistMessage(TextView statusView, JSONObject imageJSON) {
		String msgTemplate = mainApp.getConfigOrDefault("GALLERY.ArtistMessage", "");
		if (msgTemplate == null || msgTemplate.length() == 0) return;
		
		final String imageBase = imageJSON.optString("base");
		final String src = imageJSON.optString("src");
		final String srcA = abbreviateText(src);
		String msgText = srcA;
		
		if (msgTemplate.matches("^[\\s\\S]*%[US][\\s\\S]*$")) {
			msgText = buildArtistMessage(imageJSON);
		}
		statusView.setText(msgText);
		
		if (src.matches("^.*https?://.*$")) {
			
			SpannableString content = new SpannableString(msgText);
			statusView.setText(content);
			statusView.setClickable(true);
			statusView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mainApp.logEvent("ACTION/AboutClick");
					Intent iURL = new Intent(Intent.ACTION_VIEW, Uri.parse(src));
					startActivity(iURL);
				}
			});
		}
				
	}

	/**
	 * Builds the CDN URL for an image. Outside wallpaper mode it is <base>_tn0.jpg for thumbnails
	 * and <base>.jpg for full images; in wallpaper mode it is <base>_wfa_<size>.jpg, with the size
	 * picked from wallpaperHeight.
	 */
	public final String buildImageUrl(String imageBase, boolean isThumb) {
		
		if (imageBase == null) {
			imageBase = "";
		}
		
		String imageURL = cdnBaseUrl + "/" + imageBase;
		
		if (wallpaperMode == true) {

			final float fScale = mainApp.displayScale;

			int targetWidth = wallpaperHeight;
			// A zero height is treated as 1138.
			if (targetWidth == 0) {
				targetWidth = 1138;
			}
			
			String newSuffix = "";
			
			// Worked example: wallpaperHeight 1920 gives "_wfa_320.jpg" for a thumbnail and
			// "_wfa_2000.jpg" for the full image; 800 gives "_wfa_160.jpg" (or 320 on a large
			// display) and "_wfa_800.jpg".
			if (isThumb == true) {
				if (mainApp.isLargeDisplay() == true || targetWidth >= 1000) {
					newSuffix = "320";
				} else {
					newSuffix = "160";
				}
			} else {
				if (targetWidth >= 1700) {
					newSuffix = "2000";
				} else if (targetWidth >= 1200) {
					newSuffix = "1600";
				} else if (targetWidth >= 900) {
					newSuffix = "1138";
				} else if (targetWidth >= 560) {
					newSuffix = "800";
				} else {
					newSuffix = "480";
				}
			}
			imageURL = imageURL + "_wfa_" + newSuffix + ".jpg";
		} else {
			if (isThumb == true) {
				imageURL = imageURL + "_tn0.jpg";
			} else {
				imageURL = imageURL + ".jpg";
			}
		}
		
		return imageURL;
		
	}
	
	/**
	 * Writes the bitmap as a quality-95 JPEG into a folder on external storage, asks the media
	 * scanner to index it, and reports the outcome in popupStatus.
	 */
	public final void saveImageToAlbum(Bitmap saveImage, String baseURL, TextView popupStatus) {
		
		String stage = "";
		String pictureDirectoryPath = Environment.getExternalStorageDirectory().toString();
		String pictureDirectory = mainApp.getConfig("GALLERY.DownloadDirectory");
		
		// Without a configured folder, the view title (or the app name) with spaces removed names
		// the folder.
		if (pictureDirectory == null) {

			String fTitle = mainApp.getConfig("VIEW.Title");
			if (fTitle == null) fTitle = mainApp.getConfig("NAME");
			fTitle = fTitle.replace(" ", "");
			pictureDirectory = fTitle;
		}
		
		String fileURI = null;
		if (pictureDirectory != null) {
			try {
				// The base name plus its hash gives each image its own file; base "abc" in folder
				// "Pics" becomes Pics-save-abc96354.jpg.
				String filName = pictureDirectory + "-save-" + baseURL + baseURL.hashCode();
				// stage records the last step reached, so a failure is logged as
				// ImageSaveError/<stage>.
				stage = "newFileDir"; File mediaStorage = new File(pictureDirectoryPath + "/" + pictureDirectory);
				stage = "mkdir";	mediaStorage.mkdirs();
				filName = filName + ".jpg";
				stage = "newFile";	File pictureFile = new File(mediaStorage, filName);
				// An earlier save of the same image is replaced.
				stage = "fileExists"; if (pictureFile.exists()) { stage = "fileDelete"; pictureFile.delete(); }
				stage = "fileOut";	FileOutputStream fOut = new FileOutputStream(pictureFile);
				try {
					stage = "compressOut"; saveImage.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
					fOut.flush();
				} finally {
					// The stream is closed even when compression throws.
					fOut.close();
				}
				stage = "mediaURI"; fileURI = Uri.fromFile(pictureFile).toString();
			} catch (Exception iSave) {
				iSave.printStackTrace();
			}
		}
		// fileURI is set only after the file has been written and closed, so any exception above
		// ends in the error branch.
		if (fileURI != null) {
			try {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(fileURI)));
			} catch (Exception iScan) {
				iScan.printStackTrace();
			}
			popupStatus.setText("< Saved to Album " + pictureDirectory + " >");
			mainApp.logEvent("ACTION/ImageSaveImage");
		} else {
			popupStatus.setText("< Save Error >");
			mainApp.logEvent("ACTION/ImageSaveError/" + stage);
		}
	}

	/**
	 * Acts only in wallpaper mode, where onCreate obtained the WallpaperManager; otherwise it
	 * returns and popupStatus is left as it is.
	 */
	public final void setAsWallpaper(Bitmap saveImage, TextView popupStatus) {
		if (wallpaperManager == null) return;
		
		try {	wallpaperManager.setBitmap(saveImage);
			popupStatus.setText("< Save Wallpaper Success! >");
			mainApp.logEvent("ACTION/Wallpaper");
		} catch (IOException e) {
			popupStatus.setText("< Save Wallpaper Error >");
			e.printStackTrace();
			mainApp.logEvent("ACTION/WallpaperError");
		}
	}
	
	/**
	 * Returns the page holding a list index as ceil((indx + 1) / itemsPerPage) - 1, so with 4 per
	 * page index 3 is on page 0 and index 4 is on page 1.
	 */
	public final int pageForIndex(int indx) {
		double numPages = (indx + 1.0);
		double pgC = itemsPerPage;
		
		return (int) Math.ceil(numPages / (1.0 * pgC) ) - 1;
	}
	
	/**
	 * Clears the status line and replaces its listener with a no-op, so a source link set for an
	 * earlier image cannot fire for the current one.
	 */
	public final void resetStatusView(TextView popupStatus) {

		popupStatus.setText(" ");
		popupStatus.setClickable(false);
		popupStatus.setOnClickListener(new NoOpClickListener());
		
	}
	
	/**
	 * Opens or updates the popup viewer at a list index. It builds the popup once and reuses it
	 * for later images, sizes the image view, and starts loading the image with a cached bitmap
	 * passed in. It then preloads the next image in the swipe direction and rewires every action
	 * button to the current entry.
	 */
	public final void showImage(int indx) {
		JSONObject jo = imageList.optJSONObject(indx);
		if (jo == null) return;
		
		String imageBase = jo.optString("base");
		if (imageBase == null) return;
		
		mainApp.logEvent("ACTION/ShowImage");
		
		PopupWindow iPopup = imagePopup;
		
		previousImageIndex = imageIndex;
		imageIndex = indx;
		
		// Only a freshly opened popup shows the swipe hint.
		boolean newImage = (iPopup == null);
		
		if (iPopup == null) {

			LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			popupView = (layoutInflater.inflate(R.layout.view_image_hd, null));
			
			imagePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			popupStatus = (TextView)popupView.findViewById(R.id.popup_status);
			popupNotice = (TextView)popupView.findViewById(R.id.popup_notice);
			mainApp.applyFont(popupStatus);
			mainApp.applyFont(popupNotice);
			
		}
		imagePopup.setContentView(popupView);
		
		final View mainView = findViewById(R.id.gallery_main);

		ImageView popupImage = (ImageView)popupView.findViewById(R.id.popup_image_view);
		
		try {
			popupProgress = (ProgressBar)popupView.findViewById(R.id.popup_progress);
			popupProgress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		final TableLayout popupLayout = (TableLayout)popupView.findViewById(R.id.popup_main);
		View adView = getAdView();
		
		// While an ad is shown, the popup is made shorter than the main view by the ad height, and
		// the ad gets a black background that closePopup resets.
		if (adView != null) {
			View trMain = findViewById(R.id.gallery_main);
			int mainHeight = trMain.getHeight();
			int adHeight = getAdHeight();
			imagePopup.setHeight(mainHeight - adHeight);
			adView.setBackgroundColor(Color.BLACK);
		}
		popupLayout.setBackgroundResource(R.drawable.background);
		
		final String fBaseURL = imageBase;
		float densityScale = mainApp.density;
		if (densityScale < 0.01) {
			densityScale = 1.0f;
		}

		// piW and piH start at 310 and 320 pixels and take the screen height and width when those
		// are larger; fiW is applied below as the image height and fiH as its width.
		int piW = 10 * 31;
		int piH = 10 * 32;
		if (mainApp.screenHeight > piW) {
			piW = mainApp.screenHeight;
		}
		if (mainApp.screenWidth > piH) {
			piH = mainApp.screenWidth;
		}
		
		int fiW = (int) ( piW - 100 * densityScale );
		// Example: a 1080 by 1920 screen at density 3 gives fiW = 1920 - 300 = 1620 and fiH = 1080
		// - 60 = 1020, before the large-screen, ad and message-line reductions below.
		int fiH = (int) ( piH - 20 * densityScale  );
		
		if (mainApp.isLargeDisplay() == true) {
			fiW = (int) ( fiW - (60 * mainApp.density) );
		}
		
		if (mainApp.screenSize == "xlarge") {
			fiW = (int) ( fiW - (60 * mainApp.density) );
		}

		fiW = fiW - getAdHeight();

		final int artistLinesOverride = mainApp.getConfigInt("GALLERY.ArtistMessageLines");
		// adjust height down based on number of message lines (GALLERY.ArtistMessageLines > 1)
		if (artistLinesOverride > 1) {
			// Each status line beyond the first takes 25 dp off the image height; three lines at
			// density 3 remove 150 pixels.
			fiW = (int) ( fiW - (((25 * 1) * (artistLinesOverride - 1))) * densityScale );
		}
		
		final String imageURL = buildImageUrl(imageBase, false);
		// Sharing uses the plain <base>.jpg URL in both modes.
		final String saveURL = cdnBaseUrl + "/" + fBaseURL + ".jpg";
		final String imageAltURL = buildImageUrl(imageBase, true);
		popupImage.setMinimumHeight(fiW);
		popupImage.setMaxHeight(fiW);
		popupImage.setMaxWidth(fiH);
		popupImage.setMinimumWidth(fiH);
		popupImage.setLayoutParams(new TableRow.LayoutParams(fiH, fiW));
		
		// A cached full image is preferred, otherwise the cached thumbnail (which preloadImage may
		// have fetched), as the bitmap passed to the loader.
		Bitmap bitmapCache = mainApp.imageCache.get(imageURL);
		if (bitmapCache == null) {
			bitmapCache = mainApp.imageCache.get(imageAltURL);
		}
		final ImageLoadTask bmPop = new ImageLoadTask(popupImage, mainApp, this, bitmapCache, true);

		// In full-screen mode the popup layout is handed to the loader as backgroundLayout and the
		// image view is hidden.
		if (fullScreenMode) {
			bmPop.backgroundLayout = popupLayout;
			popupImage.setVisibility(View.GONE);
		}
		
		if (mainApp.actionBarColor != 0) {
			TableLayout actionBar = (TableLayout)popupView.findViewById(R.id.view_action_bar);
			actionBar.setBackgroundColor(mainApp.actionBarColor);
		}

		try {
			
			// A missing "img" gives an empty string, which fails the http test. Only http or https
			// URLs that match remoteImageMatch replace the CDN image, and in that case the CDN URL
			// is set as fallbackUrl.
			final String popup_url = jo.optString("img");
			String customImage = popup_url;
			if (popup_url != null && customImage.matches("^https?:.*$")) {
				if (customImage.matches(remoteImageMatch)) {
				} else {
					customImage = null;
				}
			} else {
				customImage = null;
			}

			if (customImage != null) {
				bmPop.fallbackUrl = imageURL;
				bmPop.load(customImage);
			} else {
				bmPop.load(imageURL);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
			

		// Preloading follows the swipe direction: moving forward or staying on the same index
		// preloads the next entry, and moving backward preloads the previous one.
		if (previousImageIndex <= imageIndex) {
			preloadImage(imageIndex + 1);
		} else {
			preloadImage(imageIndex - 1);
		}
		
		popupImage.setOnClickListener(
			new ImageMoreClick(this, this, popupImage, jo)
		);

		popupView.setOnClickListener(	new ImageVisibilityClick(this,this,popupImage,jo) );
		
		popupView.setOnTouchListener(
			new GalleryTouchListener(this)
		);
		
		popupImage.setOnTouchListener(
			new GalleryLayerTouchListener(this)
		);
		
		ImageView imgCancel = (ImageView)popupView.findViewById(R.id.i_action_cancel);
		imgCancel.setOnClickListener(
			new GalleryActionClick(this,this)
		);
		
		ImageView shareIcon = (ImageView)popupView.findViewById(R.id.i_action_share);
		shareIcon.setOnClickListener(
			new ImageShareClickListener(this, bmPop, saveURL, jo, this)
		);
		
		ImageView aboutIcon = (ImageView)popupView.findViewById(R.id.i_action_about);
		
		// Without an artist message template the about button is hidden.
		String artistTag = mainApp.getConfigOrDefault("GALLERY.ArtistMessage", "");
		if (artistTag.length() > 0) {
			aboutIcon.setOnClickListener(
				new AboutClickListener(this, jo)
			);
		} else {
			aboutIcon.setVisibility(View.GONE);
		}
		
		ImageView saveIcon = (ImageView)popupView.findViewById(R.id.i_action_save);

		saveIcon.setOnClickListener(
			new ImageWallpaperClick(this, bmPop, this, fBaseURL)
		);
		
		ImageView favoriteIcon = (ImageView)popupView.findViewById(R.id.i_action_favorite);
		// favoriteMarkDisabled forces the unmarked icon even for a stored favorite.
		if (favoriteMarkDisabled == true || isFavorite(imageBase) == false) {
			favoriteIcon.setImageResource(R.drawable.i_rating_important);
		} else {
			favoriteIcon.setImageResource(R.drawable.i_rating_important_marked);
		}
		
		favoriteIcon.setOnClickListener(
				new FavoriteToggleClick(this, this, imageBase, jo, favoriteIcon)
		);


		String swipeHint = " ";
		if (newImage == true) {
			swipeHint = "< swipe left/right >";
		}
		
		if (artistLinesOverride > 1) {
			popupStatus.setLines(artistLinesOverride);
			popupStatus.setSingleLine(false);
		}

		// Runs before the status text is set, so only the showArtistMessage branch below can
		// attach a link.
		resetStatusView(popupStatus);
		
		// With ArtistOnLoad on, the artist message replaces the swipe hint unless it is empty;
		// templates containing %U or %S go through showArtistMessage, which can also make the line
		// clickable.
		if (mainApp.getConfigInt("GALLERY.ArtistOnLoad") == 1) {
			String artistText = buildArtistMessage(jo);
			if (artistText == null) {
				artistText = "";
			}
			if (artistText.length() <= 0) {
				artistText = swipeHint;
			}
			
			final String msgTemplate = mainApp.getConfig("GALLERY.ArtistMessage");
			if (msgTemplate != null && msgTemplate.matches("^[\\s\\S]*%[US][\\s\\S]*$")) {
				showArtistMessage(popupStatus, jo);
			} else {
				popupStatus.setText(artistText);
			}
		} else {
			popupStatus.setText(swipeHint);
		}
		
		
		imagePopup.showAtLocation(mainView, Gravity.TOP, 0,0);
		
		mainApp.logEvent(category + "/image/" + imageIndex);
		
		shouldShowPopup();

		getAdView();

	}
	
	@Override
	public void moveAdToLayout(TableLayout layoutMove) {
		super.moveAdToLayout(layoutMove);
	}
	
	/**
	 * Counts calls per day for free users; once the count exceeds FEATURE.KeepImageLimit it shows
	 * an upgrade dialog and returns true. Paid users, and any limit of 0 or less, get false.
	 * Example: with a limit of 3, the fourth call on the same day returns true, and so does every
	 * later call that day, because the counter keeps rising.
	 */
	public static boolean checkThrottle(final CollectionGalleryActivity fCla) {
		
		if (fCla.mainApp.isPaidVersion == true) return false;
		
		int paidThrottleLimit = fCla.mainApp.getConfigInt("FEATURE.KeepImageLimit");

		if (paidThrottleLimit > 0) {
			
			int paidThrottleValue = fCla.mainApp.prefs.getInt("ThrottleValue", 0);
			String paidThrottleDay = fCla.mainApp.prefs.getString("ThrottleDay", "");
			String today = fCla.mainApp.getDateString();
			// A new date string resets the count to 1 and stores that date.
			if (today.equals(paidThrottleDay)) {
				paidThrottleValue++;
				fCla.mainApp.prefsEditor.putInt("ThrottleValue", paidThrottleValue);
			} else {
				paidThrottleDay = today;
				paidThrottleValue = 1;
				fCla.mainApp.prefsEditor.putString("ThrottleDay", paidThrottleDay);
				fCla.mainApp.prefsEditor.putInt("ThrottleValue", paidThrottleValue);
			}
			fCla.mainApp.prefsEditor.commit();
			
			if (paidThrottleValue > paidThrottleLimit) {
				
				fCla.mainApp.logEvent("ACTION/ThrottleAlert");
				
				String messageTemplate = fCla.mainApp.getConfig("FEATURE.KeepImageLimitMessage");
				String newAppName = fCla.mainApp.getConfig("APB.Name");
				if (newAppName == null) newAppName = fCla.mainApp.getConfig("NAME");
				String pop_title = "Upgrade to " + newAppName + "!";
				// In the message, %@ becomes the app name and %L becomes the limit.
				String pop_message = messageTemplate.replace("%@", "" + newAppName);
				pop_message = pop_message.replace("%L", "" + paidThrottleLimit);
				
				String upgradeUrl = fCla.mainApp.getConfig("APB.URL");
				String yesLabel = "Upgrade to Pro!";
				String noLabel = "No Thanks";
				
				AlertDialog.Builder bitly = new AlertDialog.Builder(fCla);
				bitly.setCancelable(true);
				bitly.setTitle(pop_title);
				bitly.setMessage(pop_message);
				bitly.setInverseBackgroundForced(true);
				
				bitly.setPositiveButton(yesLabel, new ThrottleAlertYesListener(fCla, upgradeUrl));
				bitly.setNegativeButton(noLabel, new ThrottleAlertNoListener(fCla));
				AlertDialog renderedDialog = bitly.create();
				try {
					renderedDialog.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// true tells the caller that the daily limit was passed.
				return true;
			}
		}
		return false;
	}
	
}
