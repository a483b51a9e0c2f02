/*
 * Runnable that requests a Java garbage collection when run. System.gc() is only a hint to the
 * runtime.
 */
package app.gallery.ui;

public class GarbageCollectRunnable implements Runnable {
		public final ImageLoadTask image;
		
		public GarbageCollectRunnable(ImageLoadTask image) {
			this.image = image;
		}
		
		public void run() {
	        // Free memory
	        System.gc();
        }
	}
