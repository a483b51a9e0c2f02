/*
 * Dialog button listener for the throttle alert's negative choice. It only logs the
 * ThrottleAlert/No event through the activity's main app.
 */
package app.gallery.ui;

import android.content.DialogInterface;

import com.zalvonex.collection.CollectionGalleryActivity;

public class ThrottleAlertNoListener implements DialogInterface.OnClickListener {

		public final CollectionGalleryActivity activity;
		
		public ThrottleAlertNoListener(CollectionGalleryActivity activity) {
			this.activity = activity;
		}
		
		public void onClick(DialogInterface dialog, int whichButton) {
		      CollectionGalleryActivity.getMainApp(activity).logEvent("ACTION/ThrottleAlert/No");

		}
	}
