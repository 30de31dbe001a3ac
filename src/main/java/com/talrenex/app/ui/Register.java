/*
 * Registers a user: reads five form fields, checks them locally, then posts four of them on a
 * background task. Checks stop at the first failure, which shows a toast and sends nothing. The
 * server's "state" value, passed through publishProgress, chooses the toast shown on the UI
 * thread.
 */
package com.talrenex.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.Parameter;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.SyncHttp;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Register extends BaseActivity {
	private EditText userNameEdit;
	private EditText trueNameEdit;
	private EditText emailEdit;
	private EditText passwordEdit;
	private EditText passwordEdit2;
	private Button registerButton;
	/**
	 * Hold the values from the latest click, overwritten on each press of the register button.
	 */
	private String username;
	private String truename;
	private String email;
	private String password;
	private String password2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.register, R.drawable.titlebar_bg);

		setTitleBar(R.drawable.back_selector, "", null);
		setTitle(getString(R.string.user_register));

		userNameEdit = (EditText) findViewById(R.id.username);
		trueNameEdit = (EditText) findViewById(R.id.truename);
		emailEdit = (EditText) findViewById(R.id.email);
		passwordEdit = (EditText) findViewById(R.id.password);
		passwordEdit2 = (EditText) findViewById(R.id.password2);

		registerButton = (Button) findViewById(R.id.register);
		registerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				username = userNameEdit.getText().toString();
				truename = trueNameEdit.getText().toString();
				email = emailEdit.getText().toString();
				password = passwordEdit.getText().toString();
				password2 = passwordEdit2.getText().toString();

				// Trimming is used only for this blank check; the length checks below count
				// leading and trailing spaces, so "  abcd" counts as length 6.
				if (username.trim().equals("") || truename.trim().equals("")
						|| email.trim().equals("")
						|| password.trim().equals("")
						|| password2.trim().equals("")) {
					Toast.makeText(getApplicationContext(), "请完善相关信息",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Bounds are inclusive: 6 and 18 characters pass, 5 and 19 fail. The password uses
				// the same range.
				if (username.length() < 6 || username.length() > 18) {
					Toast.makeText(getApplicationContext(), "用户名不符合规则",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (password.length() < 6 || password.length() > 18) {
					Toast.makeText(getApplicationContext(), "密码不符合规则",
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (!password.equals(password2)) {
					Toast.makeText(getApplicationContext(), "两次输入密码不一致",
							Toast.LENGTH_SHORT).show();
					return;

				} else {

					// Sends username, truename, email and pwd; the confirmation field is only
					// compared locally and never sent.
					List<Parameter> pList = new ArrayList<Parameter>();
					Parameter p1 = new Parameter();
					p1.setName("username");
					p1.setValue(username);

					Parameter p2 = new Parameter();
					p2.setName("truename");
					p2.setValue(truename);

					Parameter p3 = new Parameter();
					p3.setName("email");
					p3.setValue(email);

					Parameter p4 = new Parameter();
					p4.setName("pwd");
					p4.setValue(password);

					pList.add(p1);
					pList.add(p2);
					pList.add(p3);
					pList.add(p4);
					RegistrAsynTask rTask = new RegistrAsynTask();
					// A new task starts on each valid click, so repeated taps send repeated
					// requests.
					rTask.execute(pList);
				}

			}
		});

		MobclickAgent.onEvent(this, "register");
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void HandleTitleBarEvent(int buttonId) {
		switch (buttonId) {

		// 返回
		case 0:
			finish();
			overridePendingTransition(R.anim.none, R.anim.push_right_out);
			break;
		default:
			break;
		}

	}

	class RegistrAsynTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// State 1 means success, 2 a taken user name, 3 a taken email. Any other value,
			// including the 0 sent on error, shows no toast.
			if (values[0] == 1) {
				Toast.makeText(getApplicationContext(), "恭喜您，注册成功!请返回登录",
						Toast.LENGTH_SHORT).show();
			} else if (values[0] == 2) {
				Toast.makeText(getApplicationContext(), "对不起，注册失败!用户名重复",
						Toast.LENGTH_SHORT).show();
			} else if (values[0] == 3) {
				Toast.makeText(getApplicationContext(), "对不起，注册失败!邮箱重复",
						Toast.LENGTH_SHORT).show();
			}

			super.onProgressUpdate(values);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			try {

				String data = SyncHttp.httpPost(URLs.registUrl,
						(List<Parameter>) params[0]);
				JSONObject js = new JSONObject(data);
				// Expects "state" as a JSON string; a numeric value fails the cast and is reported
				// as 0.
				Integer flag = Integer.parseInt((String) js.get("state"));
				publishProgress(flag);
			} catch (Exception e) {
				publishProgress(0);
				e.printStackTrace();
			}
			// The return value is never read; results travel only through publishProgress.
			return 1;
		}
	}
}
