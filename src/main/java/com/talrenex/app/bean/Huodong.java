/*
 * One activity entry as copied from an activity list page; it implements Serializable with a fixed
 * serialVersionUID.
 */
package com.talrenex.app.bean;

import java.io.Serializable;

/**
 * 活动
 */
public class Huodong implements Serializable {
	private static final long serialVersionUID = 1L;

	private String hid;
	private String title;
	private String time;
	private String url;
	/**
	 * Starts as an empty string rather than null, and AppContext fills it with optString, which
	 * also gives an empty string when the server leaves out imgurl.
	 */
	private String imgUrl = "";

	public String getHid() {
		return hid;
	}

	public void setHid(String hid) {
		this.hid = hid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
