// Stand-in for the share service's SDK, which can't be had here: hands out its controller.
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.a.e;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new e(new SocializeEntity(descriptor));
	}
}
