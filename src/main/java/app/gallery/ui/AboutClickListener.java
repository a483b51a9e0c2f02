/*
 * Click handler that shows the artist credit for one image's JSON data in the gallery activity's
 * popup status view.
 */
package app.gallery.ui;

import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;

import org.json.JSONObject;

public class AboutClickListener implements View.OnClickListener {
		public final CollectionGalleryActivity activity;
		public final JSONObject imageData;
		
		public AboutClickListener(CollectionGalleryActivity activity, JSONObject imageData) {
			this.activity = activity;
			this.imageData = imageData;
		}
		
		/**
		 * The event is logged before the credit is shown, so it is recorded even if showing the
		 * message fails.
		 */
		public void onClick(View v) {
			activity.mainApp.logEvent("ACTION/About");
			activity.showArtistMessage(activity.popupStatus, imageData);
        }
	}
