/*
 * Shows a list of categories read from a JSON document on a CDN, opens a gallery screen for the
 * tapped category, and wires the action-bar shortcuts for favorites, schedule settings or bonus
 * apps, share, browse-by and upgrade. onCreate binds the views. showLaunchPrompts starts
 * LoadCategoriesTask, which fills categoryData in the background and then calls buildMainScreen.
 * reconfigure puts the screen back into its loading state. categoryData is shared by
 * buildMainScreen, loadCategoryList, scheduleNotifications and getOtdData, and scheduling does
 * nothing until it is set. buildNotifications prefers a per-day list built from the document's
 * "otd" section over the superclass list.
 */
package com.zalvonex.collection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import app.gallery.ui.QuotesStartupTask;

import com.zalvonex.lovepro.R;
import com.zalvonex.main.BonusAppsActivity;
import com.zalvonex.main.MainActivity;
import com.zalvonex.main.MainApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionActivity extends MainActivity {
	public TextView emptyListView;
	public ProgressBar progressBar;

	/**
	 * Parsed categories document: null until a load succeeds, and set back to null by reconfigure.
	 * Category arrays, "titles" and "otd" are read from it.
	 */
	public JSONObject categoryData;
	/**
	 * Maps each displayed title back to its raw category key. loadCategoryList rebuilds it on
	 * every call, and it is null when the document has no "titles" object.
	 */
	public JSONObject categoryTitles;
	public ListView categoryList;
	public ArrayAdapter<String> categoryAdapter;

	/**
	 * The colors and body buttons stay hidden until buildMainScreen finds at least three entries
	 * in their arrays.
	 */
	public Button browseCategoriesButton;
	public Button browseColorsButton;
	public Button browseBodyButton;

	@Override
	public void reconfigure() {
		// Clearing categoryData here keeps scheduleNotifications inert until a new load completes.
		categoryList.setEmptyView(emptyListView);
		categoryList.setAdapter(null);
		progressBar.setIndeterminate(true);
		emptyListView.setText("Loading...");
		categoryData = null;

		LinearLayout ll = (LinearLayout) findViewById(R.id.progress_section);
		ll.setVisibility(View.VISIBLE);

		super.reconfigure();
	}

	// MAIN SCREEN
	public void buildMainScreen() {
		// Null here means neither CDN fetch produced data, or no CDN URL was configured. The
		// spinner stops, the error text stays, and no listeners are attached.
		if (categoryData == null) {
			emptyListView
					.setText("A network error occured.\n Please try again later.\n");
			emptyListView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			progressBar.setIndeterminate(false);
			return;
		}

		// Runs only after the null check, so the "otd" data is available to
		// buildScheduledNotifications.
		scheduleNotifications();

		LinearLayout ll = (LinearLayout) findViewById(R.id.progress_section);
		ll.setVisibility(View.GONE);

		categoryList.setClickable(true);

		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list shows titles where a mapping exists, so the tapped text is turned back
				// into its key. For example, "Alpha" mapped to "a" sends category "a" and
				// categoryDisplay "Alpha". getString throws for an unmapped entry, and the catch
				// below keeps the shown text.
				String category = categoryList.getItemAtPosition(position)
						.toString();
				String categoryDisplay = category;

				try {
					if (categoryTitles != null) {
						String title = categoryTitles
								.getString(category);
						if (title != null) {
							category = title;
						}
					}
				} catch (Exception e) {
					// no title mapping: keep the displayed name
				}

				// Set to true before the gallery is started, as in the favorites and notification
				// launches below.
				bonusAppsLaunched = true;
				Intent intent = new Intent(parent.getContext(),
						CollectionGalleryActivity.class);
				intent.putExtra("category", category);
				intent.putExtra("categoryDisplay", categoryDisplay);
				startActivityForResult(intent, 0);
			}
		});

		final TableLayout tl = (TableLayout) findViewById(R.id.unlock_view);
		tl.setVisibility(View.GONE);

		// FAVORITES
		ImageView favoritesImageView = (ImageView) findViewById(R.id.i_action_favorites);
		favoritesImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bonusAppsLaunched = true;
				Intent intent = new Intent(v.getContext(),
						CollectionGalleryActivity.class);
				intent.putExtra("category", "Favorites");
				startActivityForResult(intent, 0);
			}
		});

		TextView favoritesTextView = (TextView) findViewById(R.id.t_action_favorites);
		mainApp.applyFont(favoritesTextView);
		favoritesTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bonusAppsLaunched = true;
				Intent intent = new Intent(v.getContext(),
						CollectionGalleryActivity.class);
				intent.putExtra("category", "Favorites");
				startActivityForResult(intent, 0);
			}
		});

		// SETTINGS
		ImageView bonusAppsImageView = (ImageView) findViewById(R.id.i_action_bonus);
		TextView bonusAppsTextView = (TextView) findViewById(R.id.t_action_bonus);
		mainApp.applyFont(bonusAppsTextView);

		ImageView settingsImageView = (ImageView) findViewById(R.id.i_action_settings);
		TextView settingsTextView = (TextView) findViewById(R.id.t_action_settings);
		mainApp.applyFont(settingsTextView);

		// The modes are exclusive: schedule flag 1 shows settings and hides bonus apps, otherwise
		// bonus flag 1 shows bonus apps, otherwise both pairs are hidden. If both flags are 1, the
		// schedule wins.
		if (mainApp.getConfigInt("FEATURE.QuotesNotificationsSchedule") == 1) {
			bonusAppsImageView.setVisibility(View.GONE);
			bonusAppsTextView.setVisibility(View.GONE);
			settingsImageView.setVisibility(View.VISIBLE);
			settingsTextView.setVisibility(View.VISIBLE);
			settingsImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The image and text handlers call different setters, but each one only sets
					// bonusAppsLaunched to true.
					setQuotesScheduleOpened(true);
					mainApp.logEvent("ACTION/QuotesScheduleMainClick");
					openQuotesSchedule();
				}
			});
			settingsTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setQuotesSettingsOpened(true);
					mainApp.logEvent("ACTION/QuotesScheduleMainClick");
					openQuotesSchedule();
				}
			});
		} else if (mainApp.getConfigInt("PUB.BonusApps") == 1) {
			bonusAppsImageView.setVisibility(View.VISIBLE);
			bonusAppsTextView.setVisibility(View.VISIBLE);
			settingsImageView.setVisibility(View.GONE);
			settingsTextView.setVisibility(View.GONE);
			bonusAppsImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setBonusAppImageOpened(true);
					mainApp.logEvent("ACTION/BonusAppsMainClick");
					Intent intent = new Intent(v.getContext(),
							BonusAppsActivity.class);
					startActivityForResult(intent, 0);
				}
			});
			bonusAppsTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setBonusAppTextOpened(true);
					mainApp.logEvent("ACTION/BonusAppsMainClick");
					Intent intent = new Intent(v.getContext(),
							BonusAppsActivity.class);
					startActivityForResult(intent, 0);
				}
			});
		} else {
			bonusAppsImageView.setVisibility(View.GONE);
			bonusAppsTextView.setVisibility(View.GONE);
			settingsImageView.setVisibility(View.GONE);
			settingsTextView.setVisibility(View.GONE);
		}

		// SHARE
		ImageView shareImageView = (ImageView) findViewById(R.id.i_action_share);
		shareImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainApp.logEvent("ACTION/ShareMainClick");
				shareAppMain();
			}
		});

		TextView shareTextView = (TextView) findViewById(R.id.t_action_share);
		mainApp.applyFont(shareTextView);
		shareTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainApp.logEvent("ACTION/ShareMainClick");
				shareAppMain();
			}
		});

		// BROWSE BY
		ImageView browseImageView = (ImageView) findViewById(R.id.i_action_browse);
		TextView browseTextView = (TextView) findViewById(R.id.t_action_browse);
		mainApp.applyFont(browseTextView);
		// A value of 0 wires the browse toggles, and any other value hides them.
		if (mainApp.getConfigInt("GALLERY.BrowseByOff") == 0) {
			browseImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleBrowseView();
				}
			});

			browseTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleBrowseView();
				}
			});
		} else {
			browseImageView.setVisibility(View.GONE);
			browseTextView.setVisibility(View.GONE);
		}

		// The categories button is always wired. For colors and body, getJSONArray throws when the
		// key is missing, and the empty catch leaves that button hidden.
		browseCategoriesButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectBrowseCategory("categories");
					}
				});

		if (categoryData != null) {
			try {
				JSONArray arr = categoryData.getJSONArray("colors");
				if (arr != null && arr.length() >= 3) {
					browseColorsButton.setVisibility(View.VISIBLE);
					browseColorsButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									selectBrowseCategory("colors");
								}
							});
				}
			} catch (Exception e) {
			}

			try {
				JSONArray arr = categoryData.getJSONArray("body");
				if (arr != null && arr.length() >= 3) {
					browseBodyButton.setVisibility(View.VISIBLE);
					browseBodyButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									selectBrowseCategory("body");
								}
							});
				}
			} catch (Exception e) {
			}
		}

		// UPGRADE
		ImageView unlockImageView = (ImageView) findViewById(R.id.i_action_unlock);
		unlockImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpgradeMainDialog();
			}
		});

		TextView unlockTextView = (TextView) findViewById(R.id.t_action_unlock);
		mainApp.applyFont(unlockTextView);
		unlockTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpgradeMainDialog();
			}
		});

		// Shown only while pro is locked; otherwise these views keep the visibility given by the
		// layout.
		if (!mainApp.proUnlocked) {
			unlockImageView.setVisibility(View.VISIBLE);
			unlockTextView.setVisibility(View.VISIBLE);
		}

		// Button
		Button buybutton = (Button) findViewById(R.id.button_buy_now);
		// Opens the APB.URL address with whatever app handles ACTION_VIEW.
		buybutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = mainApp.getConfigString("APB.URL");
				mainApp.logEvent("ACTION/UnlockProBuyMain");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});

		// The list always starts from the "categories" array, which also rebuilds categoryTitles.
		loadCategoryList("categories");

		// A "notification_launch" extra containing "local" opens the "New" gallery right away and
		// sets promptShown, so the startup task below is skipped. Any other value is only logged
		// together with the extras.
		if (launchIntent != null) {
			String action = launchIntent
					.getStringExtra("notification_launch");
			if (action != null) {
				if (action.contains("local")) {
					mainApp.logEvent("ACTION/NotificationsLaunch/GalleryNewCategory");
					promptShown = true;
					bonusAppsLaunched = true;

					Intent intent = new Intent(this,
							CollectionGalleryActivity.class);
					intent.putExtra("category", "New");
					startActivityForResult(intent, 0);

				} else {
					Bundle extras = launchIntent.getExtras();
					mainApp.logEvent("WARN/NotificationsUnknown/" + extras);
				}
			}
		}

		// QuotesStartupTask runs on a plain thread, and only when no prompt was shown and
		// shouldRetryQuotesNotifications returns false.
		if (!promptShown && !shouldRetryQuotesNotifications()) {
			try {
				new Thread(
						new QuotesStartupTask(this, this))
						.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds list entries from the named array, using the "titles" text where one exists and
	 * recording title to key in categoryTitles. For example, ["a","b"] with titles {"a":"Alpha"}
	 * gives entries ["Alpha","b"] and categoryTitles {"Alpha":"a"}. A missing array returns before
	 * the adapter is replaced, so the previous list stays.
	 */
	public final void loadCategoryList(String categoryName) {
		List<String> entries = new ArrayList<String>();

		try {
			JSONObject titles = null;
			// Cleared first so a document without titles leaves no stale mapping from an earlier
			// call.
			categoryTitles = null;
			try {
				titles = categoryData.getJSONObject("titles");
				if (titles != null)
					categoryTitles = new JSONObject();
			} catch (Exception e) {
			}

			JSONArray ja = categoryData.getJSONArray(categoryName);
			for (int i = 0; i < ja.length(); i++) {
				if (titles != null) {
					try {
						String title = titles.getString(ja
								.getString(i));
						if (title != null) {
							categoryTitles.put(title, ja.getString(i));
							entries.add(title);
							// Skips the raw-name add below, so each array element yields exactly
							// one entry.
							continue;
						}
					} catch (Exception e) {
					}
				}
				// The raw name is used when there is no titles object or the lookup throws.
				entries.add(ja.getString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// UI update
		categoryAdapter = new ArrayAdapter<String>(this, R.layout.category_row,
				entries);
		categoryList.setAdapter(categoryAdapter);
	}

	/**
	 * Fetches the document off the UI thread and writes categoryData directly. onPostExecute then
	 * runs buildMainScreen on the UI thread, which treats null as a network error.
	 */
	public class LoadCategoriesTask extends AsyncTask<Void, Void, Void> {
		@Override
		public Void doInBackground(Void... unused) {
			try {
				String cdn = mainApp.getConfigString("CDN.URL");

				String cdnDir = mainApp.getConfigString("CDN.DirectoryPrefix");
				// The URL is CDN.URL + "/" + prefix + "categories.js". For example, "c" with
				// prefix "p/" gives "c/p/categories.js", and a missing prefix gives
				// "c/categories.js".
				if (cdn != null) {
					if (cdnDir == null) {
						cdnDir = "";
					}

					categoryData = mainApp.fetchJson(cdn + "/" + cdnDir
							+ "categories.js", 2, 0);

					// fall back to the alternate CDN
					if (categoryData == null) {
						cdn = mainApp.getConfigString("CDN.URL2");
						if (cdn != null) {
							categoryData = mainApp.fetchJson(cdn + "/" + cdnDir
									+ "categories.js", 2, 0);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			buildMainScreen();
		}
	}

	@Override
	// MAIN SCREEN
	public void showLaunchPrompts() {
		// Each call starts a new load task after the superclass prompts.
		super.showLaunchPrompts();
		new LoadCategoriesTask().execute();
	}

	@Override
	public void onBackPressed() {
		// While the unlock panel is visible, back shows the upgrade dialog and hides the panel
		// instead of leaving the screen.
		TableLayout tl = (TableLayout) findViewById(R.id.unlock_view);
		if (tl.getVisibility() == View.VISIBLE) {
			showUpgradeMainDialog();
			tl.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Before the first load completes, the override below returns early. buildMainScreen calls
		// it again once data arrives.
		scheduleNotifications();
	}

	@Override
	public void scheduleNotifications() {
		if (categoryData == null) {
			return;
		}
		super.scheduleNotifications();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		categoryList = (ListView) findViewById(R.id.category_list);

		String title = mainApp.getConfigString("VIEW.Title");
		if (title != null) {
			TextView t = (TextView) findViewById(R.id.main_title);
			t.setText(title);
			mainApp.applyFont(t);
		}

		String colorStr = mainApp.getConfigString("VIEW.ActionBarColor");
		if (colorStr != null) {
			try {
				// Long.decode accepts "0x", "#" or decimal forms. For example, "0xFF336699"
				// decodes to 4281558681, and intValue keeps the low 32 bits as the ARGB value
				// -13408615. If parsing fails, the bar keeps its layout color.
				Long color = Long.decode(colorStr);
				mainApp.actionBarColor = color.intValue();

				TableLayout ll = (TableLayout) findViewById(R.id.main_action_bar);
				ll.setBackgroundColor(mainApp.actionBarColor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setIndeterminate(true);

		emptyListView = (TextView) findViewById(R.id.empty_list_view);
		mainApp.applyFont(emptyListView);
		categoryList.setEmptyView(emptyListView);

		browseColorsButton = (Button) findViewById(R.id.button_browse_colors);
		browseBodyButton = (Button) findViewById(R.id.button_browse_body);
		browseCategoriesButton = (Button) findViewById(R.id.button_browse_category);
		// Hidden until buildMainScreen checks the array sizes.
		browseColorsButton.setVisibility(View.GONE);
		browseBodyButton.setVisibility(View.GONE);

		// A missing config entry keeps the layout's label.
		String browseColorsName = mainApp.getConfigString("GALLERY.BrowseColorsName");
		String browseCategoriesName = mainApp.getConfigString("GALLERY.BrowseCategoriesName");
		String browseBodyName = mainApp.getConfigString("GALLERY.BrowseBodyName");
		if (browseColorsName != null)
			browseColorsButton.setText(browseColorsName);
		if (browseCategoriesName != null)
			browseCategoriesButton.setText(browseCategoriesName);
		if (browseBodyName != null)
			browseBodyButton.setText(browseBodyName);
	}

	/**
	 * Returns null when nothing is loaded, or when "otd" is missing or not an object, since
	 * optJSONObject gives null then.
	 */
	public JSONObject getOtdData() {
		if (categoryData != null) {
			try {
				JSONObject otd = categoryData.optJSONObject("otd");
				return otd;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Builds one notification object per day from the "otd" data, starting at the configured time.
	 * Each object holds message, optional image, activity, alarm millis, channel, title and
	 * ticker. Returns null when there is no otd data or time, when the timestamp check fails, or
	 * when no day qualifies.
	 */
	public JSONArray buildScheduledNotifications(String activity) {
		JSONArray list = new JSONArray();

		JSONObject otdData = getOtdData();
		if (otdData == null) {
			return null;
		}

		final Date baseTimeDate = getQuotesNotificationsTime();
		if (baseTimeDate == null) {
			mainApp.logEvent("WARN/getScheduledNotificationContentOfTheDay/NoScheduledTime");
			mainApp.logEvent("WARN/maybeScheduleQuotesNotifications/NoScheduledTime");
			return null;
		}

		String countryCode = "";
		// Scheduling continues only if the first two characters of getTimestampString contain
		// "20". A string shorter than two characters makes substring throw.
		countryCode = mainApp.getTimestampString().substring(0, 2);

		if (countryCode != null) {
			if (countryCode.contains("20")) {
				// The limit is clamped: 0 or less becomes 30 and 100 or more becomes 100, so 0
				// gives 30, 250 gives 100, and 45 stays 45.
				int length = mainApp.getConfigInt("FEATURE.QuotesNotificationsLimit");
				if (length <= 0) {
					length = 30;
				}
				if (length >= 100) {
					length = 100;
				}

				mainApp.logEvent("ACTION/QuotesNotificationsSchedule/Yes");

				String appName = "Update";
				appName = mainApp.getConfigOrDefault("NAME", appName);
				String title = "Daily " + appName;
				String genericMessage = title;

				String scheduleGenericMessage = mainApp.getConfigOrDefault(
						"FEATURE.QuotesNotificationsScheduleGenericMessage",
						genericMessage);
				int fill = mainApp
						.getConfigInt("FEATURE.QuotesNotificationsScheduleGenericFill");
				String scheduleTitle = mainApp.getConfigOrDefault(
						"FEATURE.QuotesNotificationsScheduleTitle", title);

				int baseTime = mainApp.getBaseTimeSeconds();
				long currentTimeLong = System.currentTimeMillis();

				// Only zero becomes 3. The loop then covers day 0 through length +
				// maxExtraGenerics - 1, for example 33 days for 30 + 3.
				int maxExtraGenerics = mainApp
						.getConfigInt("FEATURE.QuotesNotificationsGenericLimit");
				if (maxExtraGenerics == 0) {
					maxExtraGenerics = 3;
				}

				int day = 0;
				int skipped = 0;
				for (; day < length + maxExtraGenerics; day++) {
					String notifImage;
					String notifText;

					// The timestamp is in seconds, so day 5 is base + 432000. A null day key skips
					// that day entirely.
					int timestamp = baseTime + day * 24 * 60 * 60;
					String dayKey = mainApp.getDayKey(timestamp);
					if (dayKey == null) {
						continue;
					}

					JSONObject dayData = otdData.optJSONObject(dayKey);
					JSONObject notif = new JSONObject();

					// A day's own content is used only up to day == length inclusive. Later days
					// and days without data go the generic path.
					if (dayData != null && day <= length) {
						notifText = dayData.optString("notif", null);
						notifImage = dayData.optString("notif_image", null);

						if ((notifText == null || notifText.length() == 0)
								&& (notifImage == null || notifImage.length() == 0)) {
							mainApp.logEvent("WARN/maybeScheduleQuotesNotifications/NoFutureNotif/"
									+ dayKey);
							continue;
						}
					} else {
						if (dayData == null) {
							mainApp.logEvent("WARN/maybeScheduleQuotesNotifications/NoFutureData/"
									+ dayKey);
						}
						notifImage = null;
						notifText = null;
					}

					// With fill on, an image-only day gets the generic text.
					if (notifImage != null && notifImage.length() > 0
							&& notifText == null && fill == 1) {
						notifText = scheduleGenericMessage;
					}

					// With fill on, days without text, and the day equal to length even if it has
					// text, take the generic message while the post-incremented counter is below
					// maxExtraGenerics. With a limit of 3, the first three such days qualify and
					// later ones are dropped. With fill off, days without text are dropped.
					if (fill == 1) {
						if (notifText == null || day == length) {
							if (skipped++ >= maxExtraGenerics) {
								continue;
							} else {
								notifText = scheduleGenericMessage;
							}
						}
					} else if (notifText == null) {
						mainApp.logEvent("WARN: getScheduledNotificationContentOfTheDay: no notification text, and generic fill is off, skipping");
						continue;
					}

					// Long arithmetic avoids int overflow; for example, day 2 adds 172800000 ms to
					// baseTimeDate. A generic day dropped here as past has already used up one of
					// the generic slots above.
					long startMillis = (((long) day * 24L * 60L * 60L) * 1000L)
							+ baseTimeDate.getTime();

					// past times are not scheduled
					if (startMillis < currentTimeLong) {
						continue;
					}

					try {
						notif.put("notification_message", notifText);

						if (notifImage != null) {
							notif.put("notification_image", notifImage);
						}

						notif.put("notification_activity_class_name", activity);
						notif.put("notification_target_alarm_millis",
								startMillis);
						// The app package serves as the channel id.
						notif.put("notification_channel_id", getAppPackage());
						notif.put("notification_title", scheduleTitle);
						notif.put("notification_ticker", scheduleTitle);
					} catch (Exception e) {
						mainApp.logEvent("WARN: getScheduledNotificationContentOfTheDay: error adding to JSONObject notifData for notifText: "
								+ notifText);
						e.printStackTrace();
						continue;
					}

					list.put(notif);
				}

				// An empty list becomes null, so buildNotifications falls back to the superclass
				// list.
				if ( list.length() == 0 ) {
					return null;
				}

				return list;
			}
		}
		return null;
	}

	@Override
	public JSONArray buildNotifications(String activity) {
		// The scheduled list is used only when shouldScheduleQuotes is true and a non-null list
		// was built; otherwise the superclass builds it.
		boolean shouldSchedule = shouldScheduleQuotes();
		if (shouldSchedule) {
			JSONArray list = buildScheduledNotifications(activity);
			if (list != null) {
				return list;
			}
		}

		return super.buildNotifications(activity);
	}

	/**
	 * Rebuilds the list from the chosen array, then swaps the browse buttons out for the list.
	 */
	private void selectBrowseCategory(String categoryName) {
		TableLayout tl = (TableLayout) findViewById(R.id.browse_buttons);
		mainApp.logEvent("ACTION/BrowseBy/" + categoryName);

		loadCategoryList(categoryName);

		tl.setVisibility(View.GONE);

		categoryList.setVisibility(View.VISIBLE);
	}

	/**
	 * Switches between the browse buttons and the list; the unlock panel is hidden in both
	 * directions.
	 */
	private void toggleBrowseView() {
		TableLayout unlockView = (TableLayout) findViewById(R.id.unlock_view);
		TableLayout browseButtons = (TableLayout) findViewById(R.id.browse_buttons);
		if (browseButtons.getVisibility() == View.GONE) {
			mainApp.logEvent("ACTION/BrowseBy");

			browseButtons.setVisibility(View.VISIBLE);

			unlockView.setVisibility(View.GONE);

			categoryList.setVisibility(View.GONE);
		} else {
			browseButtons.setVisibility(View.GONE);

			unlockView.setVisibility(View.GONE);

			categoryList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The KeepImageLimitMessage text has "%@" replaced by APB.Name, or NAME when that is unset,
	 * and "%L" replaced by the limit. For example, "Keep %L in %@" with limit 50 and name X
	 * becomes "Keep 50 in X".
	 */
	public final void showUpgradeMainDialog() {
		int limit = mainApp.getConfigInt("FEATURE.KeepImageLimit");
		String m = mainApp.getConfigString("FEATURE.KeepImageLimitMessage");

		String appName = mainApp.getConfigString("APB.Name");
		if (appName == null)
			appName = mainApp.getConfigString("NAME");

		String title = "Upgrade to " + appName + "!";
		m = m.replaceAll("%@", "" + appName);
		m = m.replaceAll("%L", "" + limit);

		final String url = mainApp.getConfigString("APB.URL");

		mainApp.logEvent("ACTION/UpgradeMain");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(title);
		builder.setMessage(m);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Upgrade!",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mainApp.logEvent("ACTION/UpgradeMainClick/Yes");

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				});

		builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mainApp.logEvent("ACTION/UpgradeMainClick/No");
			}
		});
		AlertDialog alertDialog = builder.create();

		// A failure to show the dialog is only logged.
		try {
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All four setters only assign bonusAppsLaunched; they differ just in which click handler
	 * calls them.
	 */
	private void setBonusAppTextOpened(boolean nBonusAppsLaunched) {
		bonusAppsLaunched = nBonusAppsLaunched;
	}

	private void setBonusAppImageOpened(boolean nBonusAppsLaunched) {
		bonusAppsLaunched = nBonusAppsLaunched;
	}

	private void setQuotesSettingsOpened(boolean nBonusAppsLaunched) {
		bonusAppsLaunched = nBonusAppsLaunched;
	}

	private void setQuotesScheduleOpened(boolean nBonusAppsLaunched) {
		bonusAppsLaunched = nBonusAppsLaunched;
	}
}
