/*
 * Tracks every open Activity in one static stack so the app can close them together to exit.
 * Activities must register themselves with addActivity; finishActivity drops and finishes one, and
 * finishAllActivity finishes all that remain.
 */
package com.talrenex.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class AppManager {
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	/**
	 * 单一实例
	 */
	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加Activity到堆栈
	 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 结束指定的Activity
	 */
	public void finishActivity(Activity activity) {
		// Removing first keeps the stack from holding an Activity that is already finishing.
		activityStack.remove(activity);
		activity.finish();
	}

	/**
	 * 结束所有Activity, which ends the app. The stack is copied first because finishing may
	 * call back into finishActivity.
	 */
	public void finishAllActivity() {
		ArrayList<Activity> all = new ArrayList<Activity>(activityStack);
		activityStack.clear();
		for (Activity activity : all) {
			activity.finish();
		}
	}
}
