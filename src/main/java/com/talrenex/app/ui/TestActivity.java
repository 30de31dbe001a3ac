/*
 * Minimal activity that shows the detail_header layout under the standard title bar with a fixed
 * title and ignores title bar events.
 */
package com.talrenex.app.ui;

import android.os.Bundle;

import com.app.cqcb.activity.R;

public class TestActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setView(R.layout.detail_header, R.drawable.titlebar_bg);
		this.setTitle("重庆晨报");
	}

	@Override
	protected void HandleTitleBarEvent(int buttonId) {
		
	}

}
