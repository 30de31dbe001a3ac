// Stand-in for the share service's SDK, which can't be had here: the platforms offered.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA("新浪微博"), TENCENT("腾讯微博"), QZONE("QQ空间"), RENREN("人人网"), DOUBAN("豆瓣"), SMS("短信"), EMAIL("邮件");

	/** The name shown to the user. */
	public final String label;

	SHARE_MEDIA(String label) {
		this.label = label;
	}
}
