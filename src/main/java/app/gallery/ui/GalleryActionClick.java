package app.gallery.ui;

import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;

/**
 * Closes any visible popup in galleryActivity. parentActivity is not used.
 */
public class GalleryActionClick implements View.OnClickListener {
		public final CollectionGalleryActivity parentActivity;
		public final CollectionGalleryActivity galleryActivity;
		
		public GalleryActionClick(CollectionGalleryActivity parentActivity, CollectionGalleryActivity galleryActivity) {
			this.parentActivity = parentActivity;
			this.galleryActivity = galleryActivity;
		}
		
		public void onClick(View v) {
            // Close any visible popups
            galleryActivity.closePopup();
    	}
	}
