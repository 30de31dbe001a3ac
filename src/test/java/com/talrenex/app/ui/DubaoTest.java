/*
 * Tests the newspaper features: Main's 读报 tab that lists the day's sections, the download of the
 * day's zip into external storage and its unpacking into page images, and the DubaoPaper reader
 * that turns, jumps to and zooms pages. Each test first clears the storage folder and the static
 * date and download flags, then opens Main on the tab and waits for the six-section list. Pages
 * are told apart by colour: a view is drawn into a bitmap and each pixel is matched against the
 * seven known masthead colours. Background work runs on AsyncTask's serial executor, which the
 * helpers block or drain so the test's steps happen in a known order.
 */
package com.talrenex.app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppTestBase;
import com.talrenex.app.bean.News;
import com.talrenex.app.common.StaticVariable;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Main's 读报 tab, the paper download and DubaoPaper, against the server stand-in's paper. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DubaoTest extends AppTestBase {
	/**
	 * Download root: zip/ holds the fetched archive and image/<day>/ the unpacked pages.
	 */
	private static final File DUBAO = new File("/mnt/sdcard/cqcb/dubao");
	/**
	 * The paper's day in yyyyMMdd form, as used in file and URL paths; the download dialog shows
	 * it as 2026-12-16.
	 */
	private static final String DAY = "20261216";
	/**
	 * The expected sorted contents of the unpacked page folder: seven pages.
	 */
	private static final String[] PAGES = { "01.png", "02.png", "03.png", "04.png", "05.png", "06.png", "07.png" };
	// The masthead colours of the server's pages 1 to 7.
	private static final int[] MASTHEAD = { 0xb40001, 0x1f5fa8, 0x2e8b57, 0x8b5a2b, 0x6a3d9a, 0xd2691e, 0x707070 };

	/**
	 * Both fields are set by openTab; every helper that reads them needs openTab to have run
	 * first.
	 */
	private Main main;
	private ExpandableListView list;

	/**
	 * Runs before each test, so downloads and static flags from an earlier test cannot leak into
	 * the next.
	 */
	@Before
	public void clean() throws Exception {
		if (DUBAO.exists())
			try (var files = Files.walk(DUBAO.toPath())) {
				// Files.walk yields a folder before its contents, so reversing the order deletes
				// files before the folders that hold them; a folder can only be deleted once it is
				// empty.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		StaticVariable.DUBAODATE = null;
		Main.isdownload = false;
	}

	/** Opens Main and its 读报 tab. */
	private void openTab() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.main_footer_dubao).performClick();
		list = main.findViewById(R.id.home_expandableListView);
	}

	private void waitForPaper() {
		// Six sections and at least one laid-out row mean the list has both loaded and drawn.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 6 && list.getChildCount() > 0);
	}

	/** The visible row at flat position pos. */
	private View row(int pos) {
		// getChildAt counts only visible children, so the first visible flat position is
		// subtracted; the result is null when pos is off screen.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Scrolls the row at flat position pos to the top. */
	private View show(int pos) {
		// setSelection only requests a layout; waiting until none is pending gives the row its
		// final position before it is read.
		list.setSelection(pos);
		waitFor(() -> !list.isLayoutRequested());
		return row(pos);
	}

	private void tapRow(int pos) {
		// Passing the id from getItemIdAtPosition lets the ExpandableListView treat the click as a
		// group or child click, just as a real tap would.
		list.performItemClick(show(pos), pos, list.getItemIdAtPosition(pos));
		waitFor(() -> !list.isLayoutRequested());
	}

	private Bitmap draw(View v) {
		// The view must already be laid out, since Bitmap.createBitmap rejects a zero width or
		// height.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** The page numbers whose masthead the view shows. */
	private List<Integer> pagesShown(View v) {
		// Alpha is masked off before comparing. The TreeSet drops duplicates and sorts, so two
		// pages side by side give [1, 2] however many pixels each has.
		Bitmap b = draw(v);
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		TreeSet<Integer> pages = new TreeSet<>();
		for (int p : px)
			for (int i = 0; i < MASTHEAD.length; i++)
				if ((p & 0xffffff) == MASTHEAD[i])
					pages.add(i + 1);
		return new ArrayList<>(pages);
	}

	/** Asks for the day's paper with the download icon, accepts, and waits for the reader icon. */
	private View download() {
		// The download icon must be visible to begin with. After the dialog is accepted, the
		// reader icon replaces it once the paper is unpacked.
		View icon = main.findViewById(R.id.download_relative);
		assertEquals(View.VISIBLE, icon.getVisibility());
		icon.performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("2026-12-16 读报数据", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View reader = main.findViewById(R.id.dubaoimage_relative);
		waitFor(() -> reader.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, icon.getVisibility());
		return reader;
	}

	/** Holds the app's background tasks back until the latch counts down. */
	private static CountDownLatch holdTasks() {
		// The serial executor runs one task at a time in queue order. This blocking task therefore
		// holds back every task queued after it until the latch counts down, which callers must do
		// in a finally block or the queue stays stuck.
		CountDownLatch go = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				go.await();
			} catch (InterruptedException e) {
				// An interrupted wait fails the test instead of letting the queue run early.
				throw new AssertionError(e);
			}
		});
		return go;
	}

	/** Waits until the background tasks started so far are done. */
	private static void tasksDone() {
		// A marker task queued behind everything queued so far; since the executor is serial, its
		// count reaching 0 means all earlier tasks have finished.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
	}

	private static String[] pageFiles() {
		// Sorted because File.list gives names in no set order, and PAGES is compared element by
		// element.
		String[] names = new File(DUBAO, "image/" + DAY).list();
		Arrays.sort(names);
		return names;
	}

	@Test
	@Config(qualifiers = "land") // a short list, so that rows scroll under the pinned header
	public void paperListOpensArticles() {
		openTab();
		waitForPaper();
		// Flat position 0 is the front-page topic row; its title joins the date and the headline.
		TextView front = show(0).findViewById(R.id.dubao_title);
		assertEquals("2026-12-16头版: 示例市迎来今冬第一场雪", front.getText().toString());
		assertEquals("A02: 时政", ((TextView) show(1).findViewById(R.id.groupto)).getText().toString());
		assertEquals(6, list.getExpandableListAdapter().getGroupCount()); // the 广告 section left out

		// one section open at a time
		tapRow(1);
		assertTrue(list.isGroupExpanded(1));
		tapRow(5);
		assertFalse(list.isGroupExpanded(1));
		assertTrue(list.isGroupExpanded(2));

		// the open section's header stays at the top while its rows scroll under it
		assertEquals("夜间经济点亮城市消费", ((TextView) show(4).findViewById(R.id.childto)).getText().toString());
		// Scrolled to the very top, where the pinned header is drawn over it.
		assertEquals(0, row(4).getTop());
		Bitmap shown = draw(list);
		assertEquals(0xfff2f2f2, shown.getPixel(list.getWidth() / 2, 2)); // a child row is white
		int[] band = new int[list.getWidth() * 20];
		shown.getPixels(band, 0, list.getWidth(), 0, 0, list.getWidth(), 20);
		// p & 0xff is the blue channel; a dark pixel in the top 20 pixel rows can only come from
		// header text drawn over the light child row.
		assertTrue("the header's name", Arrays.stream(band).anyMatch(p -> (p & 0xff) < 0x80));

		tapRow(4);
		// A child row opens Detail with that article as the news extra.
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
		assertEquals("夜间经济点亮城市消费", ((News) detail.getSerializableExtra("news")).getTitle());
		// The group 0 row opens its own topic article, which carries the front page's title.
		tapRow(0);
		News topic = (News) shadowOf(main).getNextStartedActivity().getSerializableExtra("news");
		assertEquals("3000", topic.getNid());
		assertEquals(front.getText().toString(), topic.getTitle());
	}

	@Test
	public void failedLoadShowsRefreshBar() {
		StaticVariable.DUBAODATE = "2000-01-01"; // a day the server has no paper for: it answers ret 1
		openTab();
		View bar = main.findViewById(R.id.refresh_relative);
		// The bar appears only once the failed answer has been handled.
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		StaticVariable.DUBAODATE = null; // the reload asks the server for the day again
		main.findViewById(R.id.refresh).performClick();
		// The progress view is shown on the click itself, before any reply comes back.
		assertEquals(View.VISIBLE, main.findViewById(R.id.refresh_progress_relative).getVisibility());
		waitForPaper();
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void downloadUnpacksThePaper() throws Exception {
		openTab();
		waitForPaper();
		// no answer: the failure is told, and the icon can ask again
		View icon = main.findViewById(R.id.download_relative);
		// The finally restarts the server even if an assertion fails, so the later steps and tests
		// have it back.
		stopServer();
		try {
			icon.performClick();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
			// After a failure the icon is still clickable, so the next download() can start from
			// it.
			assertTrue(icon.isClickable());
		} finally {
			startServer();
		}
		View reader = download();
		// The bar ends at 100 once the download completes.
		assertEquals(100, ((ProgressBar) main.findViewById(R.id.download_progressbar)).getProgress());
		assertArrayEquals(PAGES, pageFiles());
		reader.performClick();
		assertEquals(DubaoPaper.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wifiConnectResumesDownload() throws Exception {
		// an interrupted download left half of the zip
		byte[] zip;
		// The whole archive is fetched straight from the host given by the news.host property, so
		// half of it can be written as a partial download.
		try (InputStream in = new URL(System.getProperty("news.host") + "/paper/zip/" + DAY + ".zip").openStream()) {
			zip = in.readAllBytes();
		}
		new File(DUBAO, "zip").mkdirs();
		Files.write(new File(DUBAO, "zip/" + DAY + ".zip").toPath(), Arrays.copyOf(zip, zip.length / 2));
		// A connected Wi-Fi NetworkInfo wrapped in the system's network-state broadcast, as the
		// platform would send it.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi);
		// connected before the paper's date has come: nothing to download yet
		CountDownLatch go = holdTasks();
		ActivityController<Main> early = Robolectric.buildActivity(Main.class);
		try {
			// setup brings Main through resume before it is sent the broadcast; the idle delivers
			// it.
			early.setup().get().sendBroadcast(connected);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			go.countDown();
		}
		// Releases the held tasks and waits for all of them, including any the broadcast queued.
		tasksDone();
		// The partial file keeps exactly its half length: nothing was downloaded.
		assertEquals(zip.length / 2, new File(DUBAO, "zip/" + DAY + ".zip").length());
		early.pause().stop().destroy(); // it hears no more broadcasts

		openTab();
		waitForPaper();
		// Now that the list has loaded and the day is known, the same broadcast finishes the
		// download.
		main.sendBroadcast(connected);
		View reader = main.findViewById(R.id.dubaoimage_relative);
		waitFor(() -> reader.getVisibility() == View.VISIBLE);
		assertArrayEquals(PAGES, pageFiles());
		// The last page must be byte-identical to the one the server serves, which fails if the
		// resumed archive is incomplete.
		try (InputStream in = new URL(System.getProperty("news.host") + "/paper/page/" + DAY + "/07.png").openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(DUBAO, "image/" + DAY + "/07.png").toPath()));
		}
	}

	@Test
	public void readerShowsTurnsJumpsAndZooms() throws Exception {
		openTab();
		waitForPaper();
		// no paper downloaded (or cleared in the settings) yet
		DubaoPaper none = Robolectric.buildActivity(DubaoPaper.class).setup().get();
		assertEquals(View.VISIBLE, none.findViewById(R.id.dubaopaper_exception).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.dubaopaper_linearLayout).getVisibility());

		download().performClick();
		// The reader icon's Intent is reused below to open two separate DubaoPaper instances.
		Intent open = shadowOf(main).getNextStartedActivity();
		// opened first in a new process, before the date is known: the pages show once it comes
		StaticVariable.DUBAODATE = null;
		ActivityController<DubaoPaper> first = Robolectric.buildActivity(DubaoPaper.class, open).setup();
		// The page area becomes visible only after the date arrives.
		waitFor(() -> first.get().findViewById(R.id.dubaopaper_linearLayout).getVisibility() == View.VISIBLE);
		waitFor(() -> !first.get().findViewById(R.id.curl).isLayoutRequested());
		assertEquals(List.of(1), pagesShown(first.get().findViewById(R.id.curl)));

		// A second reader, opened once the date is known, shows page 1 straight away.
		DubaoPaper paper = Robolectric.buildActivity(DubaoPaper.class, open).setup().get();
		View curl = paper.findViewById(R.id.curl);
		waitFor(() -> !curl.isLayoutRequested());
		assertEquals(List.of(1), pagesShown(curl));

		// a swipe to the left turns the page
		long t = SystemClock.uptimeMillis();
		// A left swipe at mid height from 90% to 10% of the width, in three events 50 ms apart.
		float y = curl.getHeight() / 2f;
		curl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, curl.getWidth() * .9f, y, 0));
		curl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, curl.getWidth() * .1f, y, 0));
		curl.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, curl.getWidth() * .1f, y, 0));
		assertEquals(List.of(2), pagesShown(curl));

		// the section list jumps to a page (once the sections have loaded)
		tasksDone();
		paper.findViewById(R.id.cell).performClick();
		PopupWindow sections = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView titles = sections.getContentView().findViewById(R.id.titlelist);
		// The popup lists one title per page, seven in all.
		waitFor(() -> titles.getChildCount() == 7);
		TextView a04 = (TextView) titles.getChildAt(3);
		assertEquals("A04: 社会", a04.getText().toString());
		// List position 3 is the fourth title, so the jump goes to page 4.
		titles.performItemClick(a04, 3, 3);
		assertFalse(sections.isShowing());
		assertEquals(List.of(4), pagesShown(curl));

		// full screen: the page zooms with a double tap and moves with a drag
		paper.findViewById(R.id.all).performClick();
		PopupWindow full = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ImageView photo = full.getContentView().findViewById(R.id.iv_photo);
		waitFor(() -> !photo.isLayoutRequested());
		assertEquals(List.of(4), pagesShown(photo));
		// The scale before zooming, when the page fits the view.
		float fitted = scale(photo);
		float cx = photo.getWidth() / 2f, cy = photo.getHeight() / 2f;
		t = SystemClock.uptimeMillis();
		// Two down-up pairs at the centre, 100 ms apart, make a double tap that doubles the scale,
		// within a tolerance of 0.01.
		for (int i = 0; i < 2; i++) {
			photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, cx, cy, 0));
			photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 30, MotionEvent.ACTION_UP, cx, cy, 0));
		}
		assertEquals(2 * fitted, scale(photo), 0.01f);
		float[] before = values(photo);
		// Starts a second after the taps so this press is not read as a third tap. The finger then
		// moves 80 pixels down and right without lifting.
		t = SystemClock.uptimeMillis() + 1000;
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, cx + 40, cy + 40, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, cx + 80, cy + 80, 0));
		float[] after = values(photo);
		// Moving the finger to the right shifts the zoomed page right, raising the matrix's X
		// translation.
		assertTrue(after[Matrix.MTRANS_X] > before[Matrix.MTRANS_X]);
		full.getContentView().findViewById(R.id.back).performClick();
		assertFalse(full.isShowing());

		paper.findViewById(R.id.back).performClick();
		assertTrue(paper.isFinishing());

		// wider than tall: two pages side by side
		RuntimeEnvironment.setQualifiers("+land");
		DubaoPaper wide = Robolectric.buildActivity(DubaoPaper.class).setup().get();
		View curl2 = wide.findViewById(R.id.curl);
		waitFor(() -> !curl2.isLayoutRequested());
		assertTrue(curl2.getWidth() > curl2.getHeight());
		assertEquals(List.of(1, 2), pagesShown(curl2));
	}

	/**
	 * Copies the 3x3 image matrix into nine floats, read through Matrix's index constants.
	 */
	private static float[] values(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m;
	}

	private static float scale(ImageView v) {
		// Only the X scale is read.
		return values(v)[Matrix.MSCALE_X];
	}
}
