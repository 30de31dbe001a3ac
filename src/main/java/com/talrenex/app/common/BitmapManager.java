/*
 * Loads images for ImageViews without blocking the UI thread, trying three sources in turn: a
 * process-wide map of soft references, a file on disk, then a download. A memory hit is shown at
 * once. Otherwise the default image goes up while a pool thread fetches the image, caches it and
 * posts it back to the main thread. The image reaches the view only if the view still wants that
 * URL.
 */
package com.talrenex.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片: memory cache, then the file in NetImageViewCache's folder, then the network.
 */
public class BitmapManager {
	/**
	 * Static and synchronized, so every BitmapManager and pool thread shares one cache; the
	 * collector may clear the soft references under memory pressure, which loadBitmap treats as a
	 * miss.
	 */
	private static final Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private static final ExecutorService pool = Executors.newFixedThreadPool(5);
	/** The URL each view was last asked to show, so a recycled row keeps only its newest image. */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Posts results to the main looper, since an ImageView may only be changed on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Bitmap defaultBmp;

	public BitmapManager(Context context, Bitmap def) {
		this.defaultBmp = def;
	}

	/**
	 * Shows the default image at once, then the URL's image when it is loaded off the UI thread.
	 */
	public void loadBitmap(final String url, final ImageView imageView) {
		// Recorded before anything else, so a load still pending for an older URL on this view
		// will find the mismatch and leave the view alone.
		imageViews.put(imageView, url);
		SoftReference<Bitmap> ref = cache.get(url);
		// ref.get() is null once the collector has cleared the bitmap; that counts as a miss, not
		// an error.
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(defaultBmp);
		pool.execute(new Runnable() {
			public void run() {
				final Bitmap bmp = fetch(url);
				// A failed fetch keeps the default image and caches nothing, so the next request
				// for the URL tries again.
				if (bmp == null) {
					return;
				}
				cache.put(url, new SoftReference<Bitmap>(bmp));
				handler.post(new Runnable() {
					public void run() {
						// Checked on the main thread just before setting, e.g. a row reused for
						// URL B ignores the late answer for URL A.
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	/**
	 * The cached file when there is one, else the download, saved into the cache folder first.
	 * Null when it can't be had.
	 */
	private Bitmap fetch(String url) {
		NetImageViewCache nic = NetImageViewCache.getInstance();
		// The file name comes from changeUrlToName and the folder from what isCacheFileIsExit
		// returns, so one URL always maps to the same file.
		File file = new File(nic.isCacheFileIsExit(), nic.changeUrlToName(url));
		if (!file.exists()) {
			// The download goes to a .tmp file and is renamed only after a full copy, so an
			// interrupted download never leaves a partial file that later looks cached.
			File part = new File(file.getPath() + ".tmp");
			try (InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end of the stream, which ends the copy.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The partial file is removed so a later attempt starts fresh.
				part.delete();
				return null;
			}
			part.renameTo(file);
		}
		return ImageUtils.getBitMap(file.getPath());
	}
}
