/*
 * A mutable count of entries received for one column.
 */
package com.talrenex.app.bean;

/**
 * 一个栏目已收到的条数
 */
public class Page {
	private int pageSum;

	public int getPageSum() {
		return pageSum;
	}

	public void setPageSum(int pageSum) {
		this.pageSum = pageSum;
	}
}
