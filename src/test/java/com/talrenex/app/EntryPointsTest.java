/*
 * Tests entry points that are reached only from outside the app's screens: the boot broadcast that
 * starts push, the DownloadListener that fetches a paper's zip and unzips its pages, and a few
 * small helpers. The download tests share fixed paths for the zip and its page folder, as well as
 * the progress rows of table info, so clean runs before and after each test to delete them and to
 * reset Main.isdownload. listen builds the views the listener drives and returns a listener that
 * has already begun downloading; the tests then pause it, resume it or wait for it to finish.
 */
package com.talrenex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.app.cqcb.activity.R;
import com.qualcomm.QCARSamples.VideoPlayback.DebugLog;
import com.talrenex.app.bean.FilePath;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.DBHelper;
import com.talrenex.app.common.DeleteFile;
import com.talrenex.app.listener.BackpressOnClick;
import com.talrenex.app.listener.DownloadListener;
import com.talrenex.app.ui.Main;
import com.talrenex.app.ui.TestActivity;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The entry points nothing in the app's screens starts: boot receiver, download listener, small pieces. */
public class EntryPointsTest extends AppTestBase {
	/**
	 * The zip's URL on the server; the same string keys the rows in table info.
	 */
	private static final String ZIP = URLs.dubaoImageUrl + "20261216.zip";
	/**
	 * Where the listener writes the zip; pages is the folder it unzips into.
	 */
	private final File zipFile = new File(FilePath.dubaozip, "20261216.zip");
	private final File pages = new File(FilePath.dubaoimage, "20261216");
	private Activity activity;
	private ProgressBar bar;
	private RelativeLayout download, reader, frame;

	@Before
	@After
	public void clean() {
		zipFile.delete();
		DeleteFile.delAllFile(pages.getPath());
		pages.delete();
		Main.isdownload = false;
	}

	@Test
	public void bootStartsPush() {
		// The push logs are polled until both lines have arrived, then checked in order.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> ShadowLog.getLogsForTag("push").size() >= 2);
		assertEquals("init", ShadowLog.getLogsForTag("push").get(0).msg);
		assertEquals("start, notification icon " + R.drawable.notification,
				ShadowLog.getLogsForTag("push").get(1).msg);
	}

	/** The listener as Main's paper views would hold it: bar, download button, reader icon, paper frame. */
	private DownloadListener listen() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A hidden horizontal bar for the listener to reveal; the reader icon also starts hidden
		// and the download button visible, so the final state shows them swapped.
		bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		bar.setVisibility(View.GONE);
		download = new RelativeLayout(activity);
		reader = new RelativeLayout(activity);
		reader.setVisibility(View.GONE);
		frame = new RelativeLayout(activity);
		return new DownloadListener(bar, activity, ZIP, download, reader, frame);
	}

	private static byte[] served() throws Exception {
		// The bytes the server serves for ZIP, used to compare with the written file and with the
		// bar's maximum.
		try (InputStream in = new URL(ZIP).openStream()) {
			return in.readAllBytes();
		}
	}

	private static long infoRows() {
		// Counts the rows in info for ZIP, which hold the saved progress of this download.
		return DatabaseUtils.queryNumEntries(DBHelper.getInstance(RuntimeEnvironment.getApplication())
				.getReadableDatabase(), "info", "path=?", new String[] { ZIP });
	}

	@Test
	public void downloadPausesResumesAndUnzips() throws Exception {
		DownloadListener listener = listen();
		Button pause = new Button(activity);
		pause.setText("||");
		// A click on a button showing the pause mark pauses the running download and changes the
		// mark to play.
		listener.onClick(pause);
		assertEquals("▶", pause.getText().toString());
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		// The sleep and idle let the download thread post its setup: the bar's maximum becomes the
		// zip's length while progress stays at 0 because the download is paused.
		Thread.sleep(300);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(served().length, bar.getMax());
		assertEquals("paused", 0, bar.getProgress());
		// The download button stays unclickable while the download runs and becomes clickable when
		// the listener is done, which both tests wait for.
		assertFalse(download.isClickable());

		// The second click resumes: the mark returns to pause and the download runs to the end.
		listener.onClick(pause);
		assertEquals("||", pause.getText().toString());
		waitFor(() -> download.isClickable());
		assertEquals(bar.getMax(), bar.getProgress());
		// The whole file equals the served bytes and the first page exists, so both the download
		// and the unzip ran; once the download completes, its rows in info are gone.
		assertArrayEquals(served(), Files.readAllBytes(zipFile.toPath()));
		assertTrue(new File(pages, "01.png").length() > 0);
		assertEquals(activity.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, reader.getVisibility());
		assertEquals(View.GONE, download.getVisibility());
		assertTrue(Main.isdownload);
		assertEquals("finished downloads leave no progress", 0, infoRows());
	}

	/** A download goes on from what table info holds: here a spoilt start, which then won't unzip. */
	@Test
	public void resumesFromInfoAndReportsBadZip() throws Exception {
		byte[] zip = served();
		// 100 zero bytes in the file plus an info row with done 100 pose as a download that got
		// that far, so the listener must fetch only the rest.
		zipFile.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(zipFile, "rw")) {
			f.write(new byte[100]);
		}
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
				"INSERT INTO info(path, thid, done) VALUES(?, 0, 100)", new Object[] { ZIP });
		listen();
		waitFor(() -> download.isClickable());
		byte[] got = Files.readAllBytes(zipFile.toPath());
		// The first 100 bytes stay as written and the rest match the server from byte 100 on, so
		// the resume used the count from info; with zeros at its start the zip cannot be read,
		// which gives the unzip error toast.
		assertArrayEquals(new byte[100], Arrays.copyOf(got, 100));
		assertArrayEquals(Arrays.copyOfRange(zip, 100, zip.length), Arrays.copyOfRange(got, 100, got.length));
		assertEquals(activity.getString(R.string.download_err2), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, download.getVisibility());
	}

	@Test
	public void testActivityBackAndLog() {
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		shadowOf(test.getMainLooper()).idle();
		ViewGroup ly = (ViewGroup) test.findViewById(R.id.lyTitleBar).getParent();
		// The body, the layout's second child, must sit below the title bar and have a height.
		assertTrue(((android.widget.TextView) test.findViewById(R.id.titleText)).getText().length() > 0);
		View body = ly.getChildAt(1);
		assertTrue(body.getTop() >= ly.getChildAt(0).getBottom() && body.getHeight() > 0);

		// BackpressOnClick finishes the given activity and sets the right-out exit animation.
		new BackpressOnClick(test).onClick(body);
		assertTrue(test.isFinishing());
		assertEquals(R.anim.push_right_out, shadowOf(test).getPendingTransitionExitAnimationResourceId());

		// DebugLog's info messages go to the tag QCAR.
		DebugLog.LOGI("camera ready");
		assertEquals("camera ready", ShadowLog.getLogsForTag("QCAR").get(0).msg);
	}
}
