/*
 * Lists saved favorites newest first, ordered by id descending, showing only titles. Tapping a row
 * opens that article in the detail view. showSC reads every row into newsData maps and binds them
 * to the list. onResume clears and reloads so favorites removed or added elsewhere show on return.
 */
package com.talrenex.app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.News;
import com.talrenex.app.common.DBHelper;
import com.talrenex.app.common.UIHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class Shoucang extends BaseActivity{

	private ListView listView;
	/**
	 * Indexes match list positions; the click handler looks up the tapped row by position.
	 */
	private ArrayList<HashMap<String, String>> newsData = new ArrayList<HashMap<String, String>>();
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setView(R.layout.shoucang, R.drawable.titlebar_bg);
		setTitleBar(R.drawable.back_selector,"",null);
		setTitle("收藏");
		
		listView = (ListView) findViewById(R.id.shoucang_listView);
		
		showSC();

		MobclickAgent.onEvent(this, "shoucang");
	}
	
	private void showSC() {
		SQLiteDatabase db = DBHelper.getInstance(this).getReadableDatabase();
		Cursor result = db.rawQuery("SELECT * FROM favorite order by id desc", null);
		result.moveToFirst();
		while (!result.isAfterLast()) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			// Columns are read by position, skipping column 0, so the table must keep nid, title,
			// url and date at positions 1 to 4.
			String nid = result.getString(1);
			String title = result.getString(2);
			String url = result.getString(3);
			String date = result.getString(4);

			hashMap.put("nid", nid);
			hashMap.put("title", title);
			hashMap.put("url", url);
			hashMap.put("date", date);
			
			newsData.add(hashMap);
			result.moveToNext();
		}
		result.close();
		db.close();
		
		SimpleAdapter sa = new SimpleAdapter(this, newsData,
				R.layout.shoucanglist_item, new String[] { "title"},
				new int[] { R.id.shoucanglist_item_title});
		listView.setAdapter(sa);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
			{
				// Rebuilds a News from the stored fields only; the headtitle is fixed to the
				// favorites label rather than stored.
				News news = new News();
				HashMap<String, String> hashMap = newsData.get(position);
				news.setNid(hashMap.get("nid"));
				news.setHeadtitle("收藏");
				news.setTitle(hashMap.get("title"));
				news.setUrl(hashMap.get("url"));
				news.setTime(hashMap.get("date"));
				UIHelper.showDetail(Shoucang.this,news);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// showSC appends, and onCreate has already filled the list once, so without this clear the
		// first resume would show every favorite twice.
		newsData.clear();
		showSC();
		super.onResume();

		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		MobclickAgent.onPause(this);
	}



	@Override
	protected void HandleTitleBarEvent(int buttonId) {
		switch (buttonId) {

		// 返回
		case 0:
			this.finish();
			overridePendingTransition(R.anim.none, R.anim.push_right_out);
			break;
		default:
			break;
		}
		
	}
	
}
