/*
 * Converts density-independent pixels to screen pixels using the display's density factor.
 */
package com.talrenex.app.common;

import android.content.Context;

public class DensityUtil {
	/**
	 * dip 转为 px, rounded to the nearest pixel.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 9dp gives 13.5
		// + 0.5 = 14px.
		return (int) (dpValue * scale + 0.5f);
	}
}
