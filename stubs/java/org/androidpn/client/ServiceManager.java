// Stand-in for a push service's client, which can't be had here: no push arrives, the calls are logged.
package org.androidpn.client;

import android.content.Context;
import android.util.Log;

public class ServiceManager {
	private static final String TAG = "push";
	private int icon;

	public ServiceManager(Context context) {
	}

	public void setNotificationIcon(int icon) {
		this.icon = icon;
	}

	/**
	 * Only logs; androidpn's startService starts its notification service, which connects to the
	 * push server.
	 */
	public void startService() {
		Log.i(TAG, "start, notification icon " + icon);
	}
}
