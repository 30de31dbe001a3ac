/*
 * Five public, mutable static boolean switches, all starting as true, shared as global state
 * across the app.
 */
package com.talrenex.app.common;

/**
 * 常量
 */
public class Constants {
	public static boolean ADVERT_DETAIL_FLAG = true;
	public static boolean ADVERT_DUBAO_FLAG = true;
	public static boolean ADVERT_DUJIA_FLAG = true;
	public static boolean ADVERT_HUODONG_FLAG = true;
	public static boolean ADVERT_MOKOU_FLAG = true;

}
