/*
 * One page of news entries; getPageSize counts this page's entries, not PAGE_SIZE.
 */
package com.talrenex.app.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页新闻
 */
public class NewsList {
	private List<News> newslist = new ArrayList<News>();

	/** 本页条数 */
	public int getPageSize() {
		return newslist.size();
	}

	public List<News> getNewslist() {
		return newslist;
	}
}
