/*
 * Gathers every request address in one place. AppContext appends the list queries, and the other
 * addresses are used as they are or with the suffix their javadoc names. The paper image address
 * ends in a slash so that a date and ".zip" complete it, which makes the last path segment the
 * archive's file name.
 */
package com.talrenex.app.bean;

/**
 * 服务器地址. Every address is built from one host, taken from the system property
 * "news.host" (e.g. http://127.0.0.1:18765 for the stand-in of stubs/server).
 */
public class URLs {
	/**
	 * Read once when the class loads and built into every constant below, so setting news.host
	 * later has no effect until the process restarts.
	 */
	public static final String HOST = System.getProperty("news.host", "http://app1.news.example");

	public static final String todayUrl = HOST + "/today";
	public static final String weatherUrl = HOST + "/weather";
	/** 读报日期 */
	public static final String dubaoDateUrl = HOST + "/paper/dates";
	/** 读报版面, + "?date=yyyy-MM-dd" */
	public static final String dubaoUrl = HOST + "/paper";
	/** 版面图片包, + yyyyMMdd + ".zip" */
	public static final String dubaoImageUrl = HOST + "/paper/zip/";
	/** 评论列表, + "?page=P&pageSize=N&nid=X" */
	public static final String pinglunDetailUrl = HOST + "/comment/list";
	/** 发表评论 (POST nid, username, rcontent) */
	public static final String fabiaoplUrl = HOST + "/comment/post";
	public static final String loginUrl = HOST + "/user/login";
	public static final String registUrl = HOST + "/user/register";
	/** 活动报名 (POST aid, name, phone, sex, age, qq) */
	public static final String huodongbaomingUrl = HOST + "/activity/signup";
	/** 滚动, + "?page=P&pageSize=N" */
	public static final String gundongUrl = HOST + "/news/list";
	/** 活动, + "?classid=C&page=P&pageSize=N" */
	public static final String huodongUrl = HOST + "/activity/list";
	/** 栏目, + "?classid=C&page=P&pageSize=N" */
	public static final String partUrl = HOST + "/part/list";
	/** 栏目新闻 (悦读), + "?classid=C&page=P&pageSize=N" */
	public static final String yueduUrl = HOST + "/part/news";
	/** 版本信息 */
	public static final String versionUrl = HOST + "/version";
}
