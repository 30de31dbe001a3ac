/*
 * Central string keys used as names for SharedPreferences stores; each field is public and
 * non-final, so it can be reassigned at runtime.
 */
package com.talrenex.app.common;

public class SharePreNames {
	public static String USERINFO = "userinfo";
	public static String CATEGORY = "category";
	public static String UPDATE = "update";
	public static String DUBAO = "dubao";
	public static String TUISONG = "tuisong";
	public static String WELCOME = "welcome";
	public static String AR = "ar";
	public static String SYSTEM = "SYSTEM_INFO";
}
