/*
 * Holds the server's newest versionCode and the address to get it from; AppContext builds it in
 * full before publishing it.
 */
package com.talrenex.app.bean;

/**
 * 服务器上的版本信息: versionCode of the newest package and where to download it.
 * serverVersion stays 0 until the server has answered.
 */
public class Version {
	private int serverVersion;
	/**
	 * Stays null until the server has answered.
	 */
	private String downloadUrl;

	public int getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(int serverVersion) {
		this.serverVersion = serverVersion;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
