/*
 * Click handler that toggles imageView between visible and gone, only in the parent activity's
 * full-screen mode. It clears the popup status when hiding and re-shows the artist credit when
 * showing. Outside full-screen mode a click does nothing.
 */
package app.gallery.ui;

import android.view.View;
import android.widget.ImageView;

import com.zalvonex.collection.CollectionGalleryActivity;

import org.json.JSONObject;

public class ImageVisibilityClick implements View.OnClickListener {
		public final CollectionGalleryActivity galleryActivity;
		public final CollectionGalleryActivity parentActivity;
		public final ImageView imageView;
		public final JSONObject imageData;
		
		public ImageVisibilityClick(CollectionGalleryActivity galleryActivity, CollectionGalleryActivity parentActivity, ImageView imageView, JSONObject imageData) {
			this.galleryActivity = galleryActivity;
			this.parentActivity = parentActivity;
			this.imageView = imageView;
			this.imageData = imageData;
		}
		
		public void onClick(View v) {
            // Image popup
    		if (parentActivity.fullScreenMode) {
            	// Any state other than VISIBLE, including INVISIBLE, counts as hidden and switches
            	// the image to VISIBLE.
            	if (imageView.getVisibility() == View.VISIBLE) {
            		// Hide image
	            	imageView.setVisibility(View.GONE);
	            	
	            	// Resetting the status view clears the credit so it does not stay over a
	            	// hidden image.
	            	galleryActivity.resetStatusView(galleryActivity.popupStatus);
	            } else {
	            	imageView.setVisibility(View.VISIBLE);
	            	
	            	// Attempt to re-display the artist credit
	            	galleryActivity.showArtistMessage(galleryActivity.popupStatus, imageData);
	            }
            	
    		}
    	}
	}
