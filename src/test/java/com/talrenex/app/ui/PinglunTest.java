/*
 * Tests the article-comments screen (PinglunDetail) and the write-comment screen (WritePinglun)
 * against the comment service that AppContext and SyncHttp reach. The first test opens the
 * comments from an article, posts a comment straight over HTTP, pulls the list down to refresh,
 * and scrolls to the bottom to load the rest. The second test posts through WritePinglun and
 * checks both the server and the local table mypl. Server comments persist from step to step, so
 * order matters: the refresh expects exactly one new item because exactly one post was made before
 * it.
 */
package com.talrenex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppContext;
import com.talrenex.app.AppTestBase;
import com.talrenex.app.bean.News;
import com.talrenex.app.bean.Parameter;
import com.talrenex.app.bean.Pinglun;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.DBHelper;
import com.talrenex.app.common.SharePreNames;
import com.talrenex.app.common.SyncHttp;
import com.talrenex.app.common.UIHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The comments of an article (PinglunDetail) and writing one (WritePinglun). */
public class PinglunTest extends AppTestBase {

	/**
	 * Builds one name/value pair; SyncHttp.httpPost takes a list of these as its form fields.
	 */
	static Parameter param(String name, String value) {
		Parameter p = new Parameter();
		p.setName(name);
		p.setValue(value);
		return p;
	}

	/**
	 * Fetches comments for nid through AppContext, as the screen does; callers treat index 0 as
	 * the newest comment.
	 */
	static List<Pinglun> serverComments(String nid) throws Exception {
		return ((AppContext) RuntimeEnvironment.getApplication()).getPinglunList(1, 1, true, nid).getPinglunlist();
	}

	/** What the list's footer (its last row) says. */
	static String footer(ListView list) {
		// The footer is built fresh from the adapter's last position instead of being read from a
		// visible child, so this works even when the footer is scrolled off screen.
		View last = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return ((TextView) last.findViewById(R.id.listview_foot_more)).getText().toString();
	}

	@Test
	public void commentsPageRefreshAndMore() throws Exception {
		News n = DetailTest.news(0);
		Detail d = DetailTest.detail(n);
		// The first child of Detail's right title-bar area requests PinglunDetail, and
		// DetailTest.started builds that request into a controller.
		d.ly.rightLayout.getChildAt(0).performClick();
		ActivityController<PinglunDetail> c = DetailTest.started(d, PinglunDetail.class);
		PinglunDetail p = c.get();
		ListView list = p.findViewById(R.id.frame_pinglundetail);
		// Position 1 holds the newest comment and the last position is the footer, so 22 rows are
		// a header, 20 comments and the footer.
		waitFor(() -> list.getAdapter().getCount() == 22);
		// Lets pending main-thread work run before the views are read.
		MainTest.idle(100);
		assertEquals("评论", p.ly.tvTitle.getText().toString());
		assertEquals("更多", footer(list));
		Pinglun newest = serverComments("1001").get(0);
		// getChildAt counts from the first visible row, so subtracting getFirstVisiblePosition
		// maps adapter position 1 to its view.
		TextView author = list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.pinglun_listitem_author);
		assertEquals(newest.getUsername(), author.getText().toString());

		// someone else comments; pulling down brings it with the new-items toast
		assertEquals("1", SyncHttp.httpPost(URLs.fabiaoplUrl,
				List.of(param("nid", "1001"), param("username", "reader01"), param("rcontent", "写得好"))));
		// Dragging from y 10 to y 400 pulls the list down, which triggers a refresh.
		MainTest.drag(list, 10, 400);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("更新了1条数据", MainTest.newDataToast());
		// The count stays at 22 because a refresh reloads only the first page: the new comment
		// enters and the oldest one leaves.
		assertEquals(22, list.getAdapter().getCount());
		// Dragging upward scrolls down until the footer shows, which loads the next page.
		while (list.getLastVisiblePosition() < list.getCount() - 1)
			MainTest.drag(list, 400, 10);
		// 26 rows leave 24 comments, which is all the server holds, hence the footer 已加载全部.
		waitFor(() -> list.getAdapter().getCount() == 26);
		MainTest.idle(100);
		assertEquals("已加载全部", footer(list));

		p.findViewById(R.id.detail_editbox).performClick();
		assertEquals(WritePinglun.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		// closes expects c to finish when the horizontal fling from x 20 to x 280 runs.
		closes(c, () -> DetailTest.fling(p, 20, 280));
		backCloses(DetailTest.opened(PinglunDetail.class, n));
	}

	/**
	 * A plain host Activity calls UIHelper.showPinglun, and the WritePinglun request it records is
	 * then started.
	 */
	static ActivityController<WritePinglun> write(News n) {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		UIHelper.showPinglun(from, n);
		return DetailTest.started(from, WritePinglun.class);
	}

	/** The names on the rows of table mypl (My comments) that hold "好文章" for nid. */
	static String myComments(String nid) {
		// Each name is followed by ';', so one row gives "reader01;", two rows give
		// "reader01;reader01;", and no row gives "".
		StringBuilder names = new StringBuilder();
		try (Cursor c = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select name from mypl where nid = ? and content = ?", new String[] { nid, "好文章" })) {
			while (c.moveToNext())
				names.append(c.getString(0)).append(';');
		}
		return names.toString();
	}

	@Test
	public void writeCommentPostsSavesAndCloses() throws Exception {
		// commit writes synchronously, so WritePinglun reads the name when it is created and shows
		// it in its username field.
		RuntimeEnvironment.getApplication().getSharedPreferences(SharePreNames.USERINFO, 0).edit()
				.putString("username", "reader01").commit();
		News n = DetailTest.news(1);
		ActivityController<WritePinglun> c = write(n);
		WritePinglun w = c.get();
		assertEquals("reader01", DetailTest.text(w, R.id.username).getText().toString());
		TextView content = w.findViewById(R.id.pingluncontent);
		View post = w.ly.rightLayout.getChildAt(0);
		// Content made only of spaces counts as empty and is rejected before any post.
		content.setText("  ");
		post.performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

		content.setText("好文章");
		closes(c, () -> {
			post.performClick();
			waitFor(() -> w.isFinishing());
		});
		assertEquals("评论发表成功", ShadowToast.getTextOfLatestToast());
		// Exactly one mypl row shows that a successful post is saved locally only once.
		assertEquals("reader01;", myComments("1002"));
		Pinglun first = serverComments("1002").get(0);
		assertEquals("reader01", first.getUsername());
		assertEquals("好文章", first.getContent());

		// the server refuses a comment on an article it does not know
		n.setNid("9999");
		ActivityController<WritePinglun> refusedScreen = write(n);
		WritePinglun refused = refusedScreen.get();
		((TextView) refused.findViewById(R.id.pingluncontent)).setText("好文章");
		refused.ly.rightLayout.getChildAt(0).performClick();
		waitFor(() -> "评论发表失败".equals(ShadowToast.getTextOfLatestToast()));
		// A refused post keeps the screen open and writes no mypl row.
		assertFalse(refused.isFinishing());
		assertEquals("", myComments("9999"));
		backCloses(refusedScreen);
	}
}
