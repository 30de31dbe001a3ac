/*
 * UI shortcuts for the app's screens: short toasts, screen launchers and an exit confirmation.
 * Each launcher puts its bean into the Intent under a fixed key, "news" or "huodong". All
 * launchers go through show, so every screen opens with the same slide-in animation. Exit asks
 * before it finishes every tracked activity.
 */
package com.talrenex.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppManager;
import com.talrenex.app.bean.Huodong;
import com.talrenex.app.bean.News;
import com.talrenex.app.ui.Detail;
import com.talrenex.app.ui.DubaoPaper;
import com.talrenex.app.ui.HuodongBaoMing;
import com.talrenex.app.ui.HuodongContent;
import com.talrenex.app.ui.PinglunDetail;
import com.talrenex.app.ui.Weather;
import com.talrenex.app.ui.WritePinglun;

/**
 * 应用程序UI工具包：封装UI相关的一些操作
 */
public class UIHelper {

	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ToastMessage(Context cont, int msg) {
		// msg is a string resource id, not a number to print.
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ToastMessage(Context cont, int msg, int time) {
		// time goes straight to Toast, so it takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
		Toast.makeText(cont, msg, time).show();
	}

	/**
	 * 新闻详情
	 */
	public static void showDetail(Context context, News news) {
		// putExtra accepts News, so News is Serializable or Parcelable; the same holds for Huodong
		// in the launchers below.
		show(context, new Intent(context, Detail.class).putExtra("news", news));
	}

	/**
	 * 评论列表
	 */
	public static void pinglunList(Context context, News news) {
		show(context, new Intent(context, PinglunDetail.class).putExtra("news", news));
	}

	/**
	 * 发表评论
	 */
	public static void showPinglun(Context context, News news) {
		show(context, new Intent(context, WritePinglun.class).putExtra("news", news));
	}

	/**
	 * 活动详情
	 */
	public static void showHuodongContent(Context context, Huodong huodong) {
		show(context, new Intent(context, HuodongContent.class).putExtra("huodong", huodong));
	}

	/**
	 * 活动报名
	 */
	public static void showBaoming(Context context, Huodong huodong) {
		show(context, new Intent(context, HuodongBaoMing.class).putExtra("huodong", huodong));
	}

	public static void showDubaoPaper(Context context) {
		showContent(context, DubaoPaper.class);
	}

	public static void showWeather(Context context) {
		showContent(context, Weather.class);
	}

	/**
	 * Opens any activity class with no extras; the dubao and weather shortcuts use it.
	 */
	public static void showContent(Context context, Class<?> cls) {
		show(context, new Intent(context, cls));
	}

	/**
	 * Starts the screen sliding in from the right, the reverse of the screens' push_right_out
	 * close.
	 */
	private static void show(Context context, Intent intent) {
		context.startActivity(intent);
		// Only an Activity can override its transition, so any other context starts the screen
		// with the default animation.
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.none);
		}
	}

	/**
	 * 退出程序: asks first, then finishes every activity through AppManager.
	 */
	public static void Exit(final Context cont) {
		// The dialog needs an Activity as cont to show. Both buttons dismiss the dialog before
		// doing anything else.
		new AlertDialog.Builder(cont)
				.setTitle(R.string.app_menu_surelogout)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Ends the app by finishing the activity stack that AppManager tracks.
						AppManager.getAppManager().finishAllActivity();
					}
				})
				.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
