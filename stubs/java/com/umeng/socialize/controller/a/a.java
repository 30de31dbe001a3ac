// Stand-in for the share service's SDK, which can't be had here: the calls c overrides. There is
// no service behind them, so initializing never succeeds and every call answers failure.
package com.umeng.socialize.controller.a;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SNSPair;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.bean.UMComment;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.List;
import java.util.Map;

public class a {
	private static final String TAG = "share";
	/** The status of every call: the service can't be reached. */
	static final int UNREACHABLE = -104;

	SocializeEntity entity;

	public a(SocializeEntity entity) {
		this.entity = entity;
	}

	/** Initializes the entity; 200 would mean success. */
	public int a(Context context) {
		Log.w(TAG, "no share service to initialize " + entity.descriptor);
		return UNREACHABLE;
	}

	public int a(Context context, SHARE_MEDIA platform) {
		return UNREACHABLE;
	}

	public int a(Context context, UMComment comment, SNSPair[] pairs) {
		return UNREACHABLE;
	}

	public MultiStatus a(Context context, SNSPair pair, String... extraText) {
		return new MultiStatus(UNREACHABLE);
	}

	public MultiStatus a(Context context, SNSPair[] pairs, UMShareMsg msg) {
		return new MultiStatus(UNREACHABLE);
	}

	public List<UMComment> a(Context context, long timestamp) throws SocializeException {
		throw unreachable();
	}

	public List<UMFriend> a(Context context, SHARE_MEDIA platform, String sortOrder) throws SocializeException {
		throw unreachable();
	}

	public Map<String, Object> a(Context context, SNSPair pair) {
		return null;
	}

	public int b(Context context) {
		return UNREACHABLE;
	}

	public int b(Context context, SHARE_MEDIA platform) {
		return UNREACHABLE;
	}

	public int c(Context context) {
		return UNREACHABLE;
	}

	public int d(Context context) {
		return UNREACHABLE;
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.OauthCallbackListener listener) {
		if (listener != null) {
			listener.onError(unreachable(), platform);
		}
	}

	public SocializeUser e(Context context) throws SocializeException {
		throw unreachable();
	}

	public int f(Context context) {
		return UNREACHABLE;
	}

	public SocializeEntity getEntity() {
		return entity;
	}

	private static SocializeException unreachable() {
		return new SocializeException("share service unreachable");
	}
}
