/*
 * A page of columns with a separate count field that AppContext sets to the list size.
 */
package com.talrenex.app.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 栏目列表
 */
public class PartList {
	/**
	 * partCount is not derived from partlist, so a caller that replaces the list must set the
	 * count as well.
	 */
	private int partCount;
	private List<Part> partlist = new ArrayList<Part>();

	public int getPartCount() {
		return partCount;
	}

	public void setPartCount(int partCount) {
		this.partCount = partCount;
	}

	public List<Part> getPartlist() {
		return partlist;
	}

	public void setPartlist(List<Part> partlist) {
		this.partlist = partlist;
	}
}
