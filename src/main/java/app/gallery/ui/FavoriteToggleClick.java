/*
 * Click handler that toggles whether one image is a favorite. It asks favoritesActivity for the
 * current state by imageKey, then flips it by passing the image data with false or true. After
 * that it sets the popup status text and the icon in imageView to match, and logs the change.
 * galleryActivity supplies the status view and event log, while favoritesActivity holds the
 * favorite state.
 */
package app.gallery.ui;

import android.view.View;
import android.widget.ImageView;

import com.zalvonex.collection.CollectionGalleryActivity;
import com.zalvonex.lovepro.R;

import org.json.JSONObject;

public class FavoriteToggleClick implements View.OnClickListener {
		public final CollectionGalleryActivity galleryActivity;
		public final CollectionGalleryActivity favoritesActivity;
		public final String imageKey;
		public final JSONObject imageData;
		public final ImageView imageView;
		
		public FavoriteToggleClick(CollectionGalleryActivity galleryActivity, CollectionGalleryActivity favoritesActivity, String imageKey, JSONObject imageData, ImageView imageView) {
			this.galleryActivity = galleryActivity;
			this.favoritesActivity = favoritesActivity;
			this.imageKey = imageKey;
			this.imageData = imageData;
			this.imageView = imageView;
		}
		
		/**
		 * The status view is reset first so the toggle message starts from a reset view.
		 */
		public void onClick(View v) {
			// Reset status view
			galleryActivity.resetStatusView(galleryActivity.popupStatus);
    		
    		// Remove from favorites
    		if (favoritesActivity.isFavorite(imageKey)) {
    			// Remove favorite
    		    favoritesActivity.updateFavorite(imageData, false);
    		    
    		    // Favorite message
    		    galleryActivity.popupStatus.setText("< Removed Favorite >");
    		    // The unmarked drawable is set on removal and the marked one on adding, so the
    		    // icon matches the state just saved.
    		    imageView.setImageResource(R.drawable.i_rating_important);
    		    
    		    // Log event
    	        galleryActivity.mainApp.logEvent("ACTION/ImageFavoriteRemove/" + imageKey);
    		    
    		} else {
    			// Save favorite
    	        favoritesActivity.updateFavorite(imageData, true);
    	        
    	        // Favorite message
    	        galleryActivity.popupStatus.setText("< Added Favorite >");
    	        imageView.setImageResource(R.drawable.i_rating_important_marked);
    	        
    	        // Log event
    	        galleryActivity.mainApp.logEvent("ACTION/ImageFavoriteImage");
    	        // Adding logs two events: a plain one counting every add, and one carrying the
    	        // image key. Removing logs only the keyed event.
    	        galleryActivity.mainApp.logEvent("ACTION/ImageFavoriteImage/" + imageKey);
    		}
		}
	}
