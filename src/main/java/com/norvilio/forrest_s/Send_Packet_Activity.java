/*
 * Lets the user attach a message to a red packet whose amount comes from the launching intent,
 * confirm it with a payment password, and submit it to the server. The send button posts code 10,
 * which opens a PayDialog. A correct password starts sendPackage on a worker thread. That thread
 * posts codes 1 through 4 back, so send can show progress, success, a server error or a top-up
 * prompt. Code 2 also schedules code 5 to close the screen, and pointM feeds the dialog, the
 * amount label and the request body.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.net.Conection;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.PayDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送红包界面
 * 
 */
@SuppressLint({ "InlinedApi", "HandlerLeak" })
public class Send_Packet_Activity extends BaseActivity {

	/**
	 * 留言、剩余字数、红包定值金额、发送按钮、对话框
	 */
	private EditText editText4;
	private TextView textView2, textView3;
	// Raw amount string from the "redMoney" extra; Double.valueOf in case 10 needs it to be
	// non-null and numeric before the pay dialog can open.
	private String pointM;
	private Button send;
	private PayDialog payDialog;

	/**
	 * 后台数据提交进度条
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * 点击事件
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			/**
			 * activity 返回键
			 */
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.titlebar_image_right:
				startTo(ExplainActivity.class);
				break;
			/**
			 * 发送按钮
			 */
			case R.id.send_package_btn_send:
				// The packet is never submitted straight from the button; code 10 first asks for
				// the payment password, and only a correct one leads to sendPackage.
				handler.sendEmptyMessage(10);
				break;

			default:
				break;
			}

		}
	};

	/**
	 * handler处理来自于网络通信的信息，提示用户交互界面
	 */
	@Override
	@SuppressLint("NewApi")
	public void send(int key, Object object) {
		super.send(key, object);
		// Each key matches a code posted through handler: 1 shows progress, 2 success, 3 failure,
		// 4 insufficient balance, 5 close, 10 ask for the password.
		switch (key) {
		/**
		 * 创建数据提交时候的进度条
		 */
		case 1:
			/** 说明类型 **/
			mProgressDialog = new ProgressDialog(Send_Packet_Activity.this,
					ProgressDialog.THEME_HOLO_LIGHT);
			/** 设置当前的进度 **/
			mProgressDialog.setProgress(0);
			/** 设置进度条的提示信息 **/
			mProgressDialog.setMessage("数据提交中，请勿关闭当前页面");
			// Not cancelable, so the progress stays up while the request runs; codes 2, 3 and 4
			// are the ones that dismiss it.
			mProgressDialog.setCancelable(false);
			/** 显示进度条 **/
			mProgressDialog.show();
			break;
		/**
		 * 网络通信正常，发送成功
		 */
		case 2:
			mProgressDialog.dismiss();
			ToastUtil.show(getApplicationContext(), "发送成功");
			// The 1000 ms delay lets the success toast appear before code 5 finishes the activity.
			handler.sendEmptyMessageDelayed(5, 1000);
			break;

		/**
		 * 服务器异常
		 */
		case 3:
			// Relies on code 1 having created mProgressDialog; sendPackage always posts 1 before
			// it can post 3.
			ToastUtil.show(getApplicationContext(), "服务器异常");
			mProgressDialog.dismiss();
			break;
		/**
		 * 余额不足，提示用户充值
		 */
		case 4:
			mProgressDialog.dismiss();
			AlertDialog.Builder dialogErr = new AlertDialog.Builder(Send_Packet_Activity.this,
					ProgressDialog.THEME_HOLO_LIGHT);
			dialogErr.setTitle("  ");
			dialogErr.setIcon(android.R.drawable.ic_dialog_alert);
			dialogErr.setMessage("您的账户余额不足，马上充值？");
			dialogErr.setPositiveButton("去充值",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startTo(GoRechargeActivity.class);
						}
					});
			// Cancel only closes the alert, leaving this screen open so the user can try again.
			dialogErr.setNegativeButton("取消", null);
			dialogErr.show();
			break;

		/**
		 * 红包发送成功，关闭当前的activity
		 */
		case 5:
			finish();
			break;
		/**
		 * 检测交易密码是否正确，必须要输入一个交易密码
		 */
		case 10:

			// The dialog shows pointM divided by 100 with two decimals, for example "1500" becomes
			// ￥15.00.
			payDialog = new PayDialog(Send_Packet_Activity.this,
					R.style.ThemeTransparent, "红包广告", "￥" + new DecimalFormat("#0.00").format(Double.valueOf(pointM)/100.0),
					new PayDialog.OnPayDialogListener() {

						@Override
						public void back(String str) {
							// Results handled here: -1 no password set, 0 server error, 1 correct,
							// 2 wrong, 3 connection problem. Only 1 submits, and only -1 and 1
							// close the dialog, so the user can retry after 0, 2 or 3.
							switch (payDialog.checkPayPassword(str)) {
							case -1:
								ToastUtil.show(getApplicationContext(), "没有设置支付密码");
								payDialog.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(Send_Packet_Activity.this, ProgressDialog.THEME_HOLO_LIGHT);
								builder.setMessage("您还没有设置支付密码，请先设置支付密码。");
								builder.setPositiveButton("马上设置", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										startTo(PassWord_Pay_Reset_Activity.class);
									}
								});
								builder.setNegativeButton("取消", null);
								builder.show();
								break;
							case 0:
								ToastUtil.show(getApplicationContext(), "服务器内部错误");
								break;
							case 1:
								// sendPackage returns at once because the request runs on its own
								// thread, so the dialog is dismissed without waiting for the
								// result.
								sendPackage();
								payDialog.dismiss();
								break;
							case 2:
								ToastUtil.show(getApplicationContext(), "密码错误");
								break;
							case 3:
								ToastUtil.show(getApplicationContext(), "连接异常");
								break;
							
							}
						}
					});
			payDialog.show();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send__packet_);
		pointM = getIntent().getStringExtra("redMoney");
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		initTitleBar(0, "发红包", R.drawable.icon_shuoming, listener);
		
		editText4 = (EditText) findViewById(R.id.send_package_explain);
		textView2 = (TextView) findViewById(R.id.send_package_text_count);
		textView3 = (TextView) findViewById(R.id.send_package_pay_money);
		// Shows the extra exactly as received, without the division by 100 used in the pay dialog.
		textView3.setText(pointM);
		send = (Button) findViewById(R.id.send_package_btn_send);
		send.setOnClickListener(listener);
		send.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Pressed drawable and white text on ACTION_DOWN, restored on ACTION_UP or
				// ACTION_CANCEL; returning false lets the click listener still receive the tap.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					send.setBackgroundResource(R.drawable.btn_yellow1);
					send.setTextColor(0xffffffff);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					send.setBackgroundResource(R.drawable.btn_yellow);
					send.setTextColor(0xfffd9604);
				}else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					send.setBackgroundResource(R.drawable.btn_yellow);
					send.setTextColor(0xfffd9604);
				}
				
				return false;
			}
		});

		editText4.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Renders the counter as, e.g., "12/40" with the current length in gray.
				String text = "<font color='#606366'>" + s.length() + "</font>";
				text += "<font>/40</font>";
				textView2.setText(Html.fromHtml(text));
				// Reaching 40 only shows a toast; nothing here shortens the text.
				if (s.length() >= 40) {
					ToastUtil.show(getApplicationContext(), "输入字数不能超过40字");
				}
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
	 * 发红包
	 */
	public void sendPackage() {
		// All network work stays off the UI thread; every UI change goes back through handler
		// codes.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					handler.sendEmptyMessage(1);
					String url = ConectionURL.HTTP + ConectionURL.urlStr
							+ ConectionURL.redSavePath ;
					String content;
					// An empty field is sent as "--". The length check is on the untrimmed text,
					// so a message of only spaces is sent as an empty string.
					if (editText4.length() == 0) {
						content = "--";
					} else {
						content = editText4.getText().toString().trim();
					}
					StringBuffer sBuffer = new StringBuffer();
					// JSON is assembled by hand. money and storeId are inserted between quotes
					// as-is, while content goes through JSONObject.quote so quotes and backslashes
					// in the message are escaped. storeId is empty when no "storeID" preference
					// exists.
					sBuffer.append("{\"money\":\"").append(pointM)
							.append("\",\"content\":").append(JSONObject.quote(content))
							.append(",\"storeId\":\"").append(PreferenceUtils.getPrefString(getApplicationContext(), "storeID", ""))
							.append("\"}");

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The whole JSON string is DES-encrypted and sent as the single data field,
					// next to the fixed str value.
					params.add(new BasicNameValuePair("data", DESHelper
							.getInstense().encrypt(sBuffer.toString())));
					/**
					 * 固定参数
					 */
					params.add(new BasicNameValuePair("str",
							CHECKKEY));

					String res = Conection.httpJson(url, params);
					// A null response counts as a server failure and shows code 3.
					if (res == null) {
						handler.sendEmptyMessage(3);
						return;
					}
					JSONObject json = new JSONObject(res);
					// State "1" means sent and "-1" means the balance is too low. Any other state
					// goes to code 3, as does a missing state key, because getString throws
					// JSONException into the catch below.
					if ("1".equals(json.getString("state"))) {// 成功
						handler.sendEmptyMessage(2);
					} else if ("-1".equals(json.getString("state"))) {// 余额不足
						handler.sendEmptyMessage(4);
					} else {
						handler.sendEmptyMessage(3);
					}

				} catch (JSONException e) {
					handler.sendEmptyMessage(3);
					e.printStackTrace();
				}
			}
		}).start();
	}

}
