/*
 * One news entry as copied from a list page, plus local fields the parser never sets. All strings
 * are kept as the server sent them, and the object implements Serializable.
 */
package com.talrenex.app.bean;

import java.io.Serializable;

/**
 * 新闻. state: 2 带图条目, 3 推荐条目 (悦读). body is only set from an article page.
 */
public class News implements Serializable {
	private static final long serialVersionUID = 1L;

	private String nid;
	private String title;
	private String url;
	private String time;
	private String headtitle;
	private String summary;
	/**
	 * Starts as an empty string so code that reads the image address never meets null, matching
	 * what optString gives for an absent imgurl.
	 */
	private String imgurl = "";
	/**
	 * transient: serialization leaves it out, so a News read back from its serialized form has a
	 * null body.
	 */
	private transient CharSequence body;
	/**
	 * Comes from optInt, so an entry without state holds 0.
	 */
	private int state;
	/**
	 * Never set by the list parser; it stays false until a caller changes it.
	 */
	private boolean isclicked;

	public String getNid() {
		return nid;
	}

	public void setNid(String nid) {
		this.nid = nid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getHeadtitle() {
		return headtitle;
	}

	public void setHeadtitle(String headtitle) {
		this.headtitle = headtitle;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public CharSequence getBody() {
		return body;
	}

	public void setBody(CharSequence body) {
		this.body = body;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isIsclicked() {
		return isclicked;
	}

	public void setIsclicked(boolean isclicked) {
		this.isclicked = isclicked;
	}
}
