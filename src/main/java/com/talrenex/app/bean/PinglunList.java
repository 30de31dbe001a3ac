/*
 * One page of comments in server order, counted by the size of that page.
 */
package com.talrenex.app.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页评论
 */
public class PinglunList {
	private List<Pinglun> pinglunlist = new ArrayList<Pinglun>();

	/** 本页条数 */
	public int getPinglunCount() {
		return pinglunlist.size();
	}

	public List<Pinglun> getPinglunlist() {
		return pinglunlist;
	}
}
