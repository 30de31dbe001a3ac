// Stand-in for the share service's SDK, which can't be had here: the controller the app gets. It
// shows the text and the platforms; choosing one verifies through c, which fails, and says so.
package com.umeng.socialize.controller.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class e implements UMSocialService {
	private static final String TAG = "share";

	final SocializeEntity entity;
	private final c b;
	private String content;

	public e(SocializeEntity entity) {
		this.entity = entity;
		b = new c(entity);
	}

	/** Reports a status other than 200. */
	static void reportStatus(e controller, SHARE_MEDIA platform, int status) {
		Log.w(TAG, controller.entity.descriptor + " " + platform + ": status " + status);
	}

	public void setShareContent(String content) {
		this.content = content;
	}

	/** The stand-in shares text only. */
	public void setShareImage(Bitmap image) {
	}

	public void openShare(final Activity activity, boolean flag) {
		final SHARE_MEDIA[] platforms = SHARE_MEDIA.values();
		String[] names = new String[platforms.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms[i].label;
		}
		TextView text = new TextView(activity);
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(content);
		text.setTextColor(Color.WHITE);
		SocializeListeners.OauthCallbackListener failed = (ex, platform) -> {
			Log.w(TAG, platform + ": " + ex.getMessage());
			Toast.makeText(activity, "无法连接分享服务，分享到" + platform.label + "失败", Toast.LENGTH_LONG).show();
		};
		new AlertDialog.Builder(activity).setCustomTitle(text)
				.setItems(names, (dialog, which) -> b.doOauthVerify(activity, platforms[which], failed))
				.setNegativeButton("取消", null).show();
	}

	public void openUserCenter(Context context, boolean flag) {
		Toast.makeText(context, "无法连接分享服务", Toast.LENGTH_LONG).show();
	}
}
