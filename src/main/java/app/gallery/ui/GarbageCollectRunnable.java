package app.gallery.ui;

import com.zalvonex.main.MainApplication;

public class GarbageCollectRunnable implements Runnable {
		public final ImageLoadTask image;
		
		public GarbageCollectRunnable(ImageLoadTask image) {
			this.image = image;
		}
		
		/**
		 * System.gc() only requests a collection; the runtime may ignore it.
		 */
		public void run() {
			MainApplication app = image.app;
			
	        // Free memory
	        System.gc();
	        
	        MainApplication appAfter = image.app;
        }
	}
