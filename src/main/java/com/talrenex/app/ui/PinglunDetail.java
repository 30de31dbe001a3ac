/*
 * Shows the paged comment list for the News passed in the "news" intent extra, with a footer bar
 * to write a comment, share the article, or toggle it in the local favorite table, matched by
 * title. loadLvPinglunData fetches on a worker thread and posts a Message (what = item count or
 * -1, obj = list or exception, arg1 = action, arg2 = 5) to the handler from getLvHandler. That
 * handler merges rows through handleLvData, then sets the list tag to 1 more, 2 loading, 3 full or
 * 4 empty, which the scroll listener checks before loading a further page.
 */
package com.talrenex.app.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppContext;
import com.talrenex.app.AppException;
import com.talrenex.app.adapter.ListViewPinglunAdapter;
import com.talrenex.app.bean.News;
import com.talrenex.app.bean.Pinglun;
import com.talrenex.app.bean.PinglunList;
import com.talrenex.app.common.DBHelper;
import com.talrenex.app.common.StringUtils;
import com.talrenex.app.common.UIHelper;
import com.talrenex.app.widget.NewDataToast;
import com.talrenex.app.widget.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PinglunDetail extends BaseActivity {

	private SQLiteDatabase db;
	private RelativeLayout detail_relative_footer;
	private EditText detail_editbox;
	private Button detail_fenxiang;
	private CheckBox detail_shouchang;
	private News news;
	/**
	 * Whether the current title is already a favorite; set in initView and flipped only after a
	 * database write succeeds.
	 */
	private boolean issc;
	private List<Pinglun> lvPinglunData = new ArrayList<Pinglun>();
	// ListView
	private PullToRefreshListView lvPinglun;
	private ListViewPinglunAdapter lvPinglunAdapter;
	private View lvPinglun_footer;
	private TextView lvPinglun_foot_more;
	private ProgressBar lvPinglun_foot_progress;
	private Handler lvPinglunHandler;
	/**
	 * Running count of items received from the server, used to compute the next page number.
	 */
	private int lvPinglunSumData;
	private int curPingluncatelog = 1;
	/* 注册事件 */
	private GestureDetector gd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setView(R.layout.pinglunlist, R.drawable.titlebar_bg);
		setTitleBar(R.drawable.back_selector, "", null);
		setTitle(getString(R.string.pinglun));

		MobclickAgent.onEvent(this, "pinglunlist");

		initView();
		initClick();
		regOnDoubleEvent();

		/** ListView初始化控件 */
		initPinglunListView();
		initFrameListViewData();
	}

	private void initView() {
		news = (News) getIntent().getSerializableExtra("news");
		detail_relative_footer = (RelativeLayout) findViewById(R.id.detail_relative_footer);
		detail_editbox = (EditText) findViewById(R.id.detail_editbox);
		detail_fenxiang = (Button) findViewById(R.id.detail_fenxiang);
		detail_shouchang = (CheckBox) findViewById(R.id.detail_shouchang);
		// The shared db field is opened here and closed after the favorite check; the toggle
		// handler reopens it for writing.
		db = DBHelper.getInstance(this).getReadableDatabase();
		Cursor result = db.rawQuery("select * from favorite where title = ?",
				new String[] { String.valueOf(news.getTitle()) });
		result.moveToFirst();
		// Any matching row marks the article as a favorite; several rows have the same effect as
		// one.
		while (!result.isAfterLast()) {
			detail_shouchang.setButtonDrawable(R.drawable.collect_button_press);
			issc = true;
			result.moveToNext();
		}
		result.close();
		db.close();
	}

	/** ListView评论列表 */
	private void initPinglunListView() {
		lvPinglunAdapter = new ListViewPinglunAdapter(this, lvPinglunData,
				R.layout.pinglun_listitem);
		lvPinglun_footer = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		lvPinglun_foot_more = (TextView) lvPinglun_footer
				.findViewById(R.id.listview_foot_more);
		lvPinglun_foot_progress = (ProgressBar) lvPinglun_footer
				.findViewById(R.id.listview_foot_progress);
		lvPinglun = (PullToRefreshListView) findViewById(R.id.frame_pinglundetail);
		lvPinglun.addFooterView(lvPinglun_footer);
		lvPinglun.setAdapter(lvPinglunAdapter);
		lvPinglun
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						loadLvPinglunData(curPingluncatelog, 1,
								lvPinglunHandler, 2);
					}
				});
		lvPinglun.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 数据为空--不用继续下面代码了
				lvPinglun.onScrollStateChanged(view, scrollState);
				// Scroll state is forwarded to the list first so pull-to-refresh keeps working
				// even when there is no data and the rest is skipped.
				if (lvPinglunData.isEmpty())
					return;
				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The end is reached when the footer is the last visible row; a lookup failure
					// is treated as not at the end.
					if (view.getPositionForView(lvPinglun_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}

				int lvDataState = StringUtils.toInt(lvPinglun.getTag());
				if (scrollEnd && lvDataState == 1) {
					// Setting tag 2 before starting the request stops further scroll events from
					// loading the same page twice.
					lvPinglun.setTag(2);
					lvPinglun_foot_more
							.setText(R.string.load_ing);
					lvPinglun_foot_progress.setVisibility(View.VISIBLE);
					// 当前pageIndex
					int pageIndex = lvPinglunSumData / 20;
					// With 20 items per page, 20 items received gives page index 1 and so requests
					// page 2; a short page sets tag 3, so no further request follows.
					loadLvPinglunData(curPingluncatelog, pageIndex + 1,
							lvPinglunHandler, 3);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvPinglun.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
	}

	/** frame中listview数据 */
	private void initFrameListViewData() {
		// The handler is created here on the main thread, so its messages are handled on the UI
		// thread; it must exist before the first load because loadLvPinglunData posts to it.
		lvPinglunHandler = this.getLvHandler(lvPinglun, lvPinglunAdapter,
				lvPinglun_foot_more, lvPinglun_foot_progress, 20);
		if (lvPinglunData.isEmpty()) {
			loadLvPinglunData(curPingluncatelog, 1, lvPinglunHandler, 1);
		}
	}

	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					handleLvData(msg.what, msg.obj, msg.arg2, msg.arg1);
					// Compared with the page size of 20: for example 13 items marks the list full
					// with tag 3, while exactly 20 leaves tag 1 so scrolling can load more.
					if (msg.what < pageSize) {
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				} else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					// After an error the tag goes back to 1 so reaching the end can retry, and the
					// exception carried in obj shows its own toast.
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(PinglunDetail.this);
				}
				// An empty adapter overrides the states above, including after an error.
				if (adapter.getCount() == 0) {
					lv.setTag(4);
					more.setText(R.string.load_empty);
				}
				progress.setVisibility(ProgressBar.GONE);
				// Pull refresh (action 2) ends with an updated-at time, action 4 ends without
				// text; both scroll back to the top.
				if (msg.arg1 == 2) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
					lv.setSelection(0);
				} else if (msg.arg1 == 4) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}

	private void handleLvData(int what, Object obj, int objtype, int actiontype) {
		switch (actiontype) {
		case 1:
		case 2:
		case 4:
			int newdata = 0;// 新加载数据-只有刷新动作才会使用到
			// Type 5 marks comment data, as set in arg2 by loadLvPinglunData.
			switch (objtype) {
			case 5:
				PinglunList plist = (PinglunList) obj;
				lvPinglunSumData = what;
				// For a refresh, count incoming comments whose pid is not already shown; e.g.
				// shown pids {a, b} and a refresh returning {a, b, c} gives newdata 1. With
				// nothing shown, every returned item counts as new.
				if (actiontype == 2) {
					if (lvPinglunData.size() > 0) {
						for (Pinglun g1 : plist.getPinglunlist()) {
							boolean b = false;
							for (Pinglun g2 : lvPinglunData) {
								if (g1.getPid().equals(g2.getPid())) {
									b = true;
									break;
								}
							}
							if (!b)
								newdata++;
						}
					} else {
						newdata = what;
					}
				}
				// Initial load and refresh replace the whole list with the returned page.
				lvPinglunData.clear();// 先清除原有数据
				lvPinglunData.addAll(plist.getPinglunlist());
				break;
			}
			if (actiontype == 2) {
				if (newdata > 0) {
					NewDataToast.makeText(
							this,
							getString(R.string.new_data_toast_message, newdata),
							((AppContext) getApplication()).isAppSound())
							.show();
				} else {
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_none), false)
							.show();
				}
			}
			break;
		case 3:
			switch (objtype) {
			case 5:
				PinglunList plist = (PinglunList) obj;
				// The count grows by every returned item, even ones skipped below as duplicates,
				// so the next page index follows what the server sent.
				lvPinglunSumData += what;
				if (lvPinglunData.size() > 0) {
					for (Pinglun g1 : plist.getPinglunlist()) {
						boolean b = false;
						for (Pinglun g2 : lvPinglunData) {
							if (g1.getPid().equals(g2.getPid())) {
								b = true;
								break;
							}
						}
						if (!b)
							lvPinglunData.add(g1);
					}
				} else {
					lvPinglunData.addAll(plist.getPinglunlist());
				}
				break;
			}
			break;
		}
	}

	private void loadLvPinglunData(final int catalog, final int pageIndex,
			final Handler handler, final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = true;
				if (action == 2 || action == 3)
					isRefresh = true;
				try {
					PinglunList list = ((AppContext) getApplication())
							.getPinglunList(catalog, pageIndex, isRefresh,
									news.getNid());
					// On success what carries the page's item count, which the handler compares
					// with the page size.
					msg.what = list.getPinglunCount();
					msg.obj = list;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;// 告知handler当前action类型
				msg.arg2 = 5;// 告知handler当前Listview使用的adapter
				// The message is sent only if the current category still matches the one
				// requested.
				if (curPingluncatelog == catalog)
					handler.sendMessage(msg);
			}
		}.start();
	}

	private void initClick() {
		detail_editbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UIHelper.showPinglun(PinglunDetail.this, news);
			}
		});

		detail_fenxiang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The shared text is the title, the article URL and a fixed mention, with no
				// image.
				final UMSocialService controller = UMServiceFactory
						.getUMSocialService("Android", RequestType.SOCIAL);
				// 设置分享内容
				controller.setShareContent(news.getTitle() + " "
						+ news.getUrl() + " " + " @示例新闻");
				// 设置分享图片
				controller.setShareImage(null);
				controller.openShare(PinglunDetail.this, false);
			}
		});

		detail_shouchang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (issc) {
					try {
						db = DBHelper.getInstance(PinglunDetail.this)
								.getWritableDatabase();
						String sql = "delete from favorite where title = ?";
						// Favorites are removed by title, so every row with this title goes at
						// once.
						db.execSQL(sql, new Object[] { String.valueOf(news.getTitle()) });
						db.close();
						issc = false;
						detail_shouchang
								.setButtonDrawable(R.drawable.collect_button);
						UIHelper.ToastMessage(PinglunDetail.this, R.string.shouchang_cancel_success);
					} catch (SQLException e) {
						// On a database error issc and the icon keep their previous state.
						UIHelper.ToastMessage(PinglunDetail.this,R.string.shouchang_cancel_err);
					}
				} else {
					ContentValues content = new ContentValues();
					content.put("nid", news.getNid());
					content.put("title", news.getTitle());
					content.put("url", news.getUrl());
					content.put("date", news.getTime());
					try {
						db = DBHelper.getInstance(PinglunDetail.this)
								.getWritableDatabase();
						db.insert("favorite", null, content);
						db.close();
						issc = true;
						detail_shouchang
								.setButtonDrawable(R.drawable.collect_button_press);
						UIHelper.ToastMessage(PinglunDetail.this,R.string.shouchang_success);
					} catch (SQLException e) {
						UIHelper.ToastMessage(PinglunDetail.this,R.string.shouchang_err);
					}

				}
			}
		});
	}

	/* 滑动屏幕监听事件 */
	private void regOnDoubleEvent() {
		/* 滑屏 */
		gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// A fling closes the screen only when it moves right by more than 200 pixels and
				// less than 200 vertically; e.g. x from 100 to 350 with a 50 pixel vertical drift
				// closes it.
				if (e1.getX() + 200 < e2.getX()) {
					if (Math.abs(e1.getY() - e2.getY()) < 200) {
						finish();
						overridePendingTransition(R.anim.none, R.anim.push_right_out);
					}
				}
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch is fed to the gesture detector before normal dispatch, so a swipe over the
		// list still closes the screen.
		gd.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so the close uses the same slide-out animation as the other exits.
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
		overridePendingTransition(R.anim.none, R.anim.push_right_out);
	}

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
		switch (buttonId) {
		case 0:
			finish();
			overridePendingTransition(R.anim.none, R.anim.push_right_out);
			break;
		}
	}

}
