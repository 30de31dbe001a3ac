/*
 * Names the local cache of network images. One shared instance turns a URL into a flat file name
 * and gives the cache folder on external storage. That folder is made when it is first asked for.
 */
package com.talrenex.app.common;

import android.os.Environment;

import java.io.File;

/**
 * 网络图片的本地缓存：文件夹和文件名
 */
public class NetImageViewCache {
	private static NetImageViewCache instance;

	public static NetImageViewCache getInstance() {
		if (instance == null) {
			instance = new NetImageViewCache();
		}
		return instance;
	}

	/**
	 * The cache file name of a URL: every character other than letters, digits and dots becomes
	 * "_", so "http://a/b.png" gives "http___a_b.png" (null gives "null").
	 */
	public String changeUrlToName(String url) {
		return String.valueOf(url).replaceAll("[^\\w.]", "_");
	}

	/**
	 * 缓存文件夹的路径; the folder is made when missing.
	 */
	public String isCacheFileIsExit() {
		File dir = new File(Environment.getExternalStorageDirectory(), "cqcb/cache");
		if (!dir.exists()) {
			// Also makes the parent cqcb folder when it is missing.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
