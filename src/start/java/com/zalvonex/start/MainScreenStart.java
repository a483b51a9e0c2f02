package com.zalvonex.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvonex.collection.CollectionConfigActivity;
import com.zalvonex.lovepro.R;
import com.zalvonex.stub.ContentServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the stand-in content server, then CollectionConfigActivity under Robolectric (the
 * app's host here), the main looper run until the categories have loaded, and the main screen
 * printed.
 */
public class MainScreenStart {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Show.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Runs the main looper, letting background work go on, until done says so or 20 s pass. */
	public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** Categories are loaded once the progress section is gone, or shows the network error. */
	public static boolean categoriesLoaded(CollectionConfigActivity activity) {
		return activity.findViewById(R.id.progress_section).getVisibility() == View.GONE
				|| !activity.progressBar.isIndeterminate();
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Show {
		@Test
		public void show() throws Exception {
			ContentServer.start();
			CollectionConfigActivity activity = Robolectric.buildActivity(CollectionConfigActivity.class).setup().get();
			runUntil(() -> categoriesLoaded(activity));

			StringBuilder out = new StringBuilder("\n== Main screen ==\n");
			out.append("Title: ").append(((TextView) activity.findViewById(R.id.main_title)).getText()).append('\n');
			out.append("Actions:");
			for (int id : new int[] { R.id.t_action_favorites, R.id.t_action_bonus, R.id.t_action_settings,
					R.id.t_action_share, R.id.t_action_browse, R.id.t_action_unlock }) {
				TextView action = activity.findViewById(id);
				if (action.getVisibility() == View.VISIBLE) out.append(" [").append(action.getText()).append(']');
			}
			out.append("\nCategories:\n");
			ListView list = activity.categoryList;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				out.append("  ").append(list.getAdapter().getItem(i)).append('\n');
			}
			if (activity.emptyListView.isShown()) out.append("  ").append(activity.emptyListView.getText()).append('\n');
			System.out.println(out);
		}
	}
}
