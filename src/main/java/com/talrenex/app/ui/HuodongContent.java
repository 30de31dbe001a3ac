/*
 * Shows an event's page from its URL in a WebView with JavaScript and zoom turned off, and hides
 * the progress layout once the page has finished loading. The register button opens the
 * registration screen through UIHelper with the same event. Every touch goes to a gesture detector
 * before normal dispatch, so a rightward swipe closes the screen while the WebView still receives
 * touches.
 */
package com.talrenex.app.ui;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.Huodong;
import com.talrenex.app.common.UIHelper;
import com.umeng.analytics.MobclickAgent;

public class HuodongContent extends BaseActivity {
	private Huodong huodong;
	private WebView huodong_webview;
	private LinearLayout progress_linearLayout;
	private Button huodong_baoming;
	private GestureDetector gd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.huodongcontent, R.drawable.titlebar_bg);
		setTitleBar(R.drawable.back_selector, "", null);
		setTitle("晨报活动");
		huodong = (Huodong) getIntent().getSerializableExtra("huodong");
		initView();
		initViewData();
		regOnFlingEvent();
		MobclickAgent.onEvent(this,"huodong_content");
	}

	private void initView() {		
		huodong_baoming = (Button) findViewById(R.id.huodong_baoming);
		huodong_webview = (WebView) findViewById(R.id.huodong_webview);
		progress_linearLayout = (LinearLayout) findViewById(R.id.progress_linearlayout);
		huodong_webview.getSettings().setJavaScriptEnabled(false);
		huodong_webview.getSettings().setSupportZoom(false);//设置是否支持变焦  
		huodong_webview.getSettings().setBuiltInZoomControls(false);//是否使用内置的缩放机制
		huodong_webview.getSettings().setDefaultFontSize(15);
	
		huodong_baoming.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same event object read from the intent is passed on to the registration
				// screen.
				UIHelper.showBaoming(HuodongContent.this, huodong);				
			}
		});
	}

	private void initViewData() {
		// If anything here throws, for example with no event in the intent, the exception is
		// ignored and the progress layout stays visible.
		try {			
			huodong_webview.loadUrl(huodong.getUrl());
			huodong_webview.setWebViewClient(new WebViewClient() {
				@Override 
				public void onPageFinished(WebView view, String url) {  
					progress_linearLayout.setVisibility(View.GONE);
				   super.onPageFinished(view, url);
			   }  
				});
		} catch (Exception e) {
		}		
	}

	private void regOnFlingEvent() {
		gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				// Closes on a swipe that moves more than 200 px right with under 200 px of
				// vertical drift: from x 100 to x 350 with a 50 px drop closes, while stopping at
				// x 250 does not.
				if ((e1.getX() + 200.0f) < e2.getX()
						&& Math.abs(e1.getY() - e2.getY()) < 200.0f) {
					finish();
					overridePendingTransition(R.anim.none, R.anim.push_right_out);
				}
				// Every fling is reported as handled, whether or not it closed the screen.
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// The detector's result is ignored, so the event still reaches the views below.
		gd.onTouchEvent(event);

		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.none, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
		overridePendingTransition(R.anim.none, R.anim.push_right_out);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void HandleTitleBarEvent(int buttonId) {
		// Id 0 finishes without the slide-out used by the back key; other ids are ignored.
		switch (buttonId) {
		case 0:
			this.finish();
			break;

		default:
			break;
		}
	}
}
