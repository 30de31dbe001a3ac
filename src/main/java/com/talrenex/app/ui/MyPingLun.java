/*
 * Shows the user's saved comments from the local mypl table, highest id first, and opens the
 * commented article when a row is tapped. onResume clears newsData and calls showSC, which
 * re-reads the table, fills newsData and binds it to the list, so each return to the screen shows
 * current rows without duplicates. The click handler rebuilds a News from the stored nid, title,
 * url and ntime.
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

public class MyPingLun extends BaseActivity {

	private ListView listView;
	private ArrayList<HashMap<String, String>> newsData = new ArrayList<HashMap<String, String>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.mypinglun, R.drawable.titlebar_bg);
		setTitleBar(R.drawable.back_selector, "", null);
		setTitle("我的评论");
		listView = (ListView) findViewById(R.id.mypl_listView);
		MobclickAgent.onEvent(this, "mypl");
	}
	
	private void showSC() {
		SQLiteDatabase db = DBHelper.getInstance(this).getReadableDatabase();
		Cursor result = db.rawQuery("SELECT * FROM mypl order by id desc",
				null);
		// Columns are read by position, so the table's column order must match these indexes. On
		// an empty table, moveToFirst leaves the cursor after the last row, so the loop is skipped
		// and the list is empty.
		result.moveToFirst();
		while (!result.isAfterLast()) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			int id = result.getInt(0);
			String name = result.getString(1);
			String time = result.getString(2);
			String url = result.getString(3);
			String content = result.getString(4);
			String title = result.getString(5);
			String nid = result.getString(6);
			String ntime = result.getString(7);
			hashMap.put("name", name);
			hashMap.put("time", time);
			hashMap.put("url", url);
			hashMap.put("content", content);
			hashMap.put("title", title);
			hashMap.put("nid", nid);
			hashMap.put("ntime", ntime);
			newsData.add(hashMap);
			result.moveToNext();
		}
		result.close();
		db.close();
		SimpleAdapter sa = new SimpleAdapter(this, newsData,
				R.layout.mypllist_item, new String[] { "name", "time",
						"content", "title" }, new int[] { R.id.mypl_name,
						R.id.mypl_time, R.id.mypl_content, R.id.mypl_title });
		listView.setAdapter(sa);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				News news = new News();
				// position indexes newsData directly because the adapter shows that same list in
				// the same order.
				HashMap<String, String> hashMap = newsData.get(position);
				news.setNid(hashMap.get("nid"));
				news.setHeadtitle("评论");
				news.setTitle(hashMap.get("title"));
				news.setUrl(hashMap.get("url"));
				news.setTime(hashMap.get("ntime"));
				UIHelper.showDetail(MyPingLun.this, news);
			}
		});
	}

	@Override
	protected void onResume() {
		// showSC only appends to newsData, so it must be cleared first or each resume would repeat
		// every row.
		newsData.clear();
		showSC();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void HandleTitleBarEvent(int buttonId) {
		switch (buttonId) {
		case 0:
			finish();
			overridePendingTransition(R.anim.none, R.anim.push_right_out);
			break;
		}
	}

}
