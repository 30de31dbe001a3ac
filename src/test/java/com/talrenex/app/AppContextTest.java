/*
 * Exercises AppContext and SyncHttp against the server that AppTestBase starts: the list getters
 * page by page, form posts whose effects later reads must show, and the toasts that AppException
 * chooses for a bad status and for a stopped server. Posts go through post, which builds the
 * Parameter list the screens send, and state reads the JSON state field from the answer. The error
 * test stops the shared server and starts it again in finally, so tests that run after it in the
 * class still have a server.
 */
package com.talrenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.Huodong;
import com.talrenex.app.bean.News;
import com.talrenex.app.bean.NewsList;
import com.talrenex.app.bean.Parameter;
import com.talrenex.app.bean.PartList;
import com.talrenex.app.bean.Pinglun;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.SyncHttp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The data layer against the news server: the lists, the forms' posts, and a server that is down. */
public class AppContextTest extends AppTestBase {
	/**
	 * Under Robolectric the application is the app's AppContext, so its data getters can be called
	 * directly.
	 */
	private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();

	@Test
	public void listsComePageByPage() throws Exception {
		// Pages 1 and 2 of the rolling list: the first must be full at 20 items, the second holds
		// whatever remains.
		NewsList p1 = app.getGundongList(0, 1, false), p2 = app.getGundongList(0, 2, false);
		assertEquals(20, p1.getPageSize());
		assertTrue(p2.getPageSize() > 0);
		// Collecting nids in a set checks that the pages do not overlap: if p2 holds 5 items, the
		// set must hold 25 distinct ids.
		Set<String> nids = new HashSet<String>();
		for (NewsList l : new NewsList[] { p1, p2 })
			for (News n : l.getNewslist())
				nids.add(n.getNid());
		assertEquals(20 + p2.getPageSize(), nids.size());
		assertTrue(p1.getNewslist().get(0).getUrl().startsWith(URLs.HOST + "/article/"));

		// The columns of part type "2"; the reading list of the first column is read next.
		PartList parts = app.getPartList(0, 1, false, "2");
		assertTrue(parts.getPartCount() >= 7);
		NewsList column = app.getYueduList(0, 1, false, parts.getPartlist().get(0).getPid());
		// The column must lead with an item of state 3 and hold at least one item of state 2 that
		// carries an image URL.
		assertEquals(3, column.getNewslist().get(0).getState());
		boolean image = false;
		for (News n : column.getNewslist())
			image |= n.getState() == 2 && !n.getImgurl().equals("");
		assertTrue(image);
		// An unknown column id gives an empty page rather than an exception.
		assertEquals(0, app.getYueduList(0, 1, false, "nosuch").getPageSize());

		// the count Detail shows is the total of the comment pages
		String nid = p1.getNewslist().get(0).getNid();
		// Read straight from the server's JSON with a page size of 1, since only totalnum is
		// needed; page one must then hold 20 and page two the remainder.
		int total = new JSONObject(SyncHttp.httpGet(URLs.pinglunDetailUrl, "page=1&pageSize=1&nid=" + nid))
				.getJSONObject("data").getInt("totalnum");
		int first = app.getPinglunList(0, 1, false, nid).getPinglunCount();
		assertEquals(20, first);
		assertEquals(total, first + app.getPinglunList(0, 2, false, nid).getPinglunCount());
	}

	@Test
	public void postsChangeLaterAnswers() throws Exception {
		// The first registration answers state 1; the same username again answers 2 even with a
		// different email; a wrong password must not log in.
		assertEquals("1", state(URLs.registUrl, "username", "reader02", "truename", "王读者", "email", "r02@example.com", "pwd", "654321"));
		assertEquals("2", state(URLs.registUrl, "username", "reader02", "truename", "王读者", "email", "r03@example.com", "pwd", "654321"));
		assertFalse("1".equals(state(URLs.loginUrl, "username", "reader02", "pwd", "123456")));
		// Login answers with the nick given at registration, which shows that the registration was
		// stored.
		JSONObject login = new JSONObject(post(URLs.loginUrl, "username", "reader02", "pwd", "654321"));
		assertEquals("1", login.getString("state"));
		assertEquals("王读者", login.getString("nick"));

		String nid = app.getGundongList(0, 1, false).getNewslist().get(1).getNid();
		// A new comment must come back first on page one of that article's comments, with its user
		// and text.
		assertEquals("1", post(URLs.fabiaoplUrl, "nid", nid, "username", "reader02", "rcontent", "写得好"));
		Pinglun newest = app.getPinglunList(0, 1, false, nid).getPinglunlist().get(0);
		assertEquals("reader02", newest.getUsername());
		assertEquals("写得好", newest.getContent());

		Huodong hd = app.getHuodongList(0, 1, false, "74").getHuodonglist().get(0);
		// This post answers with a bare 0 rather than JSON, so it is compared as a raw string;
		// afterwards the event's own page shows a count of 1.
		assertEquals("0", post(URLs.huodongbaomingUrl, "aid", hd.getHid(), "name", "王读者", "phone", "13800000000",
				"sex", "男", "age", "30", "qq", ""));
		assertTrue(SyncHttp.httpGet(hd.getUrl(), null).contains("已报名：1人"));
	}

	@Test
	public void failuresToastTheirKind() throws Exception {
		try {
			// A missing path gives an HTTP error status, which AppException turns into the
			// status-code toast.
			SyncHttp.httpGet(URLs.HOST + "/nosuch", null);
			fail();
		} catch (AppException e) {
			e.makeToast(app);
			assertEquals(app.getString(R.string.http_status_code_error), ShadowToast.getTextOfLatestToast());
		}
		// With the server stopped the connection fails, which turns into the not-connected toast;
		// finally starts the server again for the rest of the class.
		stopServer();
		try {
			app.getGundongList(0, 1, false);
			fail();
		} catch (AppException e) {
			e.makeToast(app);
			assertEquals(app.getString(R.string.network_not_connected), ShadowToast.getTextOfLatestToast());
		} finally {
			startServer();
		}
	}

	/** Posts the form as the app's screens do: name, value, name, value ... */
	private static String post(String url, String... form) throws Exception {
		// form must have an even length: each name at an even index is paired with the value that
		// follows it, in order.
		List<Parameter> list = new ArrayList<Parameter>();
		for (int i = 0; i < form.length; i += 2) {
			Parameter p = new Parameter();
			p.setName(form[i]);
			p.setValue(form[i + 1]);
			list.add(p);
		}
		return SyncHttp.httpPost(url, list);
	}

	private static String state(String url, String... form) throws Exception {
		// Parses the answer as JSON and returns its state field as a string.
		return new JSONObject(post(url, form)).getString("state");
	}
}
