/*
 * Lets a store settle part of its balance to an account. It loads the balance from the server,
 * lets the user pick settlement type 1 or 2 and type an amount, and checks that amount against the
 * displayed balance before asking for the payment password. mHandler is where all UI work happens
 * after background calls: codes 1 through 6 track the submission and 10 opens the PayDialog.
 * getBalance fills the balance label asynchronously from onCreate. Checks made before it finishes
 * parse whatever the label already shows, and a non-numeric label ends in the
 * NumberFormatException handlers.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.PayDialog;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结算界面 主要功能：输入结算账户，选择结算方式，输入金额，提交
 * 
 * 
 */
@SuppressLint("HandlerLeak")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettlemenActivity extends BaseActivity {

	private TextView balance;
	private CheckBox checkBox1, checkBox3;
	private EditText account, amount;
	private Button btn;
	private ProgressDialog mProgressDialog;
	private PayDialog payDialog;
	private LinearLayout layout1, layout3;

	/**
	 * 结算方式，1 或 2
	 */
	private int rechargeState = 1;

	/**
	 * 处理提交过程中的界面提示
	 */

	Handler mHandler = new Handler() {
		// Built with the no-arg constructor while the activity is being created, so messages run
		// on the main thread; the worker threads in settlement post here.
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				mProgressDialog = new ProgressDialog(SettlemenActivity.this,
						ProgressDialog.THEME_HOLO_LIGHT);
				/** 设置当前的进度 **/
				mProgressDialog.setProgress(0);
				/** 设置进度条的提示信息 **/
				mProgressDialog.setMessage("数据提交中，请勿关闭当前页面");
				mProgressDialog.setCancelable(false);
				/** 显示进度条 **/
				mProgressDialog.show();
			}

			/**
			 * 发送成功，关闭
			 */
			if (msg.what == 2) {
				mProgressDialog.dismiss();
				ToastUtil.show(getApplicationContext(), "数据提交成功，等待后台处理");
				// Waits 2000 ms so the success toast is seen before code 5 closes the screen.
				mHandler.sendEmptyMessageDelayed(5, 2000);
			}
			/**
			 * 服务器异常
			 */
			if (msg.what == 3) {
				ToastUtil.show(getApplicationContext(), "服务器异常");
				mProgressDialog.dismiss();
			}
			/**
			 * 余额不足，请重新输入金额
			 */
			if (msg.what == 4) {
				mProgressDialog.dismiss();
				ToastUtil.show(getApplicationContext(), "余额不足");
			}

			// Code 6 comes only from an IOException during settlement.
			if (msg.what == 6) {
				mProgressDialog.dismiss();
				ToastUtil.show(getApplicationContext(), "网络异常");
			}

			if (msg.what == 5) {
				finish();
			}

			if (msg.what == 10) {

				// Shows the typed amount with two decimals and no scaling, e.g. "12.5" becomes
				// ￥12.50; the click handler has already checked that it parses.
				payDialog = new PayDialog(SettlemenActivity.this,
						R.style.ThemeTransparent, "结算金额", "￥"
								+ new DecimalFormat("#0.00").format(Double
										.valueOf(amount.getText().toString()
												.trim())),
						new PayDialog.OnPayDialogListener() {

							@Override
							public void back(String password) {
								// Codes 0 and 2 leave the dialog open for another attempt; -1
								// closes it and offers to set a password.
								switch (payDialog.checkPayPassword(password)) {
								case -1:
									ToastUtil.show(getApplicationContext(),
											"没有设置支付密码");
									payDialog.dismiss();
									AlertDialog.Builder builder = new AlertDialog.Builder(
											SettlemenActivity.this,
											ProgressDialog.THEME_HOLO_LIGHT);
									builder.setMessage("您还没有设置支付密码，请先设置支付密码。");
									builder.setPositiveButton("马上设置",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													startTo(PassWord_Pay_Reset_Activity.class);
												}
											});
									builder.setNegativeButton("取消", null);
									builder.show();
									break;
								case 0:
									ToastUtil.show(getApplicationContext(),
											"服务器内部错误");
									break;
								case 1:
									// settlement posts code 1 and starts its thread before
									// returning, so the progress dialog replaces this one right
									// away.
									settlement();
									payDialog.dismiss();
									break;
								case 2:
									ToastUtil.show(getApplicationContext(),
											"密码错误");
									break;

								}
							}
						});
				payDialog.show();

			}

		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;

			// Tapping either the row or its checkbox selects the option. Both boxes are set
			// explicitly because a CheckBox toggles itself on click, which could otherwise uncheck
			// the chosen one.
			case R.id.settlement_recharge_layout1:
				rechargeState = 1;
				checkBox1.setChecked(true);
				checkBox3.setChecked(false);
				break;
			case R.id.settlement_recharge_check1:
				rechargeState = 1;
				checkBox1.setChecked(true);
				checkBox3.setChecked(false);
				break;

			case R.id.settlement_recharge_layout3:
				rechargeState = 2;
				checkBox1.setChecked(false);
				checkBox3.setChecked(true);
				break;
			case R.id.settlement_recharge_check3:
				rechargeState = 2;
				checkBox1.setChecked(false);
				checkBox3.setChecked(true);
				break;
			/**
			 * 结算按钮
			 */
			case R.id.settlement_recharge_btn:
				try {
					/**
					 * 结算金额不应该大于账号内金额
					 */
					if (amount.length() > 0 && Double.valueOf(amount.getText().toString()) >= Double
							.valueOf(balance.getText().toString())) {
						ToastUtil.show(getApplicationContext(), "您输入的金额太多了，账户没这么多钱了呢");
					} else {
						/**
						 * 当前金额信息必须完整
						 */
						if (account.length() > 0 && amount.length() > 0
								&& Double.valueOf(amount.getText().toString().trim()) > 0) {
							mHandler.sendEmptyMessage(10);
						} else {
							ToastUtil.show(getApplicationContext(), "请先完善您的信息");
						}
					}
				} catch (NumberFormatException e) {
					ToastUtil.show(getApplicationContext(), "请先完善您的信息");
				}

				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settlemen);

		initTitleBar(0, "我要结算", -1, listener);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));

		/**
		 * id组件找寻
		 */
		account = (EditText) findViewById(R.id.settlement_recharge_account);
		/**
		 * 默认账号就是绑定的电话号码
		 */
		account.setText(phoneNumber);
		balance = (TextView) findViewById(R.id.settlement_recharge_balance);
		/**
		 * 刷新账户余额
		 */
		getBalance();
		amount = (EditText) findViewById(R.id.settlement_recharge_amount);
		checkBox1 = (CheckBox) findViewById(R.id.settlement_recharge_check1);
		checkBox3 = (CheckBox) findViewById(R.id.settlement_recharge_check3);
		layout1 = (LinearLayout) findViewById(R.id.settlement_recharge_layout1);
		layout3 = (LinearLayout) findViewById(R.id.settlement_recharge_layout3);
		layout1.setOnClickListener(listener);
		layout3.setOnClickListener(listener);
		checkBox1.setOnClickListener(listener);
		checkBox3.setOnClickListener(listener);

		btn = (Button) findViewById(R.id.settlement_recharge_btn);
		btn.setOnClickListener(listener);
		/**
		 * 默认选中第一种结算方式
		 * 
		 */
		checkBox1.setChecked(true);

		/**
		 * 监听文本改变的状态，如果输入的结算金额大于账户金额的话，就提醒用户
		 */
		amount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only warns; unparseable input is ignored here and left to the button's checks.
				if (s.length() > 0) {
					try {
						if (Double.valueOf(s.toString()) >= Double
								.valueOf(balance.getText().toString())) {
							ToastUtil.show(getApplicationContext(), "您输入的金额太多了，账户没这么多钱了呢");
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		});
	}

	/**
	 * 从网络上获得当前的账户金额
	 */
	private void getBalance() {
		// Sends the stored store ID (empty if none) and the fixed str value as plain form fields,
		// unlike settlement, which encrypts its payload.
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("storeIds",PreferenceUtils.getPrefString(getApplicationContext(), "storeID", ""));
		params.put("str",
				CHECKKEY);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String res = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.storeBalancePath, params, null);
					// On a state other than "1" or an IOException, the label keeps its previous
					// text.
					JSONObject json = new JSONObject(res);
					LogUtils.d(res);
					if ("1".equals(json.getString("state"))) {// 成功
						LogUtils.d(DESHelper.getInstense().decrypt(
								json.getString("si")));
						// The "si" field holds DES-encrypted JSON with the balance parts.
						JSONObject jObject = new JSONObject(DESHelper
								.getInstense().decrypt(
										json.getString("si")));
						// The balance is integral divided by 100 plus monery; for example,
						// integral 250 and monery 3.5 give 6.00.
						final String money = new DecimalFormat("#0.00")
								.format(jObject.getDouble("integral") / 100.0
										+ jObject.getDouble("monery"));
						// Also cached under the "balance" preference.
						PreferenceUtils.setPrefString(
								getApplicationContext(), "balance", money);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								balance.setText(money);
							}
						});
					}
				} catch (IOException e) {
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * 请求后台服务器，结算账户余额
	 */
	private void settlement() {

		/**
		 * 提交数据准备，并给用户弹出相关的提示信息
		 */
		mHandler.sendEmptyMessage(1);

		// Runs on the calling thread, so building and encrypting the payload finishes before the
		// worker starts.
		StringBuffer sBuffer = new StringBuffer();
		// money is inserted unquoted as typed, so it becomes a JSON number; account is escaped
		// with JSONObject.quote. storeID passes through Integer.valueOf, which throws on
		// non-integer text. Example: type 2 and amount 12.5 give {"type":"2","money":12.5,...}.
		sBuffer.append("{\"type\":\"").append(rechargeState + "")
				.append("\",\"money\":").append(amount.getText().toString().trim())
				.append(",\"account\":").append(JSONObject.quote(account.getText().toString().trim())).append(",\"storeId\":")
				.append(Integer.valueOf(storeID)).append("}");
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", DESHelper.getInstense().encrypt(sBuffer.toString()));
		params.put("str",
				CHECKKEY);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String res = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr + ConectionURL.settelmentPath, params,
							null);
					JSONObject json = new JSONObject(res);
					LogUtils.d(res);
					// State "1" means accepted and "-1" means insufficient balance; anything else,
					// or a JSONException, shows code 3, and an IOException shows code 6.
					if ("1".equals(json.getString("state"))) {// 成功
						mHandler.sendEmptyMessage(2);
					}else if ("-1".equals(json.getString("state"))) {
						/**
						 * 余额不足，请用户不要在请求了
						 */
						mHandler.sendEmptyMessage(4);
					}else {
						mHandler.sendEmptyMessage(3);
					}
				} catch (IOException e) {
					mHandler.sendEmptyMessage(6);
				} catch (JSONException e) {
					mHandler.sendEmptyMessage(3);
					e.printStackTrace();
				}
			}
		}).start();

	}
}
