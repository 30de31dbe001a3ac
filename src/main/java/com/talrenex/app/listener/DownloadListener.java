/*
 * Starts a zip download as soon as it is constructed and pauses or resumes it when its button is
 * clicked. A Downloader reports progress through this class's Handler. Message 0 carries the total
 * length and message 1 carries the bytes done so far. When done equals the total, the archive is
 * unzipped into a folder named after the file without its extension. The result is shown in a
 * toast, the download UI is hidden, and Main.isdownload is set.
 */
package com.talrenex.app.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.FilePath;
import com.talrenex.app.common.Downloader;
import com.talrenex.app.common.UIHelper;
import com.talrenex.app.common.ZipFiles;
import com.talrenex.app.ui.Main;

import java.io.File;

/**
 * 下载
 */
public class DownloadListener implements View.OnClickListener {
	private Context context;
	private ProgressBar progressBar;
	private int fileLen;
	private Downloader downloader;
	private String name;
	private RelativeLayout frame_dubaoLayout, download_relative,
			dubaoimage_relative;
	/**
	 * Field initializers run before the constructor body, so this handler already exists when it
	 * is passed to the Downloader.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				fileLen = msg.getData().getInt("fileLen");
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(fileLen);
				break;
			case 1:
				int done = msg.getData().getInt("done");
				progressBar.setProgress(done);
				// Completion is detected only by an exact match with the length from message 0;
				// progress that never reaches that value never triggers unzipping.
				if (done == fileLen) {
					try {
						// 解压
						File file = new File(FilePath.dubaozip + "/" 
								+ name);
						// Drops the last four characters, so "paper.zip" gives the folder "paper".
						// A name shorter than four characters throws here and falls into the catch
						// below.
						String dir = FilePath.dubaoimage + "/"
								+ name.substring(0, name.length() - 4);
						File filedir = new File(dir);
						if (!filedir.exists()) {
							filedir.mkdirs();
						}
						ZipFiles zip = new ZipFiles();
						int res = zip.upZipFile(file, dir);
						// upZipFile returning 0 counts as success; any other value shows the
						// second error message.
						if (res == 0) {
							UIHelper.ToastMessage(context, R.string.download_success, Toast.LENGTH_LONG);
						} else {
							UIHelper.ToastMessage(context, R.string.download_err2, Toast.LENGTH_LONG);
						}
					} catch (Exception e) {
						e.printStackTrace();
						UIHelper.ToastMessage(context, R.string.download_err2, Toast.LENGTH_LONG);
					}
					// The image panel is revealed only if its parent frame is currently on screen.
					if (frame_dubaoLayout.getVisibility() == View.VISIBLE) {
						dubaoimage_relative.setVisibility(View.VISIBLE);
					}
					download_relative.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					download_relative.setClickable(true);
					Main.isdownload = true;
				}
				break;
			}
		};
	};

	public DownloadListener(ProgressBar progressBar, Context context,
			String path, RelativeLayout download_relative,
			RelativeLayout dubaoimage_relative,
			RelativeLayout frame_dubaoLayout) {
		this.progressBar = progressBar;
		// Takes the text after the last slash, so "a/b/paper.zip" gives "paper.zip".
		this.name = path.substring(path.lastIndexOf("/") + 1);
		this.context = context;
		downloader = new Downloader(context.getApplicationContext(), handler);
		this.download_relative = download_relative;
		this.dubaoimage_relative = dubaoimage_relative;
		// Blocks repeat taps while a download runs; both the finish path and the failure path
		// re-enable it.
		download_relative.setClickable(false);
		this.frame_dubaoLayout = frame_dubaoLayout;
		try {
			downloader.download(download_relative, path, 1);
		} catch (Exception e) {
			e.printStackTrace();
			UIHelper.ToastMessage(context, R.string.download_err, Toast.LENGTH_LONG);
			download_relative.setClickable(true);
			// Rethrowing makes the constructor fail, so the caller gets no listener for a download
			// that never started.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onClick(View v) {
		Button pauseButton = ((Button) v);
		// The button text holds the state: "||" means running, so tapping pauses and shows "▶";
		// any other text resumes.
		if ("||".equals(pauseButton.getText())) {// 如果处于"||"状态,停止下载
			downloader.pause();
			pauseButton.setText("▶");

		} else {// 继续下载
			downloader.resume();
			pauseButton.setText("||");
		}

	}

	/**
	 * Always reports the key as handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

}
