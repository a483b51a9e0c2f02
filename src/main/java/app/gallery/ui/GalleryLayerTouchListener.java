/*
 * Forwards each touch on its view to the activity's shared gestureDetector.
 */
package app.gallery.ui;

import android.view.MotionEvent;
import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;

public class GalleryLayerTouchListener implements View.OnTouchListener {
		public final CollectionGalleryActivity activity;
		
		public GalleryLayerTouchListener(CollectionGalleryActivity activity) {
			this.activity = activity;
		}
		
		public boolean onTouch(View v, MotionEvent event) {
			// True consumes the event when the detector handled it. False lets the view process
			// the touch itself.
			if (activity.gestureDetector.onTouchEvent(event)) {
		    	return true;
		    }
			return false;
		}
	}
