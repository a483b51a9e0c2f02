/*
 * Click listener whose onClick does nothing, used to replace an earlier listener.
 */
package com.zalvonex.collection;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener {
	@Override
	public void onClick(View dv) {
	}
}
