/*
 * Shows the static product list screen and closes it from the title bar with a slide-out to the
 * right.
 */
package com.talrenex.app.ui;

import android.os.Bundle;

import com.app.cqcb.activity.R;

/**
 * 更多产品: layout allcqcb under the title bar; its back button closes it.
 */
public class Allcqcb extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.allcqcb, R.drawable.titlebar_bg);
		setTitleBar(R.drawable.back_selector, "", null);
		setTitle("更多产品");
	}

	@Override
	protected void HandleTitleBarEvent(int buttonId) {
		// Only button 0 closes the screen; other ids are ignored.
		if (buttonId == 0) {
			finish();
			// Called after finish so that the closing plays push_right_out instead of the default
			// animation.
			overridePendingTransition(R.anim.none, R.anim.push_right_out);
		}
	}
}
