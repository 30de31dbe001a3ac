// Stand-in for a push service's SDK, which can't be had here: no push arrives, the calls are logged.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	private static final String TAG = "push";

	public static void init(Context context) {
		Log.i(TAG, "init");
	}

	public static void stopPush(Context context) {
		Log.i(TAG, "stop");
	}

	public static void resumePush(Context context) {
		Log.i(TAG, "resume");
	}
}
