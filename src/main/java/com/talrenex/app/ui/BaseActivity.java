/*
 * Base activity that registers itself with AppManager on creation and removes itself on
 * destruction. It wraps each screen's layout in a BaseLayout title bar. setView must run first,
 * because the title helpers and onClick read ly. The first setView call builds the layout and
 * sends clicks on the left button and the right area back to this activity. Subclasses receive
 * those clicks through HandleTitleBarEvent.
 */
package com.talrenex.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrenex.app.AppManager;

public abstract class BaseActivity extends Activity implements View.OnClickListener {
	protected BaseLayout ly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	public void onClick(View v) {
		TextView leftButton = ly.leftButton;
		RelativeLayout rightButton = ly.rightLayout;
		// Views are matched by identity; clicks from any other view are ignored.
		if (v == leftButton) {
			HandleTitleBarEvent(0);
		} else if (v == rightButton) {
			HandleTitleBarEvent(1);
		}
	}

	/**
	 * eventType is 0 for the left button and 1 for the right area.
	 */
	protected abstract void HandleTitleBarEvent(int eventType);

	protected void setTitleBar(int leftBtnDrawId, String leftBtnText, View v) {
		// leftBtnText must be non-null. The button is hidden only when there is neither a drawable
		// id above 0 nor any text.
		if (leftBtnDrawId <= 0 && leftBtnText.length() <= 0) {
			ly.leftButton.setVisibility(View.GONE);
		} else {
			ly.leftButton.setVisibility(View.VISIBLE);
			if (leftBtnDrawId > 0) {
				ly.leftButton.setBackgroundResource(leftBtnDrawId);
			}
			if (leftBtnText.length() > 0) {
				ly.leftButton.setText(leftBtnText);
			}
		}

		// A null view hides the whole right area; otherwise v is appended to whatever it already
		// holds.
		if (v == null) {
			ly.rightLayout.setVisibility(View.GONE);
		} else {
			ly.rightLayout.addView(v);
		}
	}

	protected void setTitleRightView(View v) {
		// Unlike setTitleBar, this and setTitle do nothing if setView has not run.
		if (ly != null) {
			ly.rightLayout.addView(v);
		}
	}

	protected void setTitle(String title) {
		if (ly != null) {
			ly.setTitle(title);
		}
	}

	protected void setView(int layoutID, int titleBarBg) {
		ly = new BaseLayout(this, layoutID, titleBarBg);
		setContentView(ly);
		ly.leftButton.setOnClickListener(this);
		ly.rightLayout.setOnClickListener(this);
	}

	/**
	 * 设置titlebar是否显示
	 * 
	 * @param state
	 *            0:不显示 1：显示
	 */
	protected void setTitleViewHide(int state) {
		ly.setTitleViewState(state);
	}

	/**
	 * 设置titlebar字体颜色
	 * 
	 * @param colorID
	 *            颜色值
	 */
	protected void setTitleTextColor(int colorID) {
		ly.tvTitle.setTextColor(colorID);
	}
}
