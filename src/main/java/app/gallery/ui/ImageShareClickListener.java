/*
 * Click handler that shares one loaded image. It acts once the ImageLoadTask has a bitmap and the
 * throttle check passes. It fills the configured message template with the image URL, app name,
 * app URL, full image URL, source URL, resolved license and artist. Then it either shares the
 * bitmap with the text or sends the text by email, as SHARE.ImageIntent selects.
 */
package app.gallery.ui;

import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;

import org.json.JSONObject;

public class ImageShareClickListener implements View.OnClickListener {
		public final CollectionGalleryActivity galleryActivity;
		public final ImageLoadTask image;
		public final String imageUrl;
		public final JSONObject imageData;
		public final CollectionGalleryActivity activity;
		
		public ImageShareClickListener(CollectionGalleryActivity galleryActivity, ImageLoadTask image, String imageUrl, JSONObject imageData, CollectionGalleryActivity activity) {
			this.galleryActivity = galleryActivity;
			this.image = image;
			this.imageUrl = imageUrl;
			this.imageData = imageData;
			this.activity = activity;
		}
		
		public void onClick(View v) {
            // Image share!
			// Sharing needs the loaded bitmap; before loading completes the click does nothing.
			if (image.result != null) {
    			// Check for throttle
				if (CollectionGalleryActivity.checkThrottle(galleryActivity))			  	
		  	    	return;
				
				// A missing NAME config becomes an empty string so the replacements below still
				// receive text.
				String name = galleryActivity.mainApp.getConfigString("NAME");
				if (name == null) name = "";
				String emailBody = imageUrl;
				
				// Each field defaults to an empty string, so a missing key removes its placeholder
				// from the message.
				String fullImageUrl = imageData.optString("img", "");
				String sourceUrl = imageData.optString("src", "");
				String license = imageData.optString("lic", "");
				String artist = imageData.optString("art", "");
				
				String licenseUrl = galleryActivity.resolveLicense(license);
				
				// Log the image sharing action
				galleryActivity.mainApp.logEvent("ACTION/ImageShareImage");
				
				// Share the image
				String shareBody = galleryActivity.mainApp.getConfigString("SHARE.ImageMessageBody");
				if (shareBody == null) shareBody = "";
				// Placeholders are plain substring replacements applied in order. For example, the
				// body "See IMAGEURL by ARTIST" with art value "K" becomes "See " plus imageUrl
				// plus " by K".
				shareBody = shareBody.replace("IMAGEURL", emailBody).replace("NAME", name).replace("APPURL", galleryActivity.mainApp.getConfigString("SHARE.URL")).replace("FULLURL", fullImageUrl).replace("SOURCEURL", sourceUrl).replace("LICENSE", licenseUrl).replace("ARTIST", artist);
				String shareSubject = galleryActivity.mainApp.getConfigString("SHARE.ImageMessageSubject");
				// A value of 1 attaches the bitmap through shareImage. Any other value sends only
				// text through sendEmail.
				if (galleryActivity.mainApp.getConfigInt("SHARE.ImageIntent") == 1) {
					shareBody = shareBody.replace("IMAGEURL", "");
					activity.shareImage(shareBody, shareSubject, image.result);
				} else {
					emailBody = shareBody.replace("IMAGEURL", emailBody);
					activity.sendEmail(emailBody, shareSubject, "Share!");
				}
			}
    	}
	}
