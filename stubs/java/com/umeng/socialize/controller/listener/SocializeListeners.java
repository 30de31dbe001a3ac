// Stand-in for the share service's SDK, which can't be had here: the listeners its calls answer.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.exception.SocializeException;

public class SocializeListeners {
	/** Told when verifying an account on a platform fails. */
	public interface OauthCallbackListener {
		void onError(SocializeException e, SHARE_MEDIA platform);
	}

	/** Told when a posting call starts and with its status when it ends (200 is success). */
	public interface MulStatusListener {
		void onStart();

		void onComplete(MultiStatus status, int code, SocializeEntity entity);
	}
}
