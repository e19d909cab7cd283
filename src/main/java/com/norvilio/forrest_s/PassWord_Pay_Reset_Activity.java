/*
 * Lets the store set its payment password. A verification code is requested from the server, and
 * then the typed code and the new password, entered twice, are checked and sent. Requesting a code
 * starts a one-second Timer that counts timeS down from 60 and posts codes 1 and 2 to handler;
 * send turns these into the countdown label and the resend state. Three TextWatchers track whether
 * the code field and both password fields hold at least six characters, and setBtnView restyles
 * the submit button from those flags. The code the server returns is kept in preferences under
 * "checkword", and resetPayPassword compares the encrypted input against it.
 */
package com.norvilio.forrest_s;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PassWord_Pay_Reset_Activity extends BaseActivity {
	private TextView checkwordT;
	private TextView btn;
	private EditText checkwordE;
	private EditText password1;
	private EditText password2;
	/**
	 * Set by the watchers: true once the code field, the first password and the second password,
	 * in that order, hold six or more characters.
	 */
	boolean isClickable = false;
	boolean isClickable2 = false;
	boolean isClickable3 = false;
	/**
	 * Seconds left before a code can be asked for again; the timer thread writes it and send reads
	 * it for the label.
	 */
	private int timeS;

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.resetpwd_text_checkword:
				getCheckword();
				break;
			case R.id.resetpwd_reset_btn:
				resetPayPassword();
				break;

			}
		}

		// Starts the countdown before the request is sent, so the label locks straight away even
		// if the request later fails.
		private void getCheckword() {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						final Timer timer = new Timer();
						timeS = 60;
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								// With delay 0 and period 1000, the first tick turns 60 into 59
								// and posts code 1. Each later tick does the same until the value
								// reaches 0, when code 2 restores the resend label and the timer
								// is cancelled.
								if (timeS == 0) {
									handler.sendEmptyMessage(2);
									timer.cancel();
								} else {
									timeS--;
									handler.sendEmptyMessage(1);

								}

							}
						}, 0, 1000);
						
						Map<String, Object> maps = new HashMap<String, Object>();
						maps.put("storeIds",PreferenceUtils.getPrefString(getApplicationContext(),"storeID",""));
						maps.put("str", CHECKKEY);
						String str = UploadUtil.post(ConectionURL.HTTP
								+ ConectionURL.urlStr
								+ ConectionURL.payGetChckwordPath, maps,
								null);
						JSONObject jsonObject = new JSONObject(str);
						String status = jsonObject.getString("state");
						LogUtils.d(str);
						// On state 1 the server's message field is stored as the checkword for
						// later comparison. States 0 and -1 show an error toast, and any other
						// state does nothing.
						if ("1".equals(status)) {
							PreferenceUtils.setPrefString(
									getApplicationContext(), "checkword",
									jsonObject.getString("message"));
						} else if ("0".equals(status)) {
							send(TOASTKEY, "服务器异常");
						} else if ("-1".equals(status)) {
							send(TOASTKEY, "短信发送失败");
						}
					} catch (JSONException e) {
						send(TOASTKEY, "服务器异常");
						e.printStackTrace();
					} catch (IOException e) {
						send(TOASTKEY, "网络异常");
						e.printStackTrace();
					}
				}
			}).start();

		}
	};

	/**
	 * Codes 1 and 2 are handled here after the base class has seen them. Code 1 shows the
	 * remaining seconds and disables the label; code 2 turns it back into a clickable resend link.
	 */
	@Override
	public void send(int key, Object object) {
		super.send(key, object);
		switch (key) {
		case 1:
			checkwordT.setText(timeS + "秒后重发");
			checkwordT.setTextColor(Color.WHITE);
			checkwordT.setClickable(false);
			checkwordT.setBackgroundResource(R.drawable.forget_btn_yanzheng1);
			break;
		case 2:
			checkwordT.setTextColor(0xff4db6e6);
			checkwordT.setClickable(true);
			checkwordT.setText("重发验证码");
			checkwordT.setBackgroundResource(R.drawable.forget_btn_yanzheng);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pass_word__pay__reset_);
		initTitleBar(0, "支付密码设置", -1, listener);
		this.setActionBarColor(this.getResources().getColor(
				R.color.nomal_yellow));
		checkwordT = (TextView) findViewById(R.id.resetpwd_text_checkword);
		checkwordT.setOnClickListener(listener);
		btn = (TextView) findViewById(R.id.resetpwd_reset_btn);
		btn.setOnClickListener(listener);
		checkwordE = (EditText) findViewById(R.id.resetpwd_edit_checkword);
		password1 = (EditText) findViewById(R.id.resetpwd_edit_password);
		password2 = (EditText) findViewById(R.id.resetpwd_edit_password2);
		checkwordE.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Six characters is the minimum each field needs before the submit button is shown
				// as active.
				if (s.length() >= 6) {
					isClickable = true;
				} else {
					isClickable = false;
				}
				setBtnView();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		password1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() >= 6) {
					isClickable2 = true;
				} else {
					isClickable2 = false;
				}

				setBtnView();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		password2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() >= 6) {
					isClickable3 = true;
				} else {
					isClickable3 = false;
				}

				setBtnView();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * The button gets the active background only when all three flags are true. Re-attaching the
	 * listener there also makes the view clickable again; otherwise it is marked not clickable and
	 * shown with the inactive background.
	 */
	private void setBtnView() {
		if (isClickable && isClickable2 && isClickable3) {
			btn.setOnClickListener(listener);
			btn.setBackgroundResource(R.drawable.password_btn_mactive);
		} else {
			btn.setClickable(false);
			btn.setBackgroundResource(R.drawable.password_btn_m);
		}
	}

	/**
	 * Checks run in order on the calling thread. The encrypted typed code must equal the stored
	 * checkword, and then both passwords must match. Only then is a request sent carrying the
	 * encrypted password and code.
	 */
	private void resetPayPassword() {
		String checkword = PreferenceUtils.getPrefString(getApplicationContext(),
				"checkword", "aa");
		if (!checkword
				.equals(DESHelper.getInstense().encrypt(checkwordE.getText().toString()))) {
			send(TOASTKEY, "验证码错误，请重新输入");
		} else if (!password1.getText().toString()
				.equals(password2.getText().toString())) {
			send(TOASTKEY, "两次输入的密码不一致，请重新输入");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Map<String, Object> maps = new HashMap<String, Object>();
						maps.put("storeIds",PreferenceUtils.getPrefString(getApplicationContext(),"storeID",""));
						maps.put("pays",DESHelper.getInstense().encrypt(password2.getText().toString().trim()));
						maps.put("yzms",DESHelper.getInstense().encrypt(checkwordE.getText().toString().trim()));
						maps.put("str", CHECKKEY);
						String str = UploadUtil.post(ConectionURL.HTTP
								+ ConectionURL.urlStr
								+ ConectionURL.paySavePath, maps,
								null);
						JSONObject jsonObject = new JSONObject(str);
						String status = jsonObject.getString("state");
						LogUtils.d(str);
						// State 1 is reported as saved and state 2 as changed, and both close the
						// screen. State 1 also replaces the stored checkword with "-1". State 0 is
						// a server error, and any other state is reported as an expired code.
						if ("1".equals(status)) {
							PreferenceUtils.setPrefString(
									getApplicationContext(), "checkword", "-1");
							send(TOASTKEY, "保存成功");
							finish();
						} else if ("0".equals(status)) {
							send(TOASTKEY, "服务器异常");
						} else if ("2".equals(status)) {
							send(TOASTKEY, "修改成功");
							finish();
						} else {
							send(TOASTKEY, "验证码失效");
						}
					} catch (IOException e) {
						send(TOASTKEY, "网络异常");
						e.printStackTrace();
					} catch (JSONException e) {
						send(TOASTKEY, "服务器异常");
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

}
