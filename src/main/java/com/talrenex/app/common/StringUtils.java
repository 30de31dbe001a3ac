/*
 * Text helpers that never throw on bad input. One turns an object's text into an int, the other
 * rewrites a dash date in Chinese form.
 */
package com.talrenex.app.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * The number an object's text holds (e.g. a list's tag), 0 when it holds none.
	 */
	public static int toInt(Object obj) {
		try {
			// Spaces at either end are trimmed first. A null object, non-numeric text or a number
			// past the int range all land in the catch and give 0.
			return Integer.parseInt(obj.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * "2026-12-16 09:30" -> "2026年12月16日"; text that does not start with yyyy-MM-dd is returned as it is.
	 */
	public static String toCNDate(String date) {
		try {
			return new SimpleDateFormat("yyyy年MM月dd日")
					.format(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		} catch (ParseException e) {
			return date;
		}
	}
}
