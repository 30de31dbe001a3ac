/*
 * Shows a splash screen whose background is an image read from the local image cache, then opens
 * the main screen after two seconds. The image URL comes from the "homepic" intent extra and is
 * turned into a cached file name inside the directory returned by isCacheFileIsExit. The delayed
 * task checks a click flag before navigating and finishes this screen so Back does not return to
 * it. Page resume and pause are reported to the analytics agent.
 */
package com.talrenex.app.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import com.app.cqcb.activity.R;
import com.talrenex.app.common.ImageUtils;
import com.talrenex.app.common.NetImageViewCache;
import com.umeng.analytics.MobclickAgent;

public class Welcome extends ActivityGroup 
{
	/**
	 * Read by the delayed task; when true the switch to the main screen is skipped.
	 */
	private boolean isclick=false;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		Intent intent=getIntent();
		String homepic=intent.getStringExtra("homepic");
		NetImageViewCache cacheUtil = NetImageViewCache.getInstance();
		String fileName = cacheUtil.changeUrlToName(homepic);
		String path = cacheUtil.isCacheFileIsExit();
		String imgPath = path + "/" +fileName; 
		Bitmap mbitmap=ImageUtils.getBitMap(imgPath);
		LinearLayout ll=(LinearLayout)this.findViewById(R.id.start2scree);
		Log.e("WELCOME", "+++++++++imgPath="+imgPath+"++++++++"+homepic+"------------"+(cacheUtil==null)+"=============="+(mbitmap==null));
		
		ll.setBackgroundDrawable(new BitmapDrawable(mbitmap));
		
		new Handler().postDelayed(new Runnable() 
		{
			@Override
			public void run()
			{
				
				if(!isclick)
				{
				Intent mainIntent = new Intent(Welcome.this,Main.class);
				startActivity(mainIntent);
				finish();
				}
			}
		}, 2000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
