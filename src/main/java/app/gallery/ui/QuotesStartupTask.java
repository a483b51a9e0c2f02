/*
 * Runnable that waits one second, logs an event, increments the QuotesNotificationsTries count,
 * then asks mainActivity to open the quotes schedule.
 */
package app.gallery.ui;

import com.zalvonex.collection.CollectionActivity;

public class QuotesStartupTask implements Runnable {
	
		public final CollectionActivity quotesActivity;
		public final CollectionActivity mainActivity;
		
		public QuotesStartupTask(CollectionActivity quotesActivity, CollectionActivity mainActivity) {
			this.quotesActivity = quotesActivity;
			this.mainActivity = mainActivity;
		}
		
		public void run() {
			try {
				// Sleeping blocks the running thread. An interruption is only printed, and the
				// remaining steps still run.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Log action
			CollectionActivity.getMainApp(quotesActivity).logEvent("ACTION/QuotesScheduledInitShow");
			
			quotesActivity.mainApp.incrementCount("QuotesNotificationsTries");
			
			mainActivity.openQuotesSchedule();
		}
	}
