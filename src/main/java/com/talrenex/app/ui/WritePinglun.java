/*
 * Lets the user write a comment on a news item and post it. The news item comes from the "news"
 * intent extra and the user name from the user-info shared preferences. The title-bar send button
 * builds nid, username and rcontent parameters and, unless the text is blank, runs PinglunTask to
 * post them in the background. A reply of "1" stores a copy of the comment in the local mypl table
 * and closes the screen with a slide-up animation; any other reply shows an error toast.
 */
package com.talrenex.app.ui;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppException;
import com.talrenex.app.bean.News;
import com.talrenex.app.bean.Parameter;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.DBHelper;
import com.talrenex.app.common.SharePreNames;
import com.talrenex.app.common.SyncHttp;
import com.talrenex.app.common.UIHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WritePinglun extends BaseActivity {
	private TextView userNameTextView;
	private EditText pinglunTextEditText;
	private Button fabiaoButton;
	private News news;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setView(R.layout.pinglun, R.drawable.titlebar_bg);
		// Built in code and handed to setTitleBar as the title bar's extra view; its click handler
		// is attached later in setPinglun.
		fabiaoButton = new Button(this);
		fabiaoButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		fabiaoButton.setText("发表");
		fabiaoButton.setTextColor(getResources().getColor(
				R.color.title_color_selector));
		fabiaoButton.setTextSize(17);
		fabiaoButton.setBackgroundColor(Color.TRANSPARENT);
		this.setTitleBar(R.drawable.back_selector, "", fabiaoButton);
		this.setTitle("写评论");
		// initView must run before setPinglun, which writes the saved user name into the view that
		// initView looks up.
		initView();
		setPinglun();
		MobclickAgent.onEvent(this, "writepinglun");
	}

	private void initView() {
		userNameTextView = (TextView) findViewById(R.id.username);
		pinglunTextEditText = (EditText) findViewById(R.id.pingluncontent);
		news = (News) getIntent().getSerializableExtra("news");
	}

	private void setPinglun() {
		SharedPreferences userInfo = getSharedPreferences(SharePreNames.USERINFO,
				MODE_PRIVATE);
		String username = userInfo.getString("username", "");
		// An empty saved name leaves the view's existing text in place, and that text is what gets
		// posted as username.
		if (username != null && !username.equals("")) {
			userNameTextView.setText(username);
		}

		fabiaoButton.setOnClickListener(new View.OnClickListener() {// 发表评论

					@Override
					public void onClick(View v) {
						// Parameters are built before the blank check, so a blank comment just
						// discards them; only empty or whitespace-only text is rejected, and the
						// untrimmed text is what gets sent.
						List<Parameter> plList = new ArrayList<Parameter>();
						Parameter p1 = new Parameter();
						p1.setName("nid");
						p1.setValue(news.getNid());
						Parameter p2 = new Parameter();
						p2.setName("username");
						p2.setValue(userNameTextView.getText().toString());
						Parameter p3 = new Parameter();
						p3.setName("rcontent");
						p3.setValue(pinglunTextEditText.getText().toString());
						plList.add(p1);
						plList.add(p2);
						plList.add(p3);
						if (pinglunTextEditText.getText().toString().trim()
								.equals(""))
							UIHelper.ToastMessage(WritePinglun.this,
									R.string.pinglun_fb_nodata);
						else {
							PinglunTask pt = new PinglunTask();
							pt.execute(plList);
						}
					}
				});
	}

	/**
	 * The server reply is handled in onProgressUpdate, fed by publishProgress from doInBackground;
	 * onPostExecute only calls the parent.
	 */
	class PinglunTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// The reply string is parsed as an integer and only 1 counts as success; for example
			// the default "2" published after a failed request leads to the error toast.
			if (Integer.parseInt((String) values[0]) == 1) {
				UIHelper.ToastMessage(WritePinglun.this,
						R.string.pinglun_fb_sucess);
				/************************** 发表评论保存到本地开始 ***************************************/
				ContentValues content = new ContentValues();
				content.put("name", userNameTextView.getText().toString());
				Calendar c = Calendar.getInstance();
				String createTime = c.getTime().toLocaleString();
				content.put("time", createTime);
				content.put("content", pinglunTextEditText.getText().toString());
				content.put("title", news.getTitle());
				content.put("url", news.getUrl());
				content.put("nid", news.getNid());
				content.put("ntime", news.getTime());
				// A database error is caught and dropped, so the screen still closes after a
				// successful post even when the local copy is not saved.
				try {
					SQLiteDatabase db = DBHelper.getInstance(WritePinglun.this).getWritableDatabase();
					db.insert("mypl", null, content);
					db.close();
				} catch (SQLException e) {
				}
				/************************** 发表评论保存到本地完毕 ***************************************/
				finish();
				overridePendingTransition(R.anim.none, R.anim.push_up_out);
			} else
				UIHelper.ToastMessage(WritePinglun.this, R.string.pinglun_fb_err);
			super.onProgressUpdate(values);
		}

		@SuppressWarnings({ "unchecked", "unused" })
		@Override
		protected Integer doInBackground(Object... params) {
			List<Parameter> list = (ArrayList<Parameter>) params[0];
			// Default reply code, published unchanged when the post throws so the UI still shows
			// the error toast.
			String recode = "2";
			try {
				recode = SyncHttp.httpPost(URLs.fabiaoplUrl, list);
				publishProgress(recode);
			} catch (Exception e) {
				publishProgress(recode);
				AppException.network(e);
			}
			return 1;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; any other key goes on to the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.none, R.anim.push_up_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.overridePendingTransition(R.anim.none, R.anim.push_up_out);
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

	@Override
	protected void HandleTitleBarEvent(int buttonId) {
		// Button id 0 is the back button; it closes with a slide-right animation, unlike the
		// slide-up used after posting or on the Back key.
		switch (buttonId) {
		case 0:// 返回
			this.finish();
			this.overridePendingTransition(R.anim.none, R.anim.push_right_out);
			break;
		}
	}

}
