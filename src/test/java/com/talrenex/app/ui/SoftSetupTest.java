/*
 * Tests the settings screen (SoftSetup) and the screens it opens: the update prompt and download,
 * the push switch, clearing stored papers, the dial, about and share rows, favourites and my
 * comments, register, and login. open and classOf turn the Intent that a click recorded into a
 * running activity, so each test can follow the user's path. startMain starts Main the way Welcome
 * hands it on. These tests rely on shared static and stored state: AppContext.version, which is
 * filled from the server, Main.isdownload, folders on the SD card, SQLite tables and
 * SharedPreferences. The update test swaps AppContext.version and restores it in a finally block.
 */
package com.talrenex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppContext;
import com.talrenex.app.AppTestBase;
import com.talrenex.app.bean.News;
import com.talrenex.app.bean.Version;
import com.talrenex.app.common.DBHelper;
import com.talrenex.service.UpdateService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the screens it opens, as a user drives them. */
public class SoftSetupTest extends AppTestBase {

	/** Clicks view id of from and starts the screen that click asked for. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from, int id) {
		// The click must record a started activity; if it records none, next is null and the call
		// below throws.
		from.findViewById(id).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// The activity is built with the recorded Intent so that its extras reach it; the
		// unchecked cast means a T that doesn't match the class fails at the caller with
		// ClassCastException.
		return (T) Robolectric.buildActivity((Class<T>) classOf(next), next).setup().get();
	}

	static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// Turns an unknown class name into a test failure, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	static ActivityController<Main> startMain() {
		// Main compares the server version with the local one, so the test waits until the server
		// version has arrived.
		waitFor(() -> AppContext.version.getServerVersion() > 0);
		Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// Welcome records its Intent for Main only after main-looper time passes; without this
		// idle there would be no Intent to build Main from.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		return Robolectric.buildActivity(Main.class, shadowOf(welcome).getNextStartedActivity())
				.setup();
	}

	private static SoftSetup setup() {
		return Robolectric.buildActivity(SoftSetup.class).setup().get();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void mainOpensSettingsAndAsksToUpdateOncePerDay() {
		Main main = startMain().get();
		// On the first start, a server version newer than the local one shows this prompt.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(asked.isShowing());
		assertEquals("发现新版本,建议立即更新使用!", shadowOf(asked).getMessage().toString());
		// Both the Menu key and the title bar's leftButton start SoftSetup.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(SoftSetup.class, classOf(shadowOf(main).getNextStartedActivity()));
		SoftSetup setup = open(main, R.id.leftButton);
		assertEquals("设置", ((TextView) setup.findViewById(R.id.titleText)).getText().toString());

		// Clears the recorded dialogs, so a second start that asks again would be seen; on the
		// second start none is shown.
		ShadowAlertDialog.reset();
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void checkUpdateDownloadsThePackageAndOffersToInstall() {
		waitFor(() -> AppContext.version.getServerVersion() > 0);
		SoftSetup setup = setup();
		setup.findViewById(R.id.update_relative).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button starts UpdateService, and idling runs the click's queued work.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(setup).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// Runs the service command that does the download (flags 0, startId 1).
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) setup.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification gains a contentIntent only once the download is done, so the test waits
		// for that rather than for the notification alone.
		waitFor(() -> nm.getActiveNotifications().length == 1
				&& nm.getActiveNotifications()[0].getNotification().contentIntent != null);
		Notification done = nm.getActiveNotifications()[0].getNotification();
		assertEquals("下载完成,点击安装", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);

		Version same = new Version();
		// Setting the server version equal to the local one makes the check report that the app is
		// up to date; the finally block restores the real value for other tests.
		same.setServerVersion(AppContext.localVersion);
		Version served = AppContext.version;
		AppContext.version = same;
		try {
			setup.findViewById(R.id.update_relative).performClick();
			assertEquals("已是最新版本", toast());
		} finally {
			AppContext.version = served;
		}
	}

	@Test
	public void pushSwitchIsSavedAndShownNextTime() {
		// Each new SoftSetup reads the saved switch state, so reopening the screen shows that the
		// click was stored, not only drawn.
		CheckBox box = setup().findViewById(R.id.tuisong_checkbox);
		assertTrue(box.isChecked());
		box.performClick();
		assertEquals("推送已关闭", toast());
		box = setup().findViewById(R.id.tuisong_checkbox);
		assertFalse(box.isChecked());
		box.performClick();
		assertEquals("推送已开启", toast());
		assertTrue(((CheckBox) setup().findViewById(R.id.tuisong_checkbox)).isChecked());
	}

	@Test
	public void clearHistoryDeletesPapersAndRecreatesFolders() throws Exception {
		// Creates a dated folder of pages under the papers' image folder so that clearing has
		// something to delete.
		File page = new File("/mnt/sdcard/cqcb/dubao/image/20000101/1.jpg");
		page.getParentFile().mkdirs();
		page.createNewFile();
		// Set beforehand so that the test can check that clearing resets it.
		Main.isdownload = true;
		setup().findViewById(R.id.clearhistory_relative).performClick();
		assertEquals("清除成功!", toast());
		// The dated folder is gone, while zip and image are recreated as empty folders.
		assertFalse(page.getParentFile().exists());
		assertTrue(new File("/mnt/sdcard/cqcb/dubao/zip").isDirectory());
		assertTrue(new File("/mnt/sdcard/cqcb/dubao/image").isDirectory());
		assertFalse(Main.isdownload);
	}

	@Test
	public void rowsOpenDialerAboutScreensAndShareCentre() {
		SoftSetup setup = setup();
		setup.findViewById(R.id.baoliao_relative).performClick();
		Intent dial = shadowOf(setup).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		// Each about row opens a screen whose own leftButton finishes it.
		for (int row : new int[] { R.id.aboutus_relative, R.id.allcqcb_relative }) {
			Activity about = open(setup, row);
			about.findViewById(R.id.leftButton).performClick();
			assertTrue(about.isFinishing());
		}
		setup.findViewById(R.id.fenxiang_relative).performClick();
		// With no share service reachable, the share row only shows this toast.
		assertEquals("无法连接分享服务", toast());
	}

	@Test
	public void favouritesAndMyCommentsListNewestFirstAndOpenTheArticle() {
		SQLiteDatabase db = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Row "2" is inserted after row "1", so a newest-first list puts it on top.
		for (String n : new String[] { "1", "2" }) {
			db.execSQL("insert into favorite(nid, title, url, date) values(?, ?, ?, ?)",
					new Object[] { n, "收藏" + n, "u" + n, "d" + n });
			db.execSQL("insert into mypl(name, time, url, content, title, nid, ntime) values(?, ?, ?, ?, ?, ?, ?)",
					new Object[] { "reader01", "t" + n, "u" + n, "评论" + n, "文章" + n, n, "d" + n });
		}
		SoftSetup setup = setup();
		Shoucang sc = open(setup, R.id.shoucang_relative);
		ListView list = sc.findViewById(R.id.shoucang_listView);
		assertEquals(2, list.getCount());
		// Idling lets the list lay out its children before getChildAt is used.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("收藏2", ((TextView) list.getChildAt(0).findViewById(R.id.shoucanglist_item_title)).getText());
		// Clicking row 0 passes a News that carries row 2's nid and url.
		shadowOf(list).performItemClick(0);
		News news = (News) shadowOf(sc).getNextStartedActivity().getSerializableExtra("news");
		assertEquals("2", news.getNid());
		assertEquals("u2", news.getUrl());

		MyPingLun mypl = open(setup, R.id.mypl_relative);
		list = mypl.findViewById(R.id.mypl_listView);
		assertEquals(2, list.getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("评论2", ((TextView) list.getChildAt(0).findViewById(R.id.mypl_content)).getText());
		// Position 1 is the older row, so Detail gets the title 文章1.
		shadowOf(list).performItemClick(1);
		Intent detail = shadowOf(mypl).getNextStartedActivity();
		assertEquals(Detail.class, classOf(detail));
		assertEquals("文章1", ((News) detail.getSerializableExtra("news")).getTitle());
	}

	@Test
	public void registerChecksFieldsAndShowsTheServersAnswer() {
		Register reg = open(setup(), R.id.account_register);
		String name = "newuser01";
		// Columns are username, real name, email, password, password again, and the expected
		// toast; a 5-character name and a 5-digit password are each rejected.
		String[][] tries = {
				{ "", "", "", "", "", "请完善相关信息" },
				{ "abcde", "张三", "a@b.c", "123456", "123456", "用户名不符合规则" },
				{ name, "张三", "a@b.c", "12345", "12345", "密码不符合规则" },
				{ name, "张三", "a@b.c", "123456", "654321", "两次输入密码不一致" } };
		for (String[] t : tries) {
			fill(reg, t);
			assertEquals(t[5], toast());
		}
		// Clears the old toasts so that the waits below can't match one from the loop.
		ShadowToast.reset();
		// The first registration succeeds; the same name with a new email then fails as a
		// duplicate name, and a new name with reader01's email fails as a duplicate email.
		fill(reg, new String[] { name, "张三", name + "@example.com", "123456", "123456" });
		waitFor(() -> "恭喜您，注册成功!请返回登录".equals(toast()));
		fill(reg, new String[] { name, "张三", "x" + name + "@example.com", "123456", "123456" });
		waitFor(() -> "对不起，注册失败!用户名重复".equals(toast()));
		fill(reg, new String[] { "x" + name, "张三", "reader01@example.com", "123456", "123456" });
		waitFor(() -> "对不起，注册失败!邮箱重复".equals(toast()));
	}

	private static void fill(Register reg, String[] t) {
		// The field order matches the columns of the rows in tries.
		int[] ids = { R.id.username, R.id.truename, R.id.email, R.id.password, R.id.password2 };
		for (int i = 0; i < ids.length; i++)
			type(reg, ids[i], t[i]);
		reg.findViewById(R.id.register).performClick();
	}

	@Test
	public void loginSavesTheProfileAndLogoutClearsIt() {
		// Keeps the controller so that pause and resume can make SoftSetup re-read the stored
		// profile later.
		ActivityController<SoftSetup> ctl = Robolectric.buildActivity(SoftSetup.class).setup();
		SoftSetup setup = ctl.get();
		Login login = open(setup, R.id.account_login);
		// Rejected in turn: an empty name, a 4-character name and a 5-digit password.
		String[][] tries = { { "", "123456", "用户名或者密码未填写" }, { "read", "123456", "用户名不符合规则" },
				{ "reader01", "12345", "密码不符合规则" } };
		for (String[] t : tries) {
			type(login, R.id.username, t[0]);
			type(login, R.id.password, t[1]);
			login.findViewById(R.id.login).performClick();
			assertEquals(t[2], toast());
		}
		// The username field still holds reader01 from the last try, so only the password changes
		// here.
		type(login, R.id.password, "654321");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> "对不起，登陆失败!".equals(toast()));
		assertFalse(login.isFinishing());
		type(login, R.id.password, "123456");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> "恭喜您,登陆成功!".equals(toast()));
		assertTrue(login.isFinishing());
		ctl.pause().resume();
		TextView info = setup.findViewById(R.id.login_info);
		assertEquals("欢迎你,reader01", info.getText().toString());
		View logout = setup.findViewById(R.id.account_canceled);
		assertEquals(View.VISIBLE, logout.getVisibility());
		logout.performClick();
		assertEquals("注销成功!", toast());
		assertEquals(View.VISIBLE, setup.findViewById(R.id.account_login).getVisibility());
		// Resuming after logout shows login info without the name, which proves the profile was
		// cleared from storage.
		ctl.pause().resume();
		assertFalse(info.getText().toString().contains("reader01"));
	}
}
