/*
 * Tests the article screen Detail, together with Push and PinglunDetail where they share its
 * features, against the server from AppTestBase. Static helpers build screens the way the app
 * does: news fetches an item of the rolling list, opened and screen start a screen with the extra
 * news, detailOpened goes through UIHelper.showDetail, and started builds whatever a screen
 * launched last. loaded waits until the title and the comment count are shown, and touch, fling
 * and doubleTap send raw MotionEvents to the activity's gesture handling. The tests cover the
 * content, images, load failures, favourites, gestures, the advert banner, Push's return to Main
 * and sharing.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppContext;
import com.talrenex.app.AppTestBase;
import com.talrenex.app.bean.News;
import com.talrenex.app.common.Constants;
import com.talrenex.app.common.DBHelper;
import com.talrenex.app.common.NetImageViewCache;
import com.talrenex.app.common.SharePreNames;
import com.talrenex.app.common.UIHelper;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.List;

import newsserver.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The article screen (Detail, and Push for a pushed News) against the news server. */
public class DetailTest extends AppTestBase {

	/** Item i of the server's rolling list (item 0, nid 1001, has 23 comments). */
	static News news(int i) throws Exception {
		// Every call fetches the page again, so two calls give equal but separate News objects;
		// the head title is set on each.
		News n = ((AppContext) RuntimeEnvironment.getApplication()).getGundongList(1, 1, true).getNewslist().get(i);
		n.setHeadtitle("滚动");
		return n;
	}

	/** The screen that from started last, as cls, created and resumed. */
	static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue, so each call sees the next
		// start; the target class is checked before the screen is built from the intent.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		return started(from, cls).get();
	}

	/** A screen opened for n as the app opens it: the News in extra "news". */
	static <T extends Activity> ActivityController<T> opened(Class<T> cls, News n) {
		// The News goes in as a Serializable extra, the form in which the screens read it back.
		return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("news", n)).setup();
	}

	static <T extends Activity> T screen(Class<T> cls, News n) {
		return opened(cls, n).get();
	}

	/** The article screen as a list opens it (UIHelper.showDetail). */
	static ActivityController<Detail> detailOpened(News n) {
		// A bare Activity plays the list, so that showDetail has a screen to start from.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		UIHelper.showDetail(list, n);
		return started(list, Detail.class);
	}

	static Detail detail(News n) {
		return detailOpened(n).get();
	}

	static TextView text(Activity a, int id) {
		return a.findViewById(id);
	}

	/** The comment count on the title's right button, once the article and the count are shown. */
	static String loaded(BaseActivity a) {
		// The count is the first child of the title bar's right layout; it and the article's title
		// fill in asynchronously, so both are waited on.
		TextView count = (TextView) a.ly.rightLayout.getChildAt(0);
		waitFor(() -> text(a, R.id.tvTitle).length() > 0 && count.length() > 0);
		return count.getText().toString();
	}

	static void touch(Activity a, long down, long t, int action, int x) {
		// Every event is at y 200 with meta state 0; down is the gesture's start time, shared by
		// all of its events.
		a.dispatchTouchEvent(MotionEvent.obtain(down, t, action, x, 200, 0));
	}

	static void fling(Activity a, int fromX, int toX) {
		// Down, a move to the midpoint, then up within 20 ms, fast enough to read as a fling: 300
		// to 50 passes through 175.
		long t = SystemClock.uptimeMillis();
		touch(a, t, t, MotionEvent.ACTION_DOWN, fromX);
		touch(a, t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
		touch(a, t, t + 20, MotionEvent.ACTION_UP, toX);
	}

	static void doubleTap(Activity a) {
		// Two taps at x 100, each 50 ms long and 150 ms apart, well inside the usual double-tap
		// timeout.
		long t = SystemClock.uptimeMillis();
		touch(a, t, t, MotionEvent.ACTION_DOWN, 100);
		touch(a, t, t + 50, MotionEvent.ACTION_UP, 100);
		touch(a, t + 150, t + 150, MotionEvent.ACTION_DOWN, 100);
		touch(a, t + 150, t + 200, MotionEvent.ACTION_UP, 100);
	}

	@Test
	public void articleFromMainWithCountCommentsAndWriting() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = main.findViewById(R.id.frame_listview_gundong);
		waitFor(() -> list.getCount() > 2);
		MainTest.idle(100);
		// Clicks position 1 through its child view, offset by the first visible position so the
		// right row is used whatever the scroll.
		list.performItemClick(list.getChildAt(1 - list.getFirstVisiblePosition()), 1, 0);
		Detail d = next(main, Detail.class);
		// The screen opened is the article with nid 1001, which has 23 comments.
		assertEquals("23", loaded(d));
		assertEquals("晨报滚动", d.ly.tvTitle.getText().toString());
		assertEquals("示例市今冬首场降雪如期而至 交通总体平稳", text(d, R.id.tvTitle).getText());
		assertTrue(text(d, R.id.tvTime).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("新闻来源:示例晨报", text(d, R.id.tvLy).getText());
		Spanned body = (Spanned) text(d, R.id.tvContent).getText();
		assertTrue(body.toString().contains("市民可通过政务服务平台了解详情"));
		// the article's picture, fetched and scaled to the screen's width (320 px)
		ImageSpan img = body.getSpans(0, body.length(), ImageSpan.class)[0];
		assertEquals(320, img.getDrawable().getBounds().width());
		assertEquals(240, img.getDrawable().getBounds().height());

		// The count button opens the comments for this article; the edit box opens the
		// comment-writing screen.
		d.ly.rightLayout.getChildAt(0).performClick();
		Intent comments = shadowOf(d).getNextStartedActivity();
		assertEquals(PinglunDetail.class.getName(), comments.getComponent().getClassName());
		assertEquals("1001", ((News) comments.getSerializableExtra("news")).getNid());
		d.findViewById(R.id.detail_editbox).performClick();
		assertEquals(WritePinglun.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}

	/** A picture as wide as the screen is shown as it comes, and stays drawable. */
	@Test
	@Config(qualifiers = "w160dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureAsWideAsTheScreenStaysDrawable() throws Exception {
		// Runs for Detail and Push at 160 dp width: the picture must come out 160 wide, and its
		// bitmap must not have been recycled.
		for (Class<? extends BaseActivity> cls : List.of(Detail.class, Push.class)) {
			BaseActivity a = screen(cls, news(0));
			loaded(a);
			Spanned body = (Spanned) text(a, R.id.tvContent).getText();
			BitmapDrawable img = (BitmapDrawable) body.getSpans(0, body.length(), ImageSpan.class)[0].getDrawable();
			assertEquals(160, img.getBounds().width());
			assertFalse(img.getBitmap().isRecycled());
		}
	}

	@Test
	public void gifAndFailedImagesGetThePlaceholder() throws Exception {
		Detail d = detail(news(1));
		// A .gif source and a file missing on the server both give the default list image,
		// identified by its resource id.
		for (String src : new String[] { "http://127.0.0.1/anim.gif", news(0).getUrl() + "/none.png" })
			assertEquals(R.drawable.list_head_default_image, shadowOf(d.imgGetter.getDrawable(src)).getCreatedFromResId());
	}

	@Test
	public void failedPageShowsErrorViewAndRefreshLoadsAgain() throws Exception {
		int port;
		// Binding port 0 and closing again gives a free port with nothing listening, so loading
		// the page fails.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		News n = news(2);
		n.setUrl("http://127.0.0.1:" + port + "/article/" + n.getNid());
		Detail d = detail(n);
		View err = d.findViewById(R.id.load_err_Linearlayout);
		waitFor(() -> err.getVisibility() == View.VISIBLE);
		assertFalse(d.findViewById(R.id.detail_scrollview).isShown());
		// A server starts on that port only after the error view has shown; refresh must then hide
		// the error view at once and load the article.
		NewsServer back = NewsServer.start(port);
		try {
			d.findViewById(R.id.refresh).performClick();
			assertEquals(View.GONE, err.getVisibility());
			loaded(d);
			assertEquals(n.getTitle(), text(d, R.id.tvTitle).getText());
		} finally {
			back.stop();
		}
	}

	static int favourites(String title) {
		// Counts the rows of table favorite with this title.
		try (Cursor c = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select nid from favorite where title = ?", new String[] { title })) {
			return c.getCount();
		}
	}

	/** Each screen's checkbox adds or removes the article, starting from what the table holds. */
	@Test
	public void favouriteCheckboxOnDetailPushAndComments() throws Exception {
		News n = news(3);
		List<Class<? extends Activity>> screens = List.of(Detail.class, PinglunDetail.class, Push.class, Detail.class);
		// The same article on Detail, comments, Push, then Detail again: each click flips the
		// favourite, so even indexes add and odd ones remove, and the table goes 1, 0, 1, 0.
		for (int i = 0; i < screens.size(); i++) {
			Activity a = screen(screens.get(i), n);
			a.findViewById(R.id.detail_shouchang).performClick();
			boolean added = i % 2 == 0;
			assertEquals(added ? "收藏成功" : "已取消收藏", ShadowToast.getTextOfLatestToast());
			assertEquals(added ? 1 : 0, favourites(n.getTitle()));
		}
	}

	@Test
	public void gesturesFullScreenAndClosing() throws Exception {
		News n = news(0);
		ActivityController<Detail> c = detailOpened(n);
		Detail d = c.get();
		loaded(d);
		View footer = d.findViewById(R.id.detail_relative_footer);
		// A double tap hides the footer and the title bar and sets the fullscreen flag; a second
		// double tap restores all three.
		doubleTap(d);
		assertEquals(View.GONE, footer.getVisibility());
		assertFalse(d.ly.tvTitle.isShown());
		assertTrue((d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		doubleTap(d);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertTrue(d.ly.tvTitle.isShown());
		assertEquals(0, d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A right-to-left fling opens the comments and leaves Detail open; a left-to-right fling
		// closes it, as do back and the title bar's left button.
		fling(d, 300, 50);
		assertEquals(PinglunDetail.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertFalse(d.isFinishing());
		closes(c, () -> fling(d, 20, 280));
		backCloses(detailOpened(n));
		Detail left = detail(n);
		left.ly.leftButton.performClick();
		assertTrue(left.isFinishing());
	}

	@Test
	public void advertBannerShowsOpensAndCloses() throws Exception {
		String link = "http://127.0.0.1/ad";
		// fource_img holds the image name and the link joined by a bar; the image is written into
		// the cache under its cache name, so the banner can show without a download.
		RuntimeEnvironment.getApplication().getSharedPreferences(SharePreNames.WELCOME, 0).edit()
				.putString("fource_img", "ad.png|" + link).commit();
		NetImageViewCache cache = NetImageViewCache.getInstance();
		try (FileOutputStream out = new FileOutputStream(cache.isCacheFileIsExit() + "/"
				+ cache.changeUrlToName("http://wk.news.example:8000/us/ad.png"))) {
			Bitmap.createBitmap(32, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The flag lets the banner show; closing it keeps new Detail screens from showing it, and
		// the flag is set again at the end so tests run later get the banner.
		Constants.ADVERT_DETAIL_FLAG = true;
		Detail d = detail(news(0));
		View advert = d.findViewById(R.id.advert_layout);
		assertEquals(View.VISIBLE, advert.getVisibility());
		d.findViewById(R.id.iv_advert).performClick();
		Intent open = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(link, open.getDataString());
		d.findViewById(R.id.btn_close_advert).performClick();
		assertEquals(View.GONE, advert.getVisibility());
		// closed for the rest of the run
		assertEquals(View.GONE, detail(news(0)).findViewById(R.id.advert_layout).getVisibility());
		Constants.ADVERT_DETAIL_FLAG = true;
	}

	@Test
	public void pushShowsArticleAndReturnsToMain() throws Exception {
		News n = news(0);
		// turned: the screen is made again, and Main stays where it is
		ActivityController<Push> turned = opened(Push.class, n);
		loaded(turned.get());
		turned.recreate();
		assertNull(shadowOf(turned.get()).getNextStartedActivity());
		// Three ways out, back, the left button and a fling, must each start Main with CLEAR_TOP
		// exactly once.
		for (int i = 0; i < 3; i++) {
			ActivityController<Push> c = opened(Push.class, n);
			Push p = c.get();
			assertEquals("23", loaded(p));
			assertEquals(n.getTitle(), text(p, R.id.tvTitle).getText());
			if (i == 0)
				backCloses(c);
			else if (i == 1)
				closes(c, () -> p.ly.leftButton.performClick());
			else
				closes(c, () -> fling(p, 20, 280));
			Intent main = shadowOf(p).getNextStartedActivity();
			assertEquals(Main.class.getName(), main.getComponent().getClassName());
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
			assertNull(shadowOf(p).getNextStartedActivity());
		}
	}

	/** Share from each screen: the text and the platforms, then the stand-in's failure. */
	@Test
	public void shareShowsTextAndPlatformsThenFailure() throws Exception {
		News n = news(0);
		// For each screen the share dialog's title begins with the title, a space and the URL;
		// item 0 is clicked, the test waits for the failure toast, and the toasts are reset so the
		// next screen's wait cannot match this one.
		for (Class<? extends Activity> cls : List.of(Detail.class, Push.class, PinglunDetail.class)) {
			Activity a = screen(cls, n);
			a.findViewById(R.id.detail_fenxiang).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ShadowAlertDialog shown = shadowOf(dialog);
			assertTrue(((TextView) shown.getCustomTitleView()).getText().toString().startsWith(n.getTitle() + " " + n.getUrl()));
			assertEquals("新浪微博", shown.getItems()[0]);
			shown.clickOnItem(0);
			waitFor(() -> "无法连接分享服务，分享到新浪微博失败".equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
		}
	}
}
