/*
 * Shows one news article passed in the launching intent. A background Jsoup fetch pulls the title,
 * time, source and first body block. The body is rendered as HTML, with each remote image scaled
 * to screen width. A second task fetches the comment count and puts it on the title bar's right
 * button. A lookup in the favorite table sets the favorite button, and each tap inserts or deletes
 * rows matched by title. Double-tap toggles full screen, and a horizontal fling closes the screen
 * or opens the comment list.
 */
package com.talrenex.app.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.News;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.DBHelper;
import com.talrenex.app.common.SyncHttp;
import com.talrenex.app.common.UIHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Push extends BaseActivity {

	private LinearLayout progress_linearLayout;
	private LinearLayout load_err_Linearlayout;
	private Button btnRight;
	private EditText detail_editbox;
	private Button detail_fenxiang;
	private Button detail_shouchang;
	private RelativeLayout detail_relative_footer;
	/**
	 * Article from the intent extra; its url, title and nid feed the fetch, the favorite rows,
	 * sharing and the comment count.
	 */
	private News news;
	private ScrollView detail_scrollview;
	private GestureDetector gd; // 手势对象监听器
	/**
	 * Starts false and is flipped before each double-tap is applied, so it always holds the state
	 * just switched to.
	 */
	private boolean isFullScreen;
	/**
	 * Reopened and closed around each use instead of being held open for the activity's life.
	 */
	private SQLiteDatabase db;
	/**
	 * True while at least one favorite row has this article's title; it picks the branch the
	 * favorite button takes.
	 */
	private boolean issc;
	private ViewSwitcher detail_viewswitcher;
	private TextView tvTitle;
	private TextView tvTime;
	private TextView tvContent;
	private TextView tvLy;
	private RelativeLayout advert_layout;// 顶部广告
	/**
	 * Key handed to UMServiceFactory when the share button builds its service.
	 */
	private String descript = "Android";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.detail, R.drawable.detail_title_bg);
		btnRight = new Button(this);
		btnRight.setTextColor(getResources().getColor(R.color.white));
		btnRight.setBackgroundResource(R.drawable.detail_title_right);
		setTitleBar(R.drawable.detail_back_selector, "", btnRight);
		// Precondition: the intent must carry a News under "news", since the very next line and
		// every later step read it.
		news = (News) getIntent().getSerializableExtra("news");
		setTitle("晨报" + news.getHeadtitle());
		setTitleTextColor(getResources().getColor(R.color.detail_title_color));
		// initView must come first: the click and gesture setup below use the views it finds, and
		// dispatchTouchEvent needs gd from regOnDoubleEvent.
		initView();
		initViewData();
		initOnClick();
		regOnDoubleEvent();

		MobclickAgent.onEvent(this, "tuisong_content");
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		advert_layout = (RelativeLayout) findViewById(R.id.advert_layout);
		advert_layout.setVisibility(View.GONE);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvContent = (TextView) findViewById(R.id.tvContent);
		tvLy = (TextView) findViewById(R.id.tvLy);

		load_err_Linearlayout = (LinearLayout) findViewById(R.id.load_err_Linearlayout);
		detail_viewswitcher = (ViewSwitcher) findViewById(R.id.detail_viewswitcher);
		detail_scrollview = (ScrollView) findViewById(R.id.detail_scrollview);
		progress_linearLayout = (LinearLayout) findViewById(R.id.progress_linearlayout);
		detail_relative_footer = (RelativeLayout) findViewById(R.id.detail_relative_footer);
		detail_editbox = (EditText) findViewById(R.id.detail_editbox);
		detail_fenxiang = (Button) findViewById(R.id.detail_fenxiang);
		detail_shouchang = (Button) findViewById(R.id.detail_shouchang);

		// 是否收藏
		db = DBHelper.getInstance(this).getReadableDatabase();
		// Any matching row marks the article as favorite; extra rows with the same title only
		// repeat the same assignment.
		Cursor result = db.rawQuery("select * from favorite where title = ?",
				new String[] { String.valueOf(news.getTitle()) });
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and issc stays false.
		result.moveToFirst();
		while (!result.isAfterLast()) {
			detail_shouchang.setBackgroundResource(R.drawable.collect_button_press);
			issc = true;
			result.moveToNext();
		}
		result.close();
		db.close();

		// 评论数量
		DetailAsynTask dTask = new DetailAsynTask();
		// Asks for a single comment per page because DetailAsynTask reads only the totalnum field
		// of the reply.
		dTask.execute(URLs.pinglunDetailUrl + "?page=1&pageSize=1&nid="
				+ news.getNid());
	}

	/**
	 * 初始化控件事件
	 */
	private void initOnClick() {

		detail_editbox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				UIHelper.showPinglun(Push.this, news);
			}
		});
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.pinglunList(Push.this, news);
			}
		});

		detail_fenxiang.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				UMSocialService controller = UMServiceFactory
						.getUMSocialService(descript, RequestType.SOCIAL);
				controller.setShareContent(news.getTitle() + " "
						+ news.getUrl() + "  @示例新闻");
				controller.setShareImage(null);
				controller.openShare(Push.this, false);
			}
		});

		detail_shouchang.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The button toggles: with issc set it removes the favorite, otherwise it inserts
				// one; issc and the icon change only after the database call returns.
				if (issc) {
					// 取消收藏
					try {
						db = DBHelper.getInstance(Push.this)
								.getWritableDatabase();
						String sql = "delete from favorite where title = ?";
						// Deletes by title, so every favorite row sharing this title goes at once.
						db.execSQL(sql, new Object[] { String.valueOf(news.getTitle()) });
						db.close();
						issc = false;
						detail_shouchang.setBackgroundResource(R.drawable.collect_button);

						UIHelper.ToastMessage(Push.this,
								R.string.shouchang_cancel_success);
					} catch (SQLException exts) {
						UIHelper.ToastMessage(Push.this,
								R.string.shouchang_cancel_err);
					}
				} else {

					// Shoucang reads these back by column position 1 to 4, so the table's column
					// order must match nid, title, url, date.
					ContentValues content = new ContentValues();
					content.put("nid", news.getNid());
					content.put("title", news.getTitle());
					content.put("url", news.getUrl());
					content.put("date", news.getTime());
					try {
						db = DBHelper.getInstance(Push.this)
								.getWritableDatabase();
						db.insert("favorite", null, content);
						db.close();
						issc = true;
						detail_shouchang
								.setBackgroundResource(R.drawable.collect_button_press);
						UIHelper.ToastMessage(Push.this,
								R.string.shouchang_success);
					} catch (SQLException exts) {
						UIHelper.ToastMessage(Push.this,
								R.string.shouchang_err);
					}
				}
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initViewData() {
		// The catch only covers starting the task; fetch errors are handled inside NewsAsyncTask.
		try {

			NewsAsyncTask task = new NewsAsyncTask();
			task.execute(news.getUrl());

		} catch (Exception e) {

		}
	}

	/**
	 * 注册屏幕手势监听事件
	 */
	private void regOnDoubleEvent() {
		// 实例化手势对象监听器
		gd = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						isFullScreen = !isFullScreen;

						if (!isFullScreen) {

							WindowManager.LayoutParams params = getWindow()
									.getAttributes();
							// Clears just the FULLSCREEN bit by masking, leaving the window's
							// other flags as they were.
							params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
							getWindow().setAttributes(params);
							getWindow().clearFlags(
									WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
							setTitleViewHide(1);
							detail_relative_footer.setVisibility(LinearLayout.VISIBLE);
						} else {
							WindowManager.LayoutParams params = getWindow()
									.getAttributes();
							params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
							getWindow().setAttributes(params);
							getWindow().addFlags(
									WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
							setTitleViewHide(0);
							detail_relative_footer.setVisibility(LinearLayout.GONE);
						}

						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// A swipe more than 200 px to the right with under 200 px of vertical
						// drift closes the screen. For example, x going from 100 to 350 with y
						// drift of 50 finishes. The mirror-image swipe to the left opens the
						// comment list.
						if (((e1.getX() + 200) < e2.getX())
								&& (Math.abs(e1.getY() - e2.getY()) < 200)) {
							finish();
						} else if (((e1.getX() - 200) > e2.getX())
								&& (Math.abs(e1.getY() - e2.getY()) < 200)) {
							UIHelper.pinglunList(Push.this, news);
						}
						return true;
					}
				});

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// 覆盖Activity中dispatchTouchEvent，并加入手势处理;
		gd.onTouchEvent(event);
		// The detector sees every event first, but its result is ignored, so child views still
		// receive normal touches and scrolling.
		return super.dispatchTouchEvent(event);

	}

	/*
	 * 拦截返回键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back finishes, and onDestroy then starts Main; any other key goes on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		// Only on leaving: a screen that the system destroys without finishing it opens nothing.
		boolean leaving = isFinishing();
		super.onDestroy();
		if (leaving) {
			Intent intent = new Intent(this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}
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

	/*
	 * 设置图片分辨率与屏幕一致
	 */
	public Bitmap setBitmapAttr(Bitmap bitmap) {
		// Stays null if scaling throws, so callers get null rather than an exception.
		Bitmap tarBmp = null;
		// 设置图片的像素密度
		bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

		int bmpW = bitmap.getWidth();
		int bmpH = bitmap.getHeight();
		// 获得屏幕的高度和宽度
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();

		// 计算图片高度的缩放比；
		int tarHeigth = bmpH * screenWidth / bmpW;

		try {
			Bitmap scaleBmp = Bitmap.createScaledBitmap(bitmap, screenWidth,
					tarHeigth, true);

			// Copies the full scaled area, so the result always has screen width and tarHeigth
			// height.
			tarBmp = Bitmap.createBitmap(scaleBmp, 0, 0, screenWidth,
					tarHeigth);
			// At screen width the scaled bitmap is the source itself, which stays on show.
			if (scaleBmp != null && scaleBmp != bitmap && scaleBmp != tarBmp && !scaleBmp.isRecycled()) {
				scaleBmp.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tarBmp;

	}

	/**
	 * Html.fromHtml calls this once per image. It runs inside NewsAsyncTask.doInBackground, so the
	 * network reads here stay off the UI thread.
	 */
	Html.ImageGetter imgGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			// The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and
			// the whole source is used, so only sources ending in "gif" get the placeholder.
			String fileExtension = source
					.substring(source.lastIndexOf(".") + 1, source.length());
			if (fileExtension.equals("gif")) {
				drawable = getResources().getDrawable(
						R.drawable.list_head_default_image);
			} else {
				try {
					// 下载图片并进行拉伸
					if (source.startsWith("/")) {
						source = "http://app1.news.example" + source;
					}
					URL url = new URL(source);
					// The content is probed first; a null result falls to the placeholder image
					// instead of decoding a stream.
					Object content = url.getContent();
					if (content instanceof Closeable) ((Closeable) content).close();
					if (content != null) {
						try (InputStream in = new URL(source).openStream()) {
							drawable = Drawable.createFromStream(in, "image.png");
						}
					} else {
						drawable = getResources()
								.getDrawable(
										R.drawable.list_head_default_image);
					}
					// 调用拉伸函数
					Bitmap bm = setBitmapAttr(((BitmapDrawable) drawable)
							.getBitmap());
					drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());

				} catch (Exception e) {
					// Any failure, including a bad URL or network error, gives the placeholder at
					// its own intrinsic size.
					drawable = getResources().getDrawable(
							R.drawable.list_head_default_image);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());

				}

			}

			return drawable;
		}
	};

	class NewsAsyncTask extends AsyncTask<String, Integer, News> {

		@Override
		protected News doInBackground(String... arg0) {
			News newsDetail = null;
			Document doc;
			try {
				Log.e("TAG", "+++++++++++++" + news.getUrl());
				doc = Jsoup.connect(news.getUrl()).get();
				newsDetail = new News();

				Element elemtTitle = doc.getElementById("title");
				if (elemtTitle != null) {
					newsDetail.setTitle(elemtTitle.text());
				}
				// Elements named "sj" set the time and those named "ly" set the summary, which
				// appears as the source line. Elements with any other name are skipped.
				Elements sjAndLy = doc.select("ltitle[name]");
				if (sjAndLy != null && sjAndLy.size() > 0) {
					for (Element element : sjAndLy) {
						if (element.attr("name").equals("sj")) {
							newsDetail.setTime(element.text());
						} else if (element.attr("name").equals("ly")) {
							newsDetail.setSummary(element.text());
						}
					}
				}

				Elements contents = doc.select("div.mobiletext");
				if (contents != null && contents.size() > 0) {
					// Only the first matching block is used; image tags in it are resolved through
					// imgGetter during this call.
					newsDetail.setBody(Html.fromHtml(contents.get(0).html(),
							imgGetter, null));
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			// Null only when the fetch throws IOException; a page lacking every expected element
			// still returns a News with empty fields.
			return newsDetail;
		}

		@Override
		protected void onPostExecute(News result) {
			// Null means the page fetch failed, and the error panel replaces the progress panel. A
			// null body means no div.mobiletext was found.
			if (result == null) {
				progress_linearLayout.setVisibility(LinearLayout.GONE);
				load_err_Linearlayout.setVisibility(LinearLayout.VISIBLE);
			} else {
				progress_linearLayout.setVisibility(LinearLayout.GONE);
				detail_viewswitcher.setVisibility(LinearLayout.VISIBLE);
				if (result.getBody() == null) {
					load_err_Linearlayout.setVisibility(LinearLayout.VISIBLE);
				} else {
					tvContent.setText(result.getBody());
					tvTime.setText(result.getTime());
					tvTitle.setText(result.getTitle());
					tvLy.setText("新闻来源:" + result.getSummary());
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress_linearLayout.setVisibility(LinearLayout.VISIBLE);
			detail_viewswitcher.setVisibility(LinearLayout.GONE);
		}

	}

	/**
	 * The count reaches the UI through publishProgress, so onProgressUpdate sets btnRight's text
	 * on the UI thread; the task's result is never read.
	 */
	class DetailAsynTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			btnRight.setText(values[0].toString());
			super.onProgressUpdate(values);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			try {

				String data = SyncHttp.httpGet((String) params[0], null);
				JSONObject js = (new JSONObject(data)).getJSONObject("data");
				// Any failure, whether network, JSON or a non-Integer totalnum, lands in the
				// catch, and the button then shows 0.
				int totalnum = (Integer) js.get("totalnum");
				publishProgress(totalnum);
			} catch (Exception e) {
				publishProgress(0);
				e.printStackTrace();
			}
			return 1;
		}
	}

	@Override
	protected void HandleTitleBarEvent(int buttonId) {
		// Id 0 finishes the screen; onDestroy then returns to Main as with the back key.
		switch (buttonId) {
		case 0:
			finish();
			break;

		default:
			break;
		}

	}
}
