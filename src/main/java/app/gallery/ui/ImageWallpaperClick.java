/*
 * Click handler that saves the current image as wallpaper or to the photo album. It uses the
 * loaded bitmap, or the placeholder bitmap when no result exists, and does nothing if neither is
 * present. It replaces the status view's click listener with a no-op and then runs the throttle
 * check. After that it offers a wallpaper-or-gallery dialog when GALLERY.SaveWallpaper is 1 and a
 * wallpaper manager exists. Otherwise it saves straight to the album.
 */
package app.gallery.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;

public class ImageWallpaperClick implements View.OnClickListener {
		public final CollectionGalleryActivity galleryActivity;
		public final ImageLoadTask image;
		public final CollectionGalleryActivity dialogContext;
		public final String imageUrl;
		
		public ImageWallpaperClick(CollectionGalleryActivity galleryActivity, ImageLoadTask image, CollectionGalleryActivity dialogContext, String imageUrl) {
			this.galleryActivity = galleryActivity;
			this.image = image;
     		this.dialogContext = dialogContext;
     		this.imageUrl = imageUrl;
		}
		
		public void onClick(View v) {
			// Declared final so the dialog button listeners below can capture it.
			final Bitmap wallpaper;
				
			// Allow for static image resources
			if (image.result != null || image.placeholder != null) {
    			// The loaded result wins over the placeholder, so a finished load always saves the
    			// full bitmap.
    			if (image.result != null)
    				wallpaper = image.result;
    			else
						wallpaper = image.placeholder;
				
    			// Disable status clicks
				galleryActivity.popupStatus.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    			}
	    		});
				
		  	    // Check for throttle
				if (CollectionGalleryActivity.checkThrottle(galleryActivity))			  	
		  	    	return;
		  	    
		  	    
		        if (galleryActivity.mainApp.getConfigInt("GALLERY.SaveWallpaper") == 1 && galleryActivity.wallpaperManager != null) {
		        	// The dialog is built on dialogContext, while the save actions and config
		        	// values go through galleryActivity.
		        	AlertDialog.Builder dialog = new AlertDialog.Builder(dialogContext);
		        	
		        	dialog.setCancelable(true);
		        	dialog.setTitle(galleryActivity.mainApp.getConfigString("GALLERY.SaveWallpaperTitle"));
		        	dialog.setMessage(galleryActivity.mainApp.getConfigString("GALLERY.SaveWallpaperMessage"));
		        			        	
		        	dialog.setInverseBackgroundForced(true);
		        	
		        	dialog.setPositiveButton("Wallpaper",
		        	        new DialogInterface.OnClickListener() {
		        	            public void onClick(DialogInterface dialog, int which) {
		        	                // Image as wallpaper...
		        	                galleryActivity.setAsWallpaper(wallpaper, galleryActivity.popupStatus);
		        	            }
		        	        });
		        	dialog.setNegativeButton("Photo Gallery",
		        	        new DialogInterface.OnClickListener() {
		        	            public void onClick(DialogInterface dialog, int which) {
		        	                // Image to gallery...
		        	            	galleryActivity.saveImageToAlbum(wallpaper, imageUrl, galleryActivity.popupStatus);
		        	            	
		        	            }
		        	        });
	
		        	AlertDialog sessionAlert = dialog.create();
		        	// Exceptions from show are caught and printed, so the click ends without a
		        	// dialog instead of propagating.
		        	try {
		        		sessionAlert.show();
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        	
				} else {				  
					// Save wallpaper directly to gallery
					galleryActivity.saveImageToAlbum(wallpaper, imageUrl, galleryActivity.popupStatus);
	
				}
		    }
		}
	}
