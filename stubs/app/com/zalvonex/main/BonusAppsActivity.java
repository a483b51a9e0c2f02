// STAND-IN: the publisher's bonus-apps wall, an ad service this build does not include.
// It shows a plain screen saying so, and Back closes it.
package com.zalvonex.main;

import android.os.Bundle;
import android.widget.TextView;

public class BonusAppsActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Bonus apps are not available in this build.");
		text.setPadding(24, 24, 24, 24);
		setContentView(text);
		mainApp.logEvent("ACTION/BonusAppsShown");
	}
}
