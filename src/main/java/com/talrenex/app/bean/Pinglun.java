/*
 * One comment as parsed from a comment list page: its id, author, text and time, all kept as the
 * server's strings.
 */
package com.talrenex.app.bean;

/**
 * 评论
 */
public class Pinglun {
	private String pid;
	private String username;
	private String content;
	private String time;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
