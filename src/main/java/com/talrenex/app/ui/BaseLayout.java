/*
 * A RelativeLayout that stacks an inflated title bar over a given content layout. It keeps
 * references to the title text, the left button and the right container, so a host activity can
 * configure them. Title bar visibility is switched by a 0 or 1 code.
 */
package com.talrenex.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.cqcb.activity.R;

public class BaseLayout extends RelativeLayout {
	public TextView tvTitle;
	public TextView leftButton;
	public RelativeLayout rightLayout;
	private View titleView;

	public BaseLayout(Context context, int layoutID, int titleBarBg) {
		super(context);
		LayoutInflater inflate = LayoutInflater.from(context);

		// build the title bar
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.addRule(ALIGN_PARENT_TOP);
		// Inflated without a parent, then attached with explicit top-aligned params.
		titleView = inflate.inflate(R.layout.base_title_bar, null);
		titleView.setBackgroundResource(titleBarBg);
		this.addView(titleView, p);

		// build the content body
		p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// The body is placed below the title bar by that view's id, filling the remaining space.
		p.addRule(BELOW, titleView.getId());
		View bodyView = inflate.inflate(layoutID, null);
		this.addView(bodyView, p);

		// These lookups run after both views are added, so they search the title bar and the body
		// together.
		leftButton = (TextView) findViewById(R.id.leftButton);
		rightLayout = (RelativeLayout) findViewById(R.id.rightLayout);
		tvTitle = (TextView) findViewById(R.id.titleText);
	}

	public void setTitle(String title) {
		tvTitle.setText(title, TextView.BufferType.SPANNABLE);
	}

	public void setTitleViewState(int ishide) {
		if (titleView != null) {
			// Only 0 (hide) and 1 (show) change anything; other values leave visibility as it is.
			switch (ishide) {
			case 0:
				titleView.setVisibility(View.GONE);
				break;
			case 1:
				titleView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}
}
