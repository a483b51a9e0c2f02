/*
 * Sets configName and turns off ads before the inherited onCreate runs.
 */
package com.zalvonex.collection;

import android.os.Bundle;

public class CollectionConfigActivity extends CollectionActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		configName = "love-pro-android";
		adsEnabled = false;

		super.onCreate(savedInstanceState);
	}
}
