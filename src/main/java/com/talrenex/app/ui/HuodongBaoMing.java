/*
 * Event registration form for the event passed in the intent extra "huodong". A tap on register
 * reads the name, age, QQ and phone fields and takes the sex from the checked radio button. If
 * name, age and phone are not empty, six parameters are posted to the registration URL on a
 * background task. The task publishes the server reply as progress, so the result Toast and the
 * closing of the screen run on the UI thread. The back key and title-bar button 0 close the screen
 * with a slide-out.
 */
package com.talrenex.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.app.cqcb.activity.R;
import com.talrenex.app.bean.Huodong;
import com.talrenex.app.bean.Parameter;
import com.talrenex.app.bean.URLs;
import com.talrenex.app.common.SyncHttp;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HuodongBaoMing extends BaseActivity {
	private Huodong huodong;
	private Button registerButton;
	private EditText nameEditText;
	private RadioGroup sexRadioGroup;
	private EditText ageEditText;
	private EditText qqEditText;
	private EditText phoneEditText;
	/**
	 * Its label decides the sex sent; it starts as the men button and is replaced by the checked
	 * button on each submit.
	 */
	private RadioButton rb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.huodong_baoming, R.drawable.titlebar_bg);
		setTitleBar(R.drawable.back_selector, "", null);
		setTitle("在线报名");
		registerButton = (Button) findViewById(R.id.register);
		nameEditText = (EditText) findViewById(R.id.name);
		sexRadioGroup = (RadioGroup) findViewById(R.id.sex);
		ageEditText = (EditText) findViewById(R.id.age);
		qqEditText = (EditText) findViewById(R.id.qq);
		phoneEditText = (EditText) findViewById(R.id.phone);		
		// Must be present, since its hid is sent as aid.
		huodong = (Huodong) getIntent().getSerializableExtra("huodong");
		rb = (RadioButton) findViewById(R.id.men);

		registerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEditText.getText().toString();
				String age = ageEditText.getText().toString();
				String qq = qqEditText.getText().toString();
				String phone = phoneEditText.getText().toString();
				// A new listener is set on every tap and replaces the last one; it only keeps rb
				// in step with later selection changes, and the lookup below sets rb anyway.
				sexRadioGroup
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {
								int radioButtonId = group
										.getCheckedRadioButtonId();
								// 根据ID获取RadioButton的实例
								rb = (RadioButton) findViewById(radioButtonId);
							}
						});
				// 取当前选中的性别
				int checkedSexId = sexRadioGroup.getCheckedRadioButtonId();
				// -1 means nothing is checked, and rb then keeps its last value, the men button at
				// first.
				if (checkedSexId != -1) {
					rb = (RadioButton) findViewById(checkedSexId);
				}

				// QQ may be empty; a field holding only spaces still counts as filled.
				if (!name.equals("") && !age.equals("") && !phone.equals("")) {
					List<Parameter> list = new ArrayList<Parameter>();
					Parameter aid = new Parameter();
					aid.setName("aid");
					aid.setValue(huodong.getHid());

					Parameter name1 = new Parameter();
					name1.setName("name");
					name1.setValue(name);

					Parameter phone1 = new Parameter();
					phone1.setName("phone");
					phone1.setValue(phone);

					Parameter sex = new Parameter();
					sex.setName("sex");
					// Only a label equal to "男" sends "男"; any other label sends "女".
					if(rb.getText().equals("男"))
					{
						sex.setValue("男");
					}else{
						sex.setValue("女");
					}
					Parameter age1 = new Parameter();
					age1.setName("age");
					age1.setValue(age);

					Parameter qq1 = new Parameter();
					qq1.setName("qq");
					qq1.setValue(qq);
					// Parameters are added in the order aid, name, phone, sex, age, qq.
					list.add(aid);
					list.add(name1);
					list.add(phone1);
					list.add(sex);
					list.add(age1);
					list.add(qq1);

					HuodongAsynTask hTask = new HuodongAsynTask();
					// The list is the task's only argument, read back as params[0].
					hTask.execute(list);
				} else {
					Toast.makeText(HuodongBaoMing.this.getApplicationContext(),
							"请完善信息后提交!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	class HuodongAsynTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// The response is passed through publishProgress so the Toast runs on the UI thread.
			// "0" means success. If the post throws, "1" is published and the failure Toast appears.
			if (values[0].equals("0")) {
				Toast.makeText(HuodongBaoMing.this, "恭喜你，报名成功!",
						Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.none, R.anim.push_right_out);
			} else {
				Toast.makeText(HuodongBaoMing.this, "对不起，报名失败!",
						Toast.LENGTH_SHORT).show();
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			String recode;
			try {
				recode = SyncHttp
						.httpPost(URLs.huodongbaomingUrl, (List<Parameter>) params[0]);
				this.publishProgress(recode);
			} catch (Exception e) {
				e.printStackTrace();
				this.publishProgress("1");
			}
			return 1;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and closes the screen with the slide-out; other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.none, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
		overridePendingTransition(R.anim.none, R.anim.push_right_out);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Id 0 closes with the slide-out; any other id is ignored.
	 */
	@Override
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
