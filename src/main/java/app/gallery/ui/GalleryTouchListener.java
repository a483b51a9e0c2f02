/*
 * Touch listener that feeds events to the same activity-held gestureDetector as the layer
 * listener.
 */
package app.gallery.ui;

import android.view.MotionEvent;
import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;

public class GalleryTouchListener implements View.OnTouchListener {
		public final CollectionGalleryActivity activity;

		public GalleryTouchListener(CollectionGalleryActivity activity) {
			this.activity = activity;
		}
		
		public boolean onTouch(View v, MotionEvent event) {
			// Consumes the touch only when the detector reports it handled it. Otherwise it is
			// left to the view.
			if (activity.gestureDetector.onTouchEvent(event)) {
		    	return true;
		    }
			return false;
		}
	}
