/*
 * Signs a user in: the click handler checks the two fields locally, then hands a list with
 * "username" and "pwd" parameters to LoginAsynTask. Its background step posts to URLs.loginUrl,
 * reads the "state" field and reports it through publishProgress, so all outcome handling runs on
 * the UI thread in onProgressUpdate. State 1 saves the returned username, nick and mail into the
 * USERINFO preferences and closes the screen. Every other state, including 0 for any exception,
 * shows a failure toast.
 */
package com.talrenex.app.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.Parameter;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.SharePreNames;
import com.talrenex.app.common.SyncHttp;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity {
	private Button loignButton;
	private EditText userNameEdit, passwordEdit;
	private String username, password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.login, R.drawable.titlebar_bg);
		setTitleBar(R.drawable.back_selector, "", null);
		setTitle(getString(R.string.userlogin));

		userNameEdit = (EditText) findViewById(R.id.username);
		passwordEdit = (EditText) findViewById(R.id.password);
		loignButton = (Button) findViewById(R.id.login);

		loignButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				username = userNameEdit.getText().toString();
				password = passwordEdit.getText().toString();
				// Blankness is tested on the trimmed text, but the 6 to 18 character rules below
				// use the raw text. So "  abcd" (two spaces plus four letters, length 6) passes,
				// while "   " is rejected here as empty and a 5-character username is rejected
				// below without any request.
				if (username.trim().equals("") || password.trim().equals("")) {
					Toast.makeText(getApplicationContext(), "用户名或者密码未填写",
							Toast.LENGTH_SHORT).show();
				} else if (username.length() < 6 || username.length() > 18) {
					Toast.makeText(getApplicationContext(), "用户名不符合规则",
							Toast.LENGTH_SHORT).show();
				} else if (password.length() < 6 || password.length() > 18) {
					Toast.makeText(getApplicationContext(), "密码不符合规则",
							Toast.LENGTH_SHORT).show();
				} else {
					List<Parameter> pList = new ArrayList<Parameter>();
					Parameter usernameParameter = new Parameter();
					usernameParameter.setName("username");
					usernameParameter.setValue(username);
					Parameter pwdParameter = new Parameter();
					pwdParameter.setName("pwd");
					pwdParameter.setValue(password);
					pList.add(usernameParameter);
					pList.add(pwdParameter);
					// A new task is created for each click because an AsyncTask instance can only
					// be executed once.
					LoginAsynTask rTask = new LoginAsynTask();
					rTask.execute(pList);
				}
			}
		});

		MobclickAgent.onEvent(this, "login");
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

	class LoginAsynTask extends AsyncTask<Object, Integer, Object> {
		// Each task keeps its own response, so a second login cannot replace it before it is read.
		private String data;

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
			// values[0] is the state published by doInBackground, which assigned the data field
			// before publishing it.
			if (values[0] == 1) {
				try {
					JSONObject js = new JSONObject(data);
					String username = js.getString("username");
					String nick = js.getString("nick");
					String email = js.getString("mail");
					SharedPreferences sp = getSharedPreferences(
							SharePreNames.USERINFO, MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("username", username);
					edit.putString("nick", nick);
					edit.putString("email", email);
					// commit writes synchronously, so the profile is stored before the activity
					// finishes.
					edit.commit();
					Toast.makeText(getApplicationContext(), "恭喜您,登陆成功!",
							Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.none, R.anim.push_right_out);
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "对不起，登陆失败!",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else if (values[0] == 2) {
				Toast.makeText(getApplicationContext(), "对不起，登陆失败!",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "对不起，登陆失败!",
						Toast.LENGTH_SHORT).show();
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected Integer doInBackground(Object... param) {
			try {
				data = SyncHttp.httpPost(URLs.loginUrl, (List<Parameter>) param[0]);
				JSONObject js = new JSONObject(data);
				// The state must arrive as a JSON string such as "1". A non-string value fails the
				// cast and, like a network or parse error, ends in the catch and is reported as 0.
				Integer state = Integer.parseInt((String) js.get("state"));
				publishProgress(state);
			} catch (Exception e) {
				publishProgress(0);
				e.printStackTrace();
			}
			// The returned value does not depend on the outcome; results reach the UI only through
			// publishProgress.
			return 1;
		}

	}

	/**
	 * Only title-bar button 0 does anything: it closes the screen with the same slide-out
	 * animation used after a successful login.
	 */
	protected void HandleTitleBarEvent(int buttonId) {
		switch (buttonId) {
		case 0:
			finish();
			overridePendingTransition(R.anim.none, R.anim.push_right_out);
			break;
		default:
			break;
		}
	}

}
