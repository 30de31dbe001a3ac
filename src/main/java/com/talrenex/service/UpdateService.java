/*
 * Each start command launches a worker thread that streams the package to external storage and
 * updates one notification with the percent. When the download ends, that notification becomes a
 * done or failed message and the service stops. The file name comes from the intent, and the URL
 * comes from shared app state.
 */
package com.talrenex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新: downloads the package named by AppContext.version into cqcb/update under the extra
 * "app_name" (".apk" added when missing), shows the progress in a notification (layout
 * notification_item) and then offers to install it.
 */
public class UpdateService extends Service {
	private static final String CHANNEL = "update";
	/**
	 * One id serves both progress and result, so the result notification replaces the progress
	 * bar.
	 */
	private static final int NOTIFY_ID = 1;
	private NotificationManager nm;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From API 26 a channel must exist before notifying; creating an existing channel again
		// changes nothing.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, "更新",
					NotificationManager.IMPORTANCE_LOW));
		}
		// The "app_name" extra is required; it is both the notification title and the file name.
		final String title = intent.getStringExtra("app_name");
		// "Foo" and "Foo.apk" both save as Foo.apk.
		String name = title.endsWith(".apk") ? title : title + ".apk";
		final File file = new File(Environment.getExternalStorageDirectory(), "cqcb/update/" + name);
		final String url = AppContext.version.getDownloadUrl();
		// The network and file work run off the main thread, where onStartCommand is called.
		new Thread() {
			public void run() {
				try {
					download(url, file, title);
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notifyEnd(title, "下载完成,点击安装", PendingIntent.getActivity(UpdateService.this, 0,
							install, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				} catch (Exception e) {
					e.printStackTrace();
					notifyEnd(title, "下载失败", null);
				}
				// Runs after success or failure, so the service ends either way.
				stopSelf();
			}
		}.start();
		// Not restarted if the process is killed, so a cut-off download is not resumed.
		return START_NOT_STICKY;
	}

	private void download(String url, File file, String title) throws Exception {
		file.getParentFile().mkdirs();
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_item);
		views.setTextViewText(R.id.notificationTitle, title);
		// Ongoing stops the progress notification from being swiped away while the download runs.
		Notification.Builder builder = builder().setContent(views).setOngoing(true);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// -1 when the server sends no length, and the progress then stays at 0%.
		int len = conn.getContentLength();
		int done = 0;
		// Starts at -1 so that 0% is posted before the first read.
		int shown = -1;
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			do {
				// 进度变了才更新通知
				int percent = len > 0 ? (int) (done * 100L / len) : 0;
				// A len of 2,000,000 with done at 500,000 gives 25. The long product keeps done *
				// 100 from overflowing int past about 21 MB.
				if (percent != shown) {
					shown = percent;
					views.setTextViewText(R.id.notificationPercent, percent + "%");
					views.setProgressBar(R.id.notificationProgress, 100, percent, false);
					nm.notify(NOTIFY_ID, builder.build());
				}
				// read returns -1 at the end of the stream, which ends the loop.
				n = in.read(buf);
				if (n > 0) {
					out.write(buf, 0, n);
					done += n;
				}
			} while (n > 0);
		} finally {
			// Try-with-resources has already closed both streams when this runs.
			conn.disconnect();
		}
	}

	/**
	 * Replaces the progress with text; tapping it runs intent when there is one.
	 */
	private void notifyEnd(String title, String text, PendingIntent intent) {
		// Uses plain title and text with no progress layout. Auto-cancel removes the notification
		// once it is tapped.
		Notification.Builder builder = builder().setContentTitle(title).setContentText(text)
				.setAutoCancel(true);
		if (intent != null) {
			builder.setContentIntent(intent);
		}
		nm.notify(NOTIFY_ID, builder.build());
	}

	private Notification.Builder builder() {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
		// Every notification here uses the same small icon, and the update channel from API 26.
		return builder.setSmallIcon(R.drawable.notification);
	}
}
