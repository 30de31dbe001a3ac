/*
 * Settings screen for account, push, cache, update and navigation options. onCreate looks up the
 * views, then calls one setter per option, and each setter attaches a click or check listener.
 * onResume calls isLogin so the account buttons match the username stored in the USERINFO
 * preferences. The cancel handler clears those preferences and restores the logged-out buttons.
 * The push checkbox keeps its state in the TUISONG preferences and drives JPushInterface. The
 * update row compares AppContext versions and may start UpdateService. Every lifecycle step
 * reports to MobclickAgent.
 */
package com.talrenex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppContext;
import com.talrenex.app.bean.FilePath;
import com.talrenex.app.common.DeleteFile;
import com.talrenex.app.common.SharePreNames;
import com.talrenex.app.common.UIHelper;
import com.talrenex.service.UpdateService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;

import java.io.File;

/**
 * 软件设置
 */
public class SoftSetup extends BaseActivity {
	private Button register_Button;// 注册
	private Button login_Button;// 登录
	private Button canceled_Button;// 注销
	/**
	 * Preferences under SharePreNames.TUISONG. setPush assigns them and the checkbox listener
	 * reads them, so setPush must run before any toggle can happen.
	 */
	private SharedPreferences tssp;
	/**
	 * Shows either the welcome text with the username or the not-logged-in text set by the cancel
	 * handler.
	 */
	private TextView logininfo_textView;
	private RelativeLayout shoucang_relative;
	private RelativeLayout mypl_relative;
	private RelativeLayout baoliao_relative;
	private RelativeLayout update_relative;
	private RelativeLayout allcqcb_relative;// 重庆晨报
	private RelativeLayout aboutus_relative;// 关于我们
	private RelativeLayout clear_relative;// 清除历史记录
	private RelativeLayout dingyue_relative;// 订阅
	private RelativeLayout fenxiang_relative;// 分享

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.setup, R.drawable.titlebar_bg);
		setTitleBar(R.drawable.back_selector, "", null);
		setTitle(getString(R.string.soft_setup));
		// The setters called below use these fields without looking them up, so these lookups must
		// happen first or the setters hit null views.
		shoucang_relative = (RelativeLayout) findViewById(R.id.shoucang_relative);
		mypl_relative = (RelativeLayout) findViewById(R.id.mypl_relative);
		baoliao_relative = (RelativeLayout) findViewById(R.id.baoliao_relative);
		register_Button = (Button) findViewById(R.id.account_register);
		login_Button = (Button) findViewById(R.id.account_login);
		canceled_Button = (Button) findViewById(R.id.account_canceled);
		logininfo_textView = (TextView) findViewById(R.id.login_info);
		update_relative = (RelativeLayout) findViewById(R.id.update_relative);
		setMyShoucang();
		setMyPL();
		setMybiaoliao();
		setMyRegister();
		setMyLogin();
		setMycanceled();
		setUpdate();
		// setPush, setClearHistory, setAllcqcb, setAboutUs, setDingyue and setFenxiang look up
		// their own views, so their order among themselves does not matter.
		setPush();
		setClearHistory();
		setAllcqcb();
		setAboutUs();
		setDingyue();
		setFenxiang();
		MobclickAgent.onEvent(this, "softsetup");
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so coming back from the Login or Register screen switches to the
		// logged-in buttons once a username has been saved.
		isLogin();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void setPush() {
		CheckBox tsbox = (CheckBox) findViewById(R.id.tuisong_checkbox);
		tssp = getSharedPreferences(SharePreNames.TUISONG,
				Activity.MODE_PRIVATE);
		// A missing key counts as true, so push shows as enabled on first run.
		boolean istuisong = tssp.getBoolean("istuisong", true);
		// The state is set before the listener is attached, so restoring it does not call stopPush
		// or resumePush or show a toast.
		tsbox.setChecked(istuisong);
		tsbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					// commit writes synchronously, so the stored flag is saved before push is
					// stopped.
					SharedPreferences.Editor editor = tssp.edit();
					editor.putBoolean("istuisong", false);
					editor.commit();
					JPushInterface.stopPush(getApplicationContext());
					UIHelper.ToastMessage(getApplicationContext(),
							R.string.push_stop);
				} else {
					// Turning push back on saves true and resumes JPush, mirroring the branch
					// above.
					SharedPreferences.Editor editor = tssp.edit();
					editor.putBoolean("istuisong", true);
					editor.commit();
					JPushInterface.resumePush(getApplicationContext());
					UIHelper.ToastMessage(getApplicationContext(),
							R.string.push_start);
				}
			}
		});
	}

	private void setDingyue() {
		dingyue_relative = (RelativeLayout) findViewById(R.id.dingyue_relative);
		dingyue_relative.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				UIHelper.showContent(SoftSetup.this, Dingyue.class);
			}
		});
	}

	private void setFenxiang() {
		fenxiang_relative = (RelativeLayout) findViewById(R.id.fenxiang_relative);
		fenxiang_relative.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Opens the social SDK's user center from this activity, using the service
				// obtained for the "Android" descriptor with RequestType.SOCIAL.
				UMServiceFactory.getUMSocialService("Android", RequestType.SOCIAL).openUserCenter(
						SoftSetup.this, false);
			}
		});
	}

	private void setAboutUs() {
		aboutus_relative = (RelativeLayout) findViewById(R.id.aboutus_relative);
		aboutus_relative.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				UIHelper.showContent(SoftSetup.this, AboutUs.class);
			}
		});
	}

	private void setAllcqcb() {
		allcqcb_relative = (RelativeLayout) findViewById(R.id.allcqcb_relative);
		allcqcb_relative.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				UIHelper.showContent(SoftSetup.this, Allcqcb.class);
			}
		});
	}

	private void setClearHistory() {
		clear_relative = (RelativeLayout) findViewById(R.id.clearhistory_relative);
		clear_relative.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// This toast is queued before the deletion, which then runs synchronously on the
				// UI thread inside this click.
				Toast.makeText(getApplicationContext(), "正在清除历史记录....",
						Toast.LENGTH_SHORT).show();
				// delAllFile reports with a boolean whether everything under the directory was
				// removed; the branch at the end picks the toast from it.
				boolean isdelete = DeleteFile.delAllFile("/mnt/sdcard/cqcb/dubao");
				// Both directories are recreated whether or not the deletion fully succeeded.
				File filedir = new File(FilePath.dubaozip);
				if (!filedir.exists()) {
					filedir.mkdirs();
				}
				File filedir1 = new File(FilePath.dubaoimage);
				if (!filedir1.exists()) {
					filedir1.mkdirs();
				}
				if (isdelete) {
					// The static download flag in Main is reset only on full success; a partial
					// clear leaves it as it was.
					Main.isdownload = false;
					Toast.makeText(getApplicationContext(), "清除成功!",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "部分清除成功!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	private void setMyShoucang() {
		shoucang_relative.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				UIHelper.showContent(SoftSetup.this, Shoucang.class);
			}
		});
	}

	private void setMyPL() {
		mypl_relative.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				UIHelper.showContent(SoftSetup.this, MyPingLun.class);
			}
		});
	}

	private void setMybiaoliao() {
		baoliao_relative.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:555123"));
				startActivity(intent);
			}
		});
	}

	private void setMyRegister() {
		register_Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				UIHelper.showContent(SoftSetup.this, Register.class);
			}
		});
	}

	private void setMyLogin() {
		login_Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				UIHelper.showContent(SoftSetup.this, Login.class);
			}
		});
	}

	private void isLogin() {
		SharedPreferences sp = getSharedPreferences(SharePreNames.USERINFO,
				Context.MODE_PRIVATE);
		String username = sp.getString("username", "");

		// An empty default means a missing key counts as logged out. This method only switches to
		// the logged-in layout; the cancel handler does the reverse.
		if (username != null && !username.equals("")) {
			logininfo_textView.setText("欢迎你," + username);
			register_Button.setVisibility(View.GONE);
			login_Button.setVisibility(View.GONE);
			canceled_Button.setVisibility(View.VISIBLE);
		}
	}

	private void setMycanceled() {
		canceled_Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences(
						SharePreNames.USERINFO, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// clear removes every key in the USERINFO preferences, not just the username.
				editor.clear();
				editor.commit();
				logininfo_textView.setText("你还没有登录重庆晨报账号");
				register_Button.setVisibility(View.VISIBLE);
				login_Button.setVisibility(View.VISIBLE);
				canceled_Button.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "注销成功!",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void setUpdate() {
		update_relative.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				UIHelper.ToastMessage(getApplicationContext(),
						R.string.update_check);
				// The dialog appears only when the server version is strictly greater. For
				// example, local 3 and server 4 shows it, while 4 and 4 falls to the up-to-date
				// toast.
				if (AppContext.localVersion < AppContext.version
						.getServerVersion()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							SoftSetup.this);
					alert.setTitle("软件升级")
							.setMessage("发现新版本,建议立即更新使用!")
							.setPositiveButton("更新",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											// 开启更新服务UpdateService
											Intent updateIntent = new Intent(
													SoftSetup.this,
													UpdateService.class);
											// UpdateService receives the file name through the
											// "app_name" extra.
											updateIntent.putExtra("app_name","cqcb.apk");
											SoftSetup.this
													.startService(updateIntent);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
					alert.create().show();
				} else {
					UIHelper.ToastMessage(getApplicationContext(),
							R.string.update_new);
				}
			}
		});

	}

	/**
	 * Pairs with the MobclickAgent.onResume call in onResume.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Id 0 is the title bar's back button; any other id is ignored.
	 */
	protected void HandleTitleBarEvent(int buttonId) {
		switch (buttonId) {
		case 0:
			finish();
			// Called after finish so the closing screen slides out to the right while the next one
			// does not animate.
			overridePendingTransition(R.anim.none, R.anim.push_right_out);
			break;
		default:
			break;
		}
	}
}
