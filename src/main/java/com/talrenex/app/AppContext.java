/*
 * Holds app-wide state and turns server list pages into bean lists. On start it records the
 * installed versionCode and, on a background thread, replaces the shared version field with the
 * server's answer. Each list method builds a query from the page index and PAGE_SIZE. getList
 * fetches it through SyncHttp and takes out data.list, and a loop per type copies each entry's
 * fields into a bean. Request failures become network-typed AppExceptions and any missing or
 * malformed field a parse-typed one, so callers handle one exception type.
 */
package com.talrenex.app;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrenex.app.bean.Huodong;
import com.talrenex.app.bean.HuodongList;
import com.talrenex.app.bean.News;
import com.talrenex.app.bean.NewsList;
import com.talrenex.app.bean.Part;
import com.talrenex.app.bean.PartList;
import com.talrenex.app.bean.Pinglun;
import com.talrenex.app.bean.PinglunList;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.bean.Version;
import com.talrenex.app.common.SyncHttp;

/**
 * 全局应用程序: network state, versions, and the lists read from the news server.
 * Every list is one page of PAGE_SIZE, answered as {"data":{"totalnum":N,"list":[...]}}.
 */
public class AppContext extends Application {
	/**
	 * Sent as pageSize with every list request, e.g. page 3 asks for "page=3&pageSize=20".
	 */
	private static final int PAGE_SIZE = 20;

	/** 本地版本 (manifest versionCode) */
	public static int localVersion;
	/** 服务器版本, serverVersion 0 until the server has answered */
	public static volatile Version version = new Version();

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// On failure localVersion keeps its default of 0.
			localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// The version request runs off the main thread because SyncHttp.httpGet returns only once
		// the answer is in; onCreate does not wait, so readers may still see the empty Version.
		new Thread() {
			public void run() {
				try {
					JSONObject js = new JSONObject(SyncHttp.httpGet(URLs.versionUrl, null));
					Version v = new Version();
					v.setServerVersion(js.getInt("serverVersion"));
					v.setDownloadUrl(js.getString("downloadUrl"));
					// The Version is filled completely before it is published through the volatile
					// field, so another thread never sees a server version without its download
					// URL.
					version = v;
				} catch (Exception e) {
					// Any failure, whether a network error or a missing serverVersion or
					// downloadUrl key, leaves the empty Version in place.
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** 是否有可用网络 */
	public boolean isNetWorkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, hence the null check before
		// isConnected.
		return ni != null && ni.isConnected();
	}

	/** 提示音: only when the phone's ringer is on */
	public boolean isAppSound() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Vibrate and silent modes both give false.
		return am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	/** 滚动 */
	public NewsList getGundongList(int catalog, int pageIndex, boolean isRefresh) throws AppException {
		// This list takes no classid; only the page index and PAGE_SIZE go into the query.
		return toNewsList(getList(URLs.gundongUrl, "page=" + pageIndex + "&pageSize=" + PAGE_SIZE));
	}

	/** 栏目新闻 (悦读) */
	public NewsList getYueduList(int catalog, int pageIndex, boolean isRefresh, String classid) throws AppException {
		return toNewsList(getList(URLs.yueduUrl, "classid=" + classid + "&page=" + pageIndex + "&pageSize=" + PAGE_SIZE));
	}

	/** 活动 */
	public HuodongList getHuodongList(int catalog, int pageIndex, boolean isRefresh, String classid) throws AppException {
		JSONArray arr = getList(URLs.huodongUrl, "classid=" + classid + "&page=" + pageIndex + "&pageSize=" + PAGE_SIZE);
		HuodongList list = new HuodongList();
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				Huodong hd = new Huodong();
				hd.setHid(o.getString("hid"));
				hd.setTitle(o.getString("title"));
				hd.setTime(o.getString("time"));
				hd.setUrl(o.getString("url"));
				// optString gives an empty string when imgurl is absent, while a missing hid,
				// title, time or url throws and fails the whole page as a parse error.
				hd.setImgUrl(o.optString("imgurl"));
				list.getHuodonglist().add(hd);
			}
		} catch (JSONException e) {
			throw AppException.parse(e);
		}
		return list;
	}

	/** 栏目 */
	public PartList getPartList(int catalog, int pageIndex, boolean isRefresh, String classid) throws AppException {
		JSONArray arr = getList(URLs.partUrl, "classid=" + classid + "&page=" + pageIndex + "&pageSize=" + PAGE_SIZE);
		PartList list = new PartList();
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				Part part = new Part();
				part.setPid(o.getString("pid"));
				part.setName(o.getString("name"));
				list.getPartlist().add(part);
			}
		} catch (JSONException e) {
			throw AppException.parse(e);
		}
		// partCount is the number of columns on this page, not a server total.
		list.setPartCount(list.getPartlist().size());
		return list;
	}

	/** 评论 */
	public PinglunList getPinglunList(int catalog, int pageIndex, boolean isRefresh, String nid) throws AppException {
		JSONArray arr = getList(URLs.pinglunDetailUrl, "page=" + pageIndex + "&pageSize=" + PAGE_SIZE + "&nid=" + nid);
		PinglunList list = new PinglunList();
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				Pinglun pl = new Pinglun();
				pl.setPid(o.getString("pid"));
				pl.setUsername(o.getString("username"));
				pl.setContent(o.getString("content"));
				pl.setTime(o.getString("time"));
				list.getPinglunlist().add(pl);
			}
		} catch (JSONException e) {
			throw AppException.parse(e);
		}
		return list;
	}

	/** The "list" of a page the server answered. */
	private JSONArray getList(String url, String params) throws AppException {
		String data;
		try {
			// An IOException from the request is typed by AppException.network, e.g. an unknown
			// host later shows the not-connected message.
			data = SyncHttp.httpGet(url, params);
		} catch (IOException e) {
			throw AppException.network(e);
		}
		try {
			// Both levels must exist: an answer that is not JSON, or has no data or no data.list,
			// is reported as a parse error rather than as an empty page.
			return new JSONObject(data).getJSONObject("data").getJSONArray("list");
		} catch (JSONException e) {
			throw AppException.parse(e);
		}
	}

	private NewsList toNewsList(JSONArray arr) throws AppException {
		NewsList list = new NewsList();
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				News news = new News();
				news.setNid(o.getString("nid"));
				news.setTitle(o.getString("title"));
				news.setSummary(o.getString("summary"));
				news.setTime(o.getString("time"));
				news.setUrl(o.getString("url"));
				// imgurl and state are optional: when absent they become an empty string and 0, so
				// such an entry has neither state 2 nor state 3.
				news.setImgurl(o.optString("imgurl"));
				news.setState(o.optInt("state"));
				list.getNewslist().add(news);
			}
		} catch (JSONException e) {
			throw AppException.parse(e);
		}
		return list;
	}
}
