/*
 * On every broadcast delivered to it, whatever the action, initializes the JPush client with the
 * application context and starts the push service manager with the notification icon set.
 */
package com.talrenex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.app.cqcb.activity.R;

import org.androidpn.client.ServiceManager;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	JPushInterface.init(context.getApplicationContext());
    	ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.setNotificationIcon(R.drawable.notification);
        serviceManager.startService();
    }
}
