/*
 * A click handler that closes the given activity with a right-slide exit animation, for use on
 * back buttons.
 */
package com.talrenex.app.listener;

import android.app.Activity;
import android.view.View;

import com.app.cqcb.activity.R;

public class BackpressOnClick implements View.OnClickListener {
	private Activity activity = null;
	public BackpressOnClick(Activity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The activity goes through its back handling first, and is then finished explicitly. The
		// no-op enter animation is paired with the push-out exit.
		activity.onBackPressed();
		activity.finish();
		activity.overridePendingTransition(R.anim.none, R.anim.push_right_out);
	}

}
