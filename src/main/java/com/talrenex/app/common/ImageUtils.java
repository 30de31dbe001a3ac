/*
 * Loads a local image file into a Bitmap by its path, through BitmapFactory.
 */
package com.talrenex.app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public class ImageUtils {
	/**
	 * The decoded image file, or null when there is no such file or it is no image.
	 */
	public static Bitmap getBitMap(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
