/*
 * A plain holder that carries one request's URL, purpose, target view and raw answer through a
 * background task.
 */
package com.talrenex.app.bean;

import android.view.View;

/**
 * Main's DataAsynTask: the url to fetch, what it is for, the view it fills and the answer.
 */
public class AsynTaskTool {
	private String url;
	private String type;
	private View view;
	private String res;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setView(View view) {
		this.view = view;
	}

	public String getRes() {
		return res;
	}

	public void setRes(String res) {
		this.res = res;
	}
}
