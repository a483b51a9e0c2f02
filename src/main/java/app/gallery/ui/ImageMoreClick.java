/*
 * Click handler for an image's More action, with two behaviors chosen by the parent activity's
 * full-screen flag. In full-screen mode it hides imageView and resets the popup status. Otherwise
 * it shows the artist credit. It first builds a dialog when config allows it and the status view
 * is clickable. The dialog offers the original image and the source page, each only for an http or
 * https URL, plus Cancel, and every button logs an event.
 */
package app.gallery.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.zalvonex.collection.CollectionGalleryActivity;

import org.json.JSONObject;

public class ImageMoreClick implements View.OnClickListener {
		public final CollectionGalleryActivity galleryActivity;
		public final CollectionGalleryActivity parentActivity;
		public final ImageView imageView;
		public final JSONObject imageData;
		
		public ImageMoreClick(CollectionGalleryActivity galleryActivity, CollectionGalleryActivity parentActivity, ImageView imageView, JSONObject imageData) {
			this.galleryActivity = galleryActivity;
			this.parentActivity = parentActivity;
			this.imageView = imageView;
			this.imageData = imageData;
		}
		
		public void onClick(View v) {
            // Toggle full screen mode
    		if (parentActivity.fullScreenMode) {
            	imageView.setVisibility(View.GONE);
            	
            	// Close popup
            	galleryActivity.resetStatusView(galleryActivity.popupStatus);
    		} else {
    	        
    		    // Image popup actions
    			if (galleryActivity.mainApp.getConfigInt("GALLERY.ImageClickMore") == 1 && galleryActivity.popupStatus.isClickable()) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
    				builder.setCancelable(true);
    				builder.setTitle("More...");
    				
    				builder.setInverseBackgroundForced(true);
    				
    				// optString returns an empty string for a missing key, so a missing img fails
    				// the pattern and no button is added.
    				final String imageUrl = imageData.optString("img");
    				if (imageUrl != null && imageUrl.matches("^https?:.*$")) {
	    				builder.setPositiveButton("View original image", new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	        		            CollectionGalleryActivity.getMainApp(galleryActivity).logEvent("ACTION/MoreOriginal");
	
	    						Intent viewImgIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
	    						galleryActivity.startActivity(viewImgIntent);
	    					}
	    				});
    				}
    				
    				// Offered, like the original image, only for an http or https page URL.
    				if (imageData.optString("src").matches("^https?:.*$")) {
	    				builder.setNeutralButton("Visit Page", new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	        		            CollectionGalleryActivity.getMainApp(galleryActivity).logEvent("ACTION/MorePage");

	        		            // The src value is read again when the button is tapped, rather
	        		            // than captured in a local variable.
	        		            Intent viewPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageData.optString("src")));
	    					    galleryActivity.startActivity(viewPageIntent);
	    					}
	    				});
    				}

    				// Cancel only logs. The dialog was made cancelable above, so back-press
    				// dismissal logs nothing.
    				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
        		            CollectionGalleryActivity.getMainApp(galleryActivity).logEvent("ACTION/MoreCancel");

    					}
    				});
    				
    				AlertDialog moreAlert = builder.create();
    				moreAlert.show();
    			}
    			
    			// Show artist credit
    			galleryActivity.showArtistMessage(galleryActivity.popupStatus, imageData);
    		}
    	}
	}
