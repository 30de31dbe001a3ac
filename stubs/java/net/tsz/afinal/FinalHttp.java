// Small working replacement for an HTTP library's client, which is not served here: downloads a
// file over HttpURLConnection on a background thread, resuming a partial file.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {
	private final Handler main = new Handler(Looper.getMainLooper());

	/**
	 * Downloads url into target. With isResume and a partial target, asks for the rest (Range) and
	 * appends it. The callback hears onStart, onLoading per percent, then onSuccess or onFailure.
	 */
	public void download(final String url, final String target, final boolean isResume, final AjaxCallBack<File> callback) {
		main.post(callback::onStart);
		// Each call starts its own thread and returns nothing, so a download here can't be
		// stopped; afinal's download returns an HttpHandler whose stop() ends it.
		new Thread(() -> fetch(url, new File(target), isResume, callback)).start();
	}

	private void fetch(String url, File file, boolean isResume, AjaxCallBack<File> callback) {
		HttpURLConnection conn = null;
		try {
			file.getParentFile().mkdirs();
			long have = isResume && file.exists() ? file.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = conn.getResponseCode();
			// A 416 counts as a whole file and ends in onSuccess; afinal's client reports a 416
			// through onFailure instead.
			if (code == 416) {
				// Nothing left to fetch: the file is already whole.
				main.post(() -> callback.onSuccess(file));
				return;
			}
			if (code != 200 && code != 206) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			boolean append = code == 206;
			long start = append ? have : 0;
			long length = conn.getContentLengthLong();
			long count = length < 0 ? -1 : start + length;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
				byte[] buf = new byte[8192];
				long current = start;
				long shown = -1;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					current += n;
					if (count > 0 && current * 100 / count != shown) {
						shown = current * 100 / count;
						long now = current;
						main.post(() -> callback.onLoading(count, now));
					}
				}
			}
			main.post(() -> callback.onSuccess(file));
		} catch (IOException e) {
			main.post(() -> callback.onFailure(e, e.getMessage()));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
