/*
 * One page of activities in server order; the count is simply the size of that page.
 */
package com.talrenex.app.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页活动
 */
public class HuodongList {
	private List<Huodong> huodonglist = new ArrayList<Huodong>();

	/** 本页条数 */
	public int getHuodongCount() {
		return huodonglist.size();
	}

	public List<Huodong> getHuodonglist() {
		return huodonglist;
	}
}
