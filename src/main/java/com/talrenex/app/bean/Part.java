/*
 * One news column; pid and name come from the server, and AppContext's parser never sets order, so
 * it stays 0 until a caller assigns it.
 */
package com.talrenex.app.bean;

/**
 * 栏目. order is its place in Main's pager.
 */
public class Part {
	private String pid;
	private String name;
	private int order;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
