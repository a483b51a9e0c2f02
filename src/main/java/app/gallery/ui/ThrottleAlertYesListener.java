/*
 * Dialog button listener for the throttle alert's positive choice. It logs the event, then opens
 * url with whichever app handles an ACTION_VIEW intent for it.
 */
package app.gallery.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalvonex.collection.CollectionGalleryActivity;

public class ThrottleAlertYesListener implements DialogInterface.OnClickListener {

		public final CollectionGalleryActivity activity;
		public final String url;
		
		public ThrottleAlertYesListener(CollectionGalleryActivity activity, String url) {
			this.activity = activity;
			this.url = url;
		}
		
		public void onClick(DialogInterface dialog, int whichButton) {
		      CollectionGalleryActivity.getMainApp(activity).logEvent("ACTION/ThrottleAlert/Yes");
		      
		        // url is parsed only when the button is pressed, using the string given to the
		        // constructor as is.
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse(url));
		        activity.startActivity(intent);
		}
	}
