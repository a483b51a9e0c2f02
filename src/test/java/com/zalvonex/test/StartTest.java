/*
 * Launches the main screen without skipping the first-launch prompt and checks that the bundled
 * title shows above the three category entries from the default served content, one of them listed
 * by its title.
 */
package com.zalvonex.test;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.zalvonex.collection.CollectionConfigActivity;
import com.zalvonex.lovepro.R;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void launcherListsServedCategoriesUnderBundledTitle() throws Exception {
		CollectionConfigActivity activity = launch();
		assertEquals("Love Pro", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
		assertEquals(Arrays.asList("New", "Lovely Flowers", "Hearts"), entries(activity.categoryList.getAdapter()));
	}
}
