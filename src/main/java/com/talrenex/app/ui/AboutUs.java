/*
 * Shows the static about screen and closes it from the title bar with a slide-out to the right.
 */
package com.talrenex.app.ui;

import android.os.Bundle;

import com.app.cqcb.activity.R;

/**
 * 关于我们: layout aboutus under the title bar; its back button closes it.
 */
public class AboutUs extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.aboutus, R.drawable.titlebar_bg);
		setTitleBar(R.drawable.back_selector, "", null);
		setTitle("关于我们");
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
