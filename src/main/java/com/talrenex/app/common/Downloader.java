/*
 * Downloads one file in several ranged parts at once and keeps each part's progress in the info
 * table, so a later run skips what is already written. download and resume both start a runner
 * thread, which waits for the previous runner and then measures and preallocates the file. It then
 * reads the saved offsets and starts one thread per part. The parts write straight into the shared
 * file at their own offsets and report each block to the handler. The runner joins them, shows a
 * toast on failure and clears the table rows once every byte is in.
 */
package com.talrenex.app.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.FilePath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多线程断点下载: saves the URL into FilePath.dubaozip under its last segment, in ranged parts
 * whose progress table info keeps (path, thid, done), so a paused or broken download goes on
 * where it stopped. Tells the handler the length (what 0, "fileLen") and the bytes done so far
 * (what 1, "done").
 */
public class Downloader {
	private Context context;
	private Handler handler;
	private View view;
	private String path;
	private int threads;
	/**
	 * Volatile because pause runs on the caller's thread while the part threads read the flag
	 * before every block.
	 */
	private volatile boolean paused;
	private Thread runner;

	public Downloader(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Starts the download in the background. view is made clickable again when it fails.
	 */
	public void download(View view, String path, int threads) {
		this.view = view;
		this.path = path;
		this.threads = threads;
		start();
	}

	/** 暂停: the parts stop after their current block. */
	public void pause() {
		paused = true;
	}

	/** 继续: goes on from what table info holds. */
	public void resume() {
		paused = false;
		start();
	}

	/**
	 * Synchronized so that two quick calls chain their runners in call order instead of both
	 * waiting on the same previous one.
	 */
	private synchronized void start() {
		final Thread previous = runner;
		runner = new Thread() {
			public void run() {
				try {
					if (previous != null) {
						// The previous runner itself waits for its parts, so waiting for it means
						// two sets of threads never write the same file and rows at once.
						previous.join();
					}
					fetch();
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							UIHelper.ToastMessage(context, R.string.download_err, Toast.LENGTH_LONG);
							// Posted through the handler, whose looper must be the UI thread for
							// the toast and the view change.
							view.setClickable(true);
						}
					});
				}
			}
		};
		runner.start();
	}

	private void fetch() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		// getContentLength is -1 when the server gives no length, so such a download fails here
		// instead of splitting an unknown range.
		final int fileLen = conn.getContentLength();
		conn.disconnect();
		if (fileLen <= 0) {
			throw new IOException("unknown length: " + path);
		}
		send(0, "fileLen", fileLen);
		File dir = new File(FilePath.dubaozip);
		dir.mkdirs();
		// Named after the URL's last segment, e.g. a URL ending in /x.zip is saved as x.zip in the
		// zip folder.
		final File file = new File(dir, path.substring(path.lastIndexOf("/") + 1));
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// Setting the full length first lets every part seek to its own offset even before earlier
		// parts are written.
		raf.setLength(fileLen);
		raf.close();

		// 读取各线程已下载的长度
		final SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
		final int[] done = new int[threads];
		Cursor c = db.rawQuery("SELECT thid, done FROM info WHERE path=?", new String[] { path });
		while (c.moveToNext()) {
			// Rows for a part number beyond the current thread count are skipped, since done has
			// no slot for them.
			if (c.getInt(0) < threads) {
				done[c.getInt(0)] = c.getInt(1);
			}
		}
		c.close();
		final AtomicInteger total = new AtomicInteger();
		for (int i = 0; i < threads; i++) {
			// Every part gets a row before it starts, so the UPDATEs below always have a row to
			// change.
			db.execSQL("INSERT OR IGNORE INTO info(path, thid, done) VALUES(?, ?, ?)",
					new Object[] { path, i, done[i] });
			total.addAndGet(done[i]);
		}
		// The first progress report already includes what earlier runs saved, so a resumed bar
		// starts where it stopped.
		send(1, "done", total.get());

		// Ceiling division lets threads parts cover the whole file: 1000 bytes over 3 threads
		// gives blocks of 334, so the ranges are 0-333, 334-667 and 668-999.
		final int block = (fileLen + threads - 1) / threads;
		Thread[] parts = new Thread[threads];
		final boolean[] failed = new boolean[1];
		for (int i = 0; i < threads; i++) {
			final int thid = i;
			parts[i] = new Thread() {
				public void run() {
					// done[thid] counts bytes already written from the part's start, so part 1
					// with done 100 asks for 434-667; once done covers the whole part, from passes
					// to and the part returns at once.
					int from = thid * block + done[thid];
					// The last part is cut at fileLen, since 3 × 334 is 1002.
					int to = Math.min((thid + 1) * block, fileLen) - 1;
					if (from > to) {
						return;
					}
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
						conn.setRequestProperty("Range", "bytes=" + from + "-" + to);
						// A 206 answer is required: a server that ignores Range sends the whole
						// file from byte 0, and writing that at from would corrupt the part.
						if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
							throw new IOException("no range answer: " + conn.getResponseCode());
						}
						try (InputStream in = conn.getInputStream();
								RandomAccessFile out = new RandomAccessFile(file, "rw")) {
							out.seek(from);
							byte[] buf = new byte[8192];
							int n;
							// paused is checked before every read, so after pause each part stops
							// within one 8192-byte block.
							while (!paused && (n = in.read(buf)) > 0) {
								out.write(buf, 0, n);
								done[thid] += n;
								// The row is updated after each written block, so the saved offset
								// never runs ahead of the bytes in the file.
								db.execSQL("UPDATE info SET done=? WHERE path=? AND thid=?",
										new Object[] { done[thid], path, thid });
								// total is shared by all parts; addAndGet gives each report the
								// running sum without a lock.
								send(1, "done", total.addAndGet(n));
							}
						}
						conn.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
						// A failed part only sets the flag; the others run to their end and keep
						// their progress for the next run.
						failed[0] = true;
					}
				}
			};
			parts[i].start();
		}
		for (Thread t : parts) {
			// Every part is joined before the flag is checked, so failed and total are final when
			// they are read.
			t.join();
		}
		if (failed[0]) {
			throw new IOException("download failed: " + path);
		}
		// 下载完成, the progress is no longer needed
		if (total.get() == fileLen) {
			// Only a complete run gets here; a paused run ends with total below fileLen and keeps
			// its rows for resume.
			db.execSQL("DELETE FROM info WHERE path=?", new Object[] { path });
		}
	}

	private void send(int what, String key, int value) {
		// The value travels in the message's data Bundle under key, not in arg1.
		Message msg = handler.obtainMessage(what);
		msg.getData().putInt(key, value);
		handler.sendMessage(msg);
	}
}
