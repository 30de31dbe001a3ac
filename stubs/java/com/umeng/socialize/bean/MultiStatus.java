// Stand-in for the share service's SDK, which can't be had here: the status of a call.
package com.umeng.socialize.bean;

public class MultiStatus {
	public final int status;

	public MultiStatus(int status) {
		this.status = status;
	}
}
