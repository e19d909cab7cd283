/*
 * Signs a store account in. On a worker thread, the phone number and password are encrypted with
 * DESHelper and posted together with CHECKKEY. The parsed state code travels to mHandler on the
 * main thread, which either navigates or shows a toast. On success the encrypted phone, store id,
 * account type and password are written to preferences, and a wrong-password reply clears the
 * stored password. When onCreate finds both a saved user name and a saved password, it fills the
 * fields and logs in at once, so auto-login stops as soon as the password preference is blanked.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：手机号与密码（DES）发往/storelogin/login.do，成功后保存账号信息并进入首页。
 * 保存了密码时（未退出登录）自动用保存的账号登录。
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity {
	private EditText userName;
	private EditText passWord;

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_login:
				login(userName.getText().toString().trim(), passWord.getText()
						.toString().trim());
				break;
			case R.id.login_forget:
				startTo(ForgetPasswordActivity.class);
				break;
			case R.id.login_user:
				startTo(RegisterActivity.class);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		userName = (EditText) findViewById(R.id.login_username);
		passWord = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_login).setOnClickListener(listener);
		findViewById(R.id.login_forget).setOnClickListener(listener);
		findViewById(R.id.login_user).setOnClickListener(listener);
		// Auto-login needs both preferences. A saved userName fills the field with phoneNumber
		// rather than the saved (encrypted) value, and only a non-empty stored password triggers
		// login.
		String stored = PreferenceUtils.getPrefString(getApplicationContext(),
				"passWord", "");
		if (!"".equals(PreferenceUtils.getPrefString(getApplicationContext(),
				"userName", ""))) {
			userName.setText(phoneNumber);
			if (!"".equals(stored)) {
				passWord.setText(stored);
				login(phoneNumber, stored);
			}
		}
	}

	/**
	 * 登录
	 */
	private void login(final String phone, final String password) {
		// The empty checks run on the trimmed input; nothing else about the format is validated
		// before the request.
		if ("".equals(phone)) {
			ToastUtil.show(getApplicationContext(), "请输入手机号");
			return;
		}
		if ("".equals(password)) {
			ToastUtil.show(getApplicationContext(), "请输入密码");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				// Both phone and password are encrypted before sending, and CHECKKEY goes along as
				// str.
				params.put("phones", DESHelper.getInstense().encrypt(phone));
				params.put("passwords", DESHelper.getInstense().encrypt(password));
				params.put("str", CHECKKEY);
				Message msg = new Message();
				try {
					String result = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr + ConectionURL.loginPath,
							params, null);
					JSONObject json = new JSONObject(result);
					// The server's state string becomes msg.what directly, so the handler cases 1,
					// -1 and 2 are the server's own codes. A non-numeric state throws
					// NumberFormatException and ends up as 0.
					msg.what = Integer.valueOf(json.getString("state"));
					if (msg.what == 1) {
						PreferenceUtils.setPrefString(getApplicationContext(),
								"userName", DESHelper.getInstense().encrypt(phone));
						PreferenceUtils.setPrefString(getApplicationContext(),
								"storeID", json.getString("storeIds"));
						PreferenceUtils.setPrefInt(getApplicationContext(),
								"accountType", json.getInt("accountType"));
						PreferenceUtils.setPrefString(getApplicationContext(),
								"passWord", password);
					}
				} catch (IOException e) {
					// 10 marks a network failure; parse failures use 0, which falls to the
					// handler's default branch.
					msg.what = 10;
				} catch (JSONException e) {
					msg.what = 0;
				} catch (NumberFormatException e) {
					msg.what = 0;
				}
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Runs on the main thread, so it may touch views. Any code without its own case, including 0,
	 * shows the generic server error.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				startTo(HomeActivity.class);
				finish();
				break;
			case -1:
				// Clearing the stored password stops onCreate from retrying the rejected password
				// automatically on the next launch.
				PreferenceUtils.setPrefString(getApplicationContext(), "passWord", "");
				passWord.setText("");
				ToastUtil.show(getApplicationContext(), "手机号或密码错误");
				break;
			case 2:
				ToastUtil.show(getApplicationContext(), "店铺正在审核中，审核通过后即可登录");
				break;
			case 10:
				ToastUtil.show(getApplicationContext(), "网络异常，请检查您的网络");
				break;
			default:
				ToastUtil.show(getApplicationContext(), "服务器异常，请稍后再试");
				break;
			}
		}
	};
}
