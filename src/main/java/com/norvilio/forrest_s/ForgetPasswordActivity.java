/*
 * Runs the password-reset screen: the user requests a verification code for a phone number, then
 * submits that code with a new password. One click listener serves the back button, the code
 * button and the submit button. A code request starts a 60-second countdown on a Timer, fetches
 * the code on a worker thread and stores the server's reply in preferences. Submitting compares
 * the typed code, DES-encrypted, against that stored reply before posting the reset and showing
 * the result through send.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.net.Conection;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ForgetPasswordActivity extends BaseActivity {
	private EditText editText1,editText2,editText3;
	private TextView checkword,btn;
	/**
	 * Shared by the title bar (passed to initTitleBar) and both buttons; it dispatches on the
	 * clicked view's id.
	 */
	public View.OnClickListener listener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.forget_btn:
				getPassWord();
				break;
			case R.id.forget_pass_checkword: 
				// The code request needs exactly 11 characters, while getPassWord accepts 11 or
				// more.
				if(editText1.getText().length()!=11){
					ToastUtil.show(ForgetPasswordActivity.this, "请确认您的手机号码");
				}else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The first tick runs at once and lowers timeS to 59, so message 1
								// is posted 60 times, one second apart, before message 2 is posted
								// at zero and the timer cancels itself.
								final Timer timer=new Timer(); 
								timeS=60;
								timer.schedule(new TimerTask(){   
									public void run() {   
										if(timeS==0){
											ForgetPasswordActivity.this.handler.sendEmptyMessage(2);
											timer.cancel();
										}else {
											timeS--;
											ForgetPasswordActivity.this.handler.sendEmptyMessage(1);
										}
									}   
								}, 0,1000);   
								List<NameValuePair>params=new ArrayList<NameValuePair>();
								// The phone number is DES-encrypted before it is sent; CHECKKEY
								// comes from BaseActivity.
								params.add(new BasicNameValuePair("data", DESHelper.getInstense().encrypt(editText1.getText().toString().trim())));
								params.add(new BasicNameValuePair("str", CHECKKEY));
								String url=ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.forgetChckwordPath;
								String str=Conection.httpJson(url, params);
								LogUtils.d("验证码"+str);
								JSONObject json = new JSONObject(str);
								String state = json.getString("state");
								// On state "1" the message is kept under "forgetcheckword" for
								// getPassWord to compare against; any state not listed here gets
								// no toast.
								if("1".equals(state)){
									String code =json.getString("message");
									PreferenceUtils.setPrefString(ForgetPasswordActivity.this.getApplicationContext(), "forgetcheckword",code);
								}else if("2".equals(state)){
									send(TOASTKEY, "该手机号未注册！！！");
								}else if("0".equals(state)){
									send(TOASTKEY, "服务器繁忙");
								}else if("-1".equals(state)){
									send(TOASTKEY, "验证码发送失败...");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				break;
			}
		};
	};
	/**
	 * Seconds left on the resend countdown, written by the timer thread and shown in the key 1
	 * label.
	 */
	int timeS;
	@Override
	public void send(int key, final Object object) {
		super.send(key, object);
		switch (key) {
		case 1:
			// Key 1 shows the seconds left and disables the code button until key 2 makes it
			// clickable again.
			checkword.setText(timeS+"秒后重发");
			checkword.setTextColor(0xffffffff);
			checkword.setClickable(false);
			checkword.setBackgroundResource(R.drawable.forget_btn_yanzheng1);
			break;
		case 2:
			checkword.setTextColor(0xff4db6e6);
			checkword.setClickable(true);
			checkword.setText("重发验证码");
			checkword.setBackgroundResource(R.drawable.forget_btn_yanzheng);
			break;
		default:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastUtil.show(getApplicationContext(), object.toString());
				}
			});
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		initView();
	}
	/**
	 * 初始化控件
	 */
	public void initView(){
		initTitleBar(0, "找回密码", -1, listener);
		checkword=(TextView)findViewById(R.id.forget_pass_checkword);
		editText1=(EditText)findViewById(R.id.forget_edit_phonenumber);
		editText2=(EditText)findViewById(R.id.forget_edit_checkword);
		editText3=(EditText)findViewById(R.id.forget_edit_password);
		btn=(TextView)findViewById(R.id.forget_btn);
		checkword.setOnClickListener(listener);
		btn.setOnClickListener(listener);
		btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				  if(event.getAction()==MotionEvent.ACTION_DOWN){
					  btn.setTextColor(0xffffffff);
				  }else if (event.getAction()==MotionEvent.ACTION_UP) {
					  btn.setTextColor(0xff4db6e6);
				}
				// Returning false leaves the event unconsumed, so the click listener still runs
				// after the colour change.
				return false;
			}
		});
		
	}
	/**
	 * 通过输入正确手机号与验证码重设新密码
	 */
	private void getPassWord(){
		// Checks run in order (phone, then code, then password), so only the first failure is
		// reported.
		if(editText1.length()>=11){
			// With no stored code the default "-1" is compared, which fails unless encrypting the
			// typed code gives exactly "-1".
			if(editText2.length()>=6&&PreferenceUtils.getPrefString(getApplicationContext(), "forgetcheckword", "-1").equals(DESHelper.getInstense().encrypt(editText2.getText().toString().trim()))){
				if (editText3.length()>=6) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Map<String, Object> params=new HashMap<String, Object>();
								params.put("phones",DESHelper.getInstense().encrypt(editText1.getText().toString()));
								params.put("passwords", DESHelper.getInstense().encrypt(editText3.getText().toString().trim()));
								params.put("yzms", DESHelper.getInstense().encrypt(editText2.getText().toString().trim()));
								params.put("str", CHECKKEY);
								String url=ConectionURL.HTTP+ConectionURL.urlStr+ConectionURL.forgetResetPath;
								// Runs on the worker thread; the reply's state is then handled on
								// the UI thread, where finish is called.
								String result =UploadUtil.post(url, params, null);
								JSONObject json = new JSONObject(result);
								final String state = json.getString("state");
								LogUtils.d(result);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if("1".equals(state)){
											// Resetting the stored code to "-1" after success
											// means the same code no longer passes the check in
											// getPassWord.
											PreferenceUtils.setPrefString(getApplicationContext(),"forgetcheckword","-1");
											send(1001, "保存成功");
											finish();
										}else if("0".equals(state)){
											send(1001, "服务器异常");
										}else if("-1".equals(state)){
											send(1001, "找不到数据");
										}else {
											send(1001, "验证码已过期");
										}
									}
								});
							} catch (IOException e) {
								// Callable from this worker thread because send's default branch
								// posts the toast to the UI thread.
								send(1001, "连接异常，请检查您的网络");
								e.printStackTrace();
							} catch (JSONException e) {
								// A reply that is not valid JSON, or has no "state", shows no
								// message to the user.
								e.printStackTrace();
							}
						}
					}).start();
				}else {
					send(TOASTKEY, "密码长度不能低于六位，请重新输入");
				}
			}else {
				send(TOASTKEY, "验证码错误，请重新输入");
			}
		}else {
			send(TOASTKEY, "手机号码有误，请重新输入");
		}
		
	}
}
