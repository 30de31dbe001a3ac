// Stand-in for the share service's SDK, which can't be had here: the share controller the
// app uses (controller.a.e implements it).
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

public interface UMSocialService {
	void setShareContent(String content);

	void setShareImage(Bitmap image);

	/** Shows the text to share and the platforms to share it on. */
	void openShare(Activity activity, boolean flag);

	void openUserCenter(Context context, boolean flag);
}
