/*
 * Exercises Main from the app's launch: the Welcome splash and its two-second hand-off, the title
 * bar's date and weather, key handling, and the rolling, reading and activity tabs with their
 * refresh and paging. It also covers the advert banner and activity sign-up. The static helpers
 * are shared with other tests. start and open bring Main up and wait for the rolling list's first
 * page; drag, pull and scrollToEnd move lists with synthetic touches; footer, row and tap scroll a
 * row into view before reading or clicking it. Each helper idles the main looper after acting, and
 * tests stop and restart the server to force network failures.
 */
package com.talrenex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppTestBase;
import com.talrenex.app.adapter.ListViewGunDongAdapter;
import com.talrenex.app.bean.Huodong;
import com.talrenex.app.bean.News;
import com.talrenex.app.common.Constants;
import com.talrenex.app.common.NetImageViewCache;
import com.talrenex.app.common.StaticVariable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The main screen from the app's start: splash, title bar, the tabs, activity sign-up, advert, keys. */
public class MainTest extends AppTestBase {
	/**
	 * Runs before each test, so an image is only decoded when its file really exists, and a cached
	 * picture keeps its true size, such as the 12x34 bitmap written by cache.
	 */
	@Before
	public void realImages() {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing image decodes to null
	}

	/** Welcome -> Main as the user starts it; waits for the rolling list's first page. */
	static ActivityController<Main> start() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// Two seconds of looper time let Welcome's delay pass, so it has started Main's Intent.
		idle(2000);
		return open(shadowOf(welcome).getNextStartedActivity());
	}

	static ActivityController<Main> open(Intent next) {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class, next).setup();
		ListView list = c.get().findViewById(R.id.frame_listview_gundong);
		// getCount includes the header and footer rows. The wait ends when items have arrived, or
		// when the footer has left 更多, for example to show 暂无数据 after a failed load.
		waitFor(() -> list.getCount() > 2 || !"更多".equals(footer(list)));
		idle(100);
		return c;
	}

	static void idle(long ms) {
		// Advances the looper's clock by ms and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger moved over v from fromY to toY, then let go. */
	static void drag(View v, int fromY, int toY) {
		// Ten even MOVE steps 20 ms apart; for example, 5 to 805 moves 80 px per step. UP comes at
		// 1000 ms, and the final idle lets flings and refreshes settle.
		long t = SystemClock.uptimeMillis();
		int x = v.getWidth() / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
		idle(1000);
	}

	static void pull(ListView list) {
		// From the top, a drag from y 5 down to the list's full height is the pull-down-to-refresh
		// gesture.
		list.setSelection(0);
		idle(50);
		drag(list, 5, list.getHeight());
	}

	/** Scrolls down until the footer shows or more rows come. */
	static void scrollToEnd(ListView list) {
		// Drags upward again and again. It stops when new rows arrive, when the last row is on
		// screen, or after 40 drags so a stuck list cannot loop forever.
		int n = list.getCount(), i = 0;
		do
			drag(list, list.getHeight() - 5, 5);
		while (++i < 40 && list.getCount() == n && list.getLastVisiblePosition() < n - 1);
	}

	static String footer(ListView list) {
		// The footer is the last position; it must be on screen for findViewById to reach its
		// text.
		list.setSelection(list.getCount() - 1);
		idle(50);
		return ((TextView) list.findViewById(R.id.listview_foot_more)).getText().toString();
	}

	static String newDataToast() {
		// New-data toasts use a custom view, so the message is read from its text view, not from
		// the toast's text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.new_data_toast_message)).getText().toString();
	}

	/** Taps row pos (header is 0); returns its title. */
	static TextView tap(ListView list, int pos, int titleId) {
		// The id passed is 0; only the position and view matter here.
		View row = row(list, pos);
		list.performItemClick(row, pos, 0);
		return row.findViewById(titleId);
	}

	static View row(ListView list, int pos) {
		// The idle lets the selection take effect; the result is null if the row is still off
		// screen.
		list.setSelection(pos);
		idle(100);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** The tapped row is dimmed and its article opens. */
	static void opensArticle(Main main, TextView title) {
		// The tapped row's title is redrawn in grey 0xff5a5a5a.
		assertEquals(0xff5a5a5a, title.getCurrentTextColor());
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
		assertEquals(title.getText(), ((News) detail.getSerializableExtra("news")).getTitle());
	}

	static String next(Activity a) {
		// Throws if nothing was started, which fails the test.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static void cache(String url) throws IOException {
		// Writes a 12x34 PNG where the image cache would keep url: in the folder given by
		// isCacheFileIsExit, under the name changeUrlToName builds. The app then finds the picture
		// without any network request.
		NetImageViewCache cache = NetImageViewCache.getInstance();
		try (FileOutputStream out = new FileOutputStream(cache.isCacheFileIsExit() + "/" + cache.changeUrlToName(url))) {
			Bitmap.createBitmap(12, 34, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void welcomeThenTitleBar() throws Exception {
		String pic = "http://127.0.0.1/home.png";
		cache(pic);
		long t0 = SystemClock.uptimeMillis();
		Welcome welcome = Robolectric.buildActivity(Welcome.class, new Intent().putExtra("homepic", pic)).setup().get();
		// Height 34 shows the splash used the cached picture for the homepic extra.
		assertEquals(34, ((BitmapDrawable) welcome.findViewById(R.id.start2scree).getBackground()).getBitmap().getHeight());
		// Idles to 1 ms before the two-second mark counted from t0; if setup took 30 ms, that is
		// 1969 ms. Nothing may have started yet, and one more millisecond must start Main.
		idle(t0 + 1999 - SystemClock.uptimeMillis());
		assertNull(shadowOf(welcome).getNextStartedActivity());
		idle(1);
		assertTrue(welcome.isFinishing());
		Main main = open(shadowOf(welcome).getNextStartedActivity()).get();

		TextView title = main.findViewById(R.id.titleText);
		LocalDate d = LocalDate.now();
		// The date has no zero padding, for example 2026.1.5 星期.
		waitFor(() -> title.getText().toString().startsWith(d.getYear() + "." + d.getMonthValue() + "." + d.getDayOfMonth() + " 星期"));
		TextView temp = main.findViewById(R.id.weather_text);
		waitFor(() -> temp.getText().length() > 0);
		assertEquals("6℃~1℃", temp.getText().toString());
		assertEquals(R.drawable.h13, shadowOf(((ImageView) main.findViewById(R.id.weather_image)).getDrawable()).getCreatedFromResId());
		main.findViewById(R.id.weather_relative).performClick();
		assertEquals(Weather.class.getName(), next(main));
		// no "second_img": no advert
		assertEquals(View.GONE, main.findViewById(R.id.advert_layout).getVisibility());
	}

	@Test
	public void keysAndTitleButton() {
		Main main = start().get();
		main.findViewById(R.id.leftButton).performClick();
		assertEquals(SoftSetup.class.getName(), next(main));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(SoftSetup.class.getName(), next(main));
		// A key Main does not handle is not consumed.
		assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Each back press brings the exit dialog: the negative button leaves Main running, and the
		// positive one finishes it.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			assertFalse(main.isFinishing());
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("确定退出吗？", shadowOf(ask).getTitle().toString());
			ask.getButton(button).performClick();
			idle(10);
		}
		assertTrue(main.isFinishing());
	}

	@Test
	public void rollingTab() {
		Main main = start().get();
		ListView list = main.findViewById(R.id.frame_listview_gundong);
		// Twenty rows, plus the header and footer.
		assertEquals(20, list.getCount() - 2);
		assertEquals("更多", footer(list));
		pull(list);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("已是最新数据", newDataToast());
		// Each scroll to the end loads one more page: 20 more rows (42), then the last 2 (44),
		// after which the footer says all is loaded.
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 42);
		assertEquals("更多", footer(list));
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 44);
		assertEquals("已加载全部", footer(list));
		opensArticle(main, tap(list, 3, R.id.gundong_listitem_title));
	}

	/** A summary's 【tag】 is red; a 】 before the first 【 stays plain. */
	@Test
	public void rollingSummaryTagIsRed() {
		News n = new News();
		n.setTitle("标题");
		n.setImgurl("");
		// The stray 】 comes before the first 【, and only 【快讯】 gets the red span.
		n.setSummary("第1】条【快讯】正文");
		View row = new ListViewGunDongAdapter(RuntimeEnvironment.getApplication(), List.of(n), R.layout.gundong_listitem)
				.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
		Spanned text = (Spanned) ((TextView) row.findViewById(R.id.gundong_listitem_content)).getText();
		ForegroundColorSpan[] red = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		// Only the first span is checked; it covers the brackets as well as the word.
		assertEquals("【快讯】", text.subSequence(text.getSpanStart(red[0]), text.getSpanEnd(red[0])).toString());
	}

	@Test
	public void rollingTabWhenServerFails() throws IOException {
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Every player gets a 60-second length, so its sound can start; the listener keeps each
		// player's shadow for the check below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		stopServer();
		try {
			Main main = start().get();
			ListView list = main.findViewById(R.id.frame_listview_gundong);
			// With the server down, the first load ends in 暂无数据 and a network toast.
			assertEquals("暂无数据", footer(list));
			assertEquals("网络连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());
			startServer();
			pull(list);
			// After the restart a pull loads the first page: 20 rows plus header and footer.
			waitFor(() -> list.getCount() == 22);
			idle(100);
			assertEquals("更新了20条数据", newDataToast());
			assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState()); // the ringer is on
			// Paging fails while the server is down, then succeeds once it is back.
			stopServer();
			scrollToEnd(list);
			waitFor(() -> "加载失败".equals(footer(list)));
			startServer();
			scrollToEnd(list);
			waitFor(() -> list.getCount() == 42);
		} finally {
			startServer();
		}
	}

	static ListView column(ViewPager pager, View tab) {
		// Each pager page carries the tag of its tab, which finds the list for a tab.
		return (ListView) pager.findViewWithTag(tab.getTag());
	}

	@Test
	public void readingTab() {
		Main main = start().get();
		main.findViewById(R.id.main_footer_yuedu).performClick();
		idle(100);
		ViewPager pager = main.findViewById(R.id.yuedu_pager);
		RadioGroup tabs = main.findViewById(R.id.radiogroup);
		assertEquals(8, tabs.getChildCount());
		// Pager page n belongs to tab n-1: page 3 checks the third tab, and clicking the second
		// tab shows page 2.
		assertEquals(10, pager.getAdapter().getCount());
		RadioButton first = (RadioButton) tabs.getChildAt(0);
		assertEquals("要闻", first.getText().toString());
		assertTrue(first.isChecked());
		ListView list = column(pager, first);
		waitFor(() -> list.getCount() == 22);
		idle(100);
		// row 1: recommend (state 3), title over its picture; row 2: text; row 3: picture (state 2)
		assertNull(row(list, 1).findViewById(R.id.yuedu_content));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.yuedu_image).getVisibility());
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.yuedu_image).getVisibility());
		assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.yuedu_image).getVisibility());
		scrollToEnd(list);
		// the column's list may ask twice (no paging state is kept): wait for both answers
		waitFor(() -> list.getCount() == 24 && "已加载全部".equals(footer(list)));

		pager.setCurrentItem(3);
		idle(500);
		RadioButton third = (RadioButton) tabs.getChildAt(2);
		assertTrue(third.isChecked());
		// The checked tab's text turns red.
		assertEquals(0xffff0000, third.getCurrentTextColor());
		View root = main.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 10; i++) {
			root.draw(canvas); // drawing runs the smooth scroll
			idle(100);
		}
		// the tab strip scrolls the chosen tab to its left edge
		assertEquals(110, main.findViewById(R.id.horizontalScrollView).getScrollX());
		// The third tab's column loads its 8 rows.
		waitFor(() -> column(pager, third).getCount() == 8);

		RadioButton second = (RadioButton) tabs.getChildAt(1);
		second.performClick();
		idle(500);
		assertEquals(2, pager.getCurrentItem());
		ListView list2 = column(pager, second);
		waitFor(() -> list2.getCount() == 8);
		idle(100);
		assertEquals("已加载全部", footer(list2));
		pull(list2);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("已是最新数据", newDataToast());
		opensArticle(main, tap(list2, 2, R.id.yuedu_title));
	}

	@Test
	public void readingTabSavedColumnsAndRebuild() {
		SharedPreferences category = RuntimeEnvironment.getApplication().getSharedPreferences("category", 0);
		// Two saved columns make two tabs, in the saved order.
		category.edit().putString("list", "12-财经,14-文化,").commit();
		ActivityController<Main> c = start();
		Main main = c.get();
		main.findViewById(R.id.main_footer_yuedu).performClick();
		ViewPager pager = main.findViewById(R.id.yuedu_pager);
		RadioGroup tabs = main.findViewById(R.id.radiogroup);
		waitFor(() -> tabs.getChildCount() == 2);
		idle(500);
		assertEquals("文化", ((RadioButton) tabs.getChildAt(1)).getText().toString());
		assertTrue(column(pager, tabs.getChildAt(0)).isShown());
		// from another tab the user changes the columns in the settings, then comes back
		main.findViewById(R.id.main_footer_gundong).performClick();
		category.edit().putString("list", "13-体育,15-科技,16-健康,").commit();
		// With the flag set, the resume rebuilds the tabs from the new list, three columns here;
		// the finally clears it even if the wait fails.
		StaticVariable.ischoose = true;
		try {
			c.pause().resume();
			waitFor(() -> tabs.getChildCount() == 3);
		} finally {
			StaticVariable.ischoose = false;
		}
		main.findViewById(R.id.main_footer_yuedu).performClick();
		idle(500);
		assertEquals("体育", ((RadioButton) tabs.getChildAt(0)).getText().toString());
		ListView list = column(pager, tabs.getChildAt(0));
		assertTrue(list.isShown());
		waitFor(() -> list.getCount() == 8);
	}

	@Test
	public void advertBanner() throws IOException {
		cache("http://media.example:8000/us/ad.png");
		// second_img holds a picture name and a link separated by |; tapping the banner opens the
		// link.
		RuntimeEnvironment.getApplication().getSharedPreferences("welcome", 0).edit().putString("second_img", "ad.png|http://127.0.0.1/ad").commit();
		try {
			Main main = start().get();
			View advert = main.findViewById(R.id.advert_layout);
			assertEquals(View.VISIBLE, advert.getVisibility());
			main.findViewById(R.id.main_footer_yuedu).performClick();
			// The banner hides on 悦读 and shows again on 活动. After it is closed there it stays
			// hidden on 滚动 but shows on the mokou tab.
			assertEquals(View.GONE, advert.getVisibility());
			main.findViewById(R.id.main_footer_huodong).performClick();
			assertEquals(View.VISIBLE, advert.getVisibility());
			main.findViewById(R.id.iv_advert).performClick();
			Intent link = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals("http://127.0.0.1/ad", link.getDataString());
			main.findViewById(R.id.btn_close_advert).performClick();
			assertEquals(View.GONE, advert.getVisibility());
			main.findViewById(R.id.main_footer_gundong).performClick();
			assertEquals(View.GONE, advert.getVisibility());
			main.findViewById(R.id.main_footer_mokou).performClick();
			assertEquals(View.VISIBLE, advert.getVisibility());
		} finally {
			// Resets both static flags so the banner state does not carry over to later tests.
			Constants.ADVERT_DUJIA_FLAG = Constants.ADVERT_HUODONG_FLAG = true;
		}
	}

	@Test
	public void activityTabPageAndSignUp() {
		Main main = start().get();
		main.findViewById(R.id.main_footer_huodong).performClick();
		ListView list = main.findViewById(R.id.frame_listview_huodong);
		// Five activities, plus the header and footer.
		waitFor(() -> list.getCount() == 7);
		idle(100);
		assertEquals("已加载全部", footer(list));
		pull(list);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("已是最新数据", newDataToast());
		// all loaded: scrolling to the end asks for no more
		scrollToEnd(list);
		idle(500);
		assertEquals(7, list.getCount());

		TextView title = tap(list, 2, R.id.huodong_title);
		Intent page = shadowOf(main).getNextStartedActivity();
		Huodong hd = (Huodong) page.getSerializableExtra("huodong");
		assertEquals(title.getText(), hd.getTitle());
		ActivityController<HuodongContent> shown = Robolectric.buildActivity(HuodongContent.class, page).setup();
		HuodongContent content = shown.get();
		// The content screen loads the activity's own URL into its WebView.
		assertEquals(hd.getUrl(), shadowOf((WebView) content.findViewById(R.id.huodong_webview)).getLastLoadedUrl());
		content.findViewById(R.id.huodong_baoming).performClick();
		Intent form = shadowOf(content).getNextStartedActivity();
		assertEquals(hd.getHid(), ((Huodong) form.getSerializableExtra("huodong")).getHid());

		backCloses(shown);

		// An empty age is refused with a toast. Age 30 signs up and finishes the form; the same
		// phone a second time is refused.
		signUp(form, "");
		assertEquals("请完善信息后提交!", ShadowToast.getTextOfLatestToast());
		HuodongBaoMing done = signUp(form, "30");
		waitFor(() -> "恭喜你，报名成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(done.isFinishing());
		signUp(form, "30"); // the same phone again: the server refuses it
		waitFor(() -> "对不起，报名失败!".equals(ShadowToast.getTextOfLatestToast()));
	}

	static HuodongBaoMing signUp(Intent form, String age) {
		// Fills a fixed name and phone, the given age, and submits. The activity is returned so
		// the caller can check whether it finished.
		HuodongBaoMing a = Robolectric.buildActivity(HuodongBaoMing.class, form).setup().get();
		((EditText) a.findViewById(R.id.name)).setText("张三");
		((EditText) a.findViewById(R.id.age)).setText(age);
		((EditText) a.findViewById(R.id.phone)).setText("13900000004");
		a.findViewById(R.id.register).performClick();
		return a;
	}
}
