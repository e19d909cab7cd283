/*
 * Collects a coupon's minimum spend, discount, number of copies and description, shows a live
 * payment total, and submits the coupon on a background thread once the pay password is accepted.
 * The text watchers keep discount and copiesNum current, and paySum reads both for the payMoney
 * label and the pay dialog. The add button checks the required fields and sends code 0, which
 * opens the pay dialog. A correct password runs addCashCoupon, which sends 1 before its request
 * and then one of 2, 3 or 4. Those codes, like 5, are the same numbers as the cases of send.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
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
import com.norvilio.forrest_s.utils.LogUtils;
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
 * ClassName: CashCouponAddActivity<br>
 * Description: 添加代金券界面 <br>
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class CashCouponAddActivity extends BaseActivity {

	// Only read by the add-button check and the request body; it plays no part in the payment
	// total.
	private EditText targetMoney;
	private EditText discountMoney;
	private EditText copies;
	private EditText context;

	private TextView count;
	private TextView validity;
	private TextView payMoney;

	private PayDialog payDialog;
	private ProgressDialog mProgressDialog;
	private Button addButton;

	// The last integers parsed from the discount and copies fields, 0 while a field is empty; both
	// watchers write them and paySum reads them.
	private int discount = 0;
	private int copiesNum = 0;

	// Runs the UI step for a status code; none of the cases read obj.
	@Override
	@SuppressLint("NewApi")
	public void send(int what, Object obj) {
		super.send(what, obj);
		switch (what) {
		case 0:
			// Amount shown is paySum(). For example, discount 5 and copies 3 gives "￥1.50".
			payDialog = new PayDialog(CashCouponAddActivity.this,
					R.style.ThemeTransparent, "代金券", "￥" + paySum(),
					new PayDialog.OnPayDialogListener() {

						@Override
						public void back(String result) {
							// Only result 1 submits; on 0 and 2 the dialog stays open so the user
							// can enter the password again.
							int res = payDialog.checkPayPassword(result);
							switch (res) {
							case -1:
								ToastUtil
										.show(getApplicationContext(),
												"没有设置支付密码");
								payDialog.dismiss();
								AlertDialog.Builder dialog = new AlertDialog.Builder(
										CashCouponAddActivity.this, AlertDialog.THEME_HOLO_LIGHT);
								dialog.setMessage("您还没有设置支付密码，请先设置支付密码。");
								dialog.setPositiveButton("马上设置",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												startTo(PassWord_Pay_Reset_Activity.class);
											}
										});
								dialog.setNegativeButton("取消", null);
								dialog.show();
								break;
							case 0:
								ToastUtil.show(getApplicationContext(),
										"连接异常");
								break;
							case 1:
								// addCashCoupon only starts a thread, so the dialog closes without
								// waiting for the server.
								addCashCoupon();
								payDialog.dismiss();
								break;
							case 2:
								ToastUtil.show(getApplicationContext(),
										"支付密码错误");
								break;
							default:
								break;
							}
						}
					});
			payDialog.show();
			break;
		case 1:
			// A new dialog is built for each submission; cases 2, 3 and 4 dismiss this field, so
			// they rely on case 1 having run first, which addCashCoupon does by sending 1 before
			// its request.
			mProgressDialog = new ProgressDialog(CashCouponAddActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setProgress(0);
			mProgressDialog.setMessage("数据提交中，请勿关闭当前页面");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			break;
		case 2:
			mProgressDialog.dismiss();
			ToastUtil.show(getApplicationContext(), "添加成功");
			// Result code 2 reaches an activity that started this one for a result.
			setResult(2);
			// Blocks further taps during the one-second wait before code 5 finishes the activity,
			// so the coupon is not submitted twice.
			addButton.setClickable(false);
			handler.sendEmptyMessageDelayed(5, 1000);
			break;
		case 3:
			mProgressDialog.dismiss();
			ToastUtil.show(getApplicationContext(),
					"服务器异常");
			break;
		case 4:
			mProgressDialog.dismiss();
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					CashCouponAddActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			dialog.setTitle("  ");
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			// Code 4 comes from a server state of "-1", shown here as a low balance with an offer
			// to recharge.
			dialog.setMessage("您的账户余额不足，马上充值？");
			dialog.setPositiveButton("去充值", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startTo(GoRechargeActivity.class);
						}
					});
			dialog.setNegativeButton("取消", null);
			dialog.show();
			break;
		case 5:
			finish();
			break;
		default:
			break;
		}
	}

	/** The sum to pay for the coupons: discount * copiesNum / 10.0 with two decimals. */
	private String paySum() {
		// The multiply is integer math before the divide; discount 20 and copies 10 give 200 /
		// 10.0 = 20.0, shown as "20.00".
		return new DecimalFormat("#0.00").format(discount * copiesNum / 10.0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_coupon_add);
		setActionBarColor(getResources().getColor(R.color.nomal_red));
		initTitleBar(0, "添加代金券", -1, listener);
		setTitleBarColor(getResources().getColor(R.color.nomal_red));

		targetMoney = (EditText) findViewById(R.id.cash_coupon_add_targetMoney);
		discountMoney = (EditText) findViewById(R.id.cash_coupon_add_discountMoney);
		copies = (EditText) findViewById(R.id.cash_coupon_add_copies);
		context = (EditText) findViewById(R.id.cash_coupon_add_context);
		count = (TextView) findViewById(R.id.cash_coupon_add_count);
		validity = (TextView) findViewById(R.id.cash_coupon_add_validity);
		payMoney = (TextView) findViewById(R.id.cash_coupon_add_pay_money);
		// Fixed text only; no validity value is sent in the request.
		validity.setText("有效期为30天");

		// 输入优惠金额
		discountMoney.addTextChangedListener(new TextWatcher() {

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
				// Empty text maps to 0, so clearing the field drops the total to "0.00" instead of
				// parsing an empty string.
				if (s.length() == 0) {
					discount = 0;
				} else {
					discount = Integer.valueOf(s.toString().trim());
				}
				// Each watcher recomputes payMoney from its own new value and the other field's
				// last stored value, as the pay dialog shows it.
				payMoney.setText(paySum());
			}
		});

		// 输入张数
		copies.addTextChangedListener(new TextWatcher() {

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
				if (s.length() == 0) {
					copiesNum = 0;
				} else {
					copiesNum = Integer.valueOf(s.toString().trim());
				}
				payMoney.setText(paySum());
			}
		});

		// 输入内容控制
		context.addTextChangedListener(new TextWatcher() {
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
				// Shows the length as "n/60" with the number in grey; 12 characters give "12/60".
				String size = "<font color='#606366'>" + s.length() + "</font>";
				size = size + "<font>" + "/60" + "</font>";
				count.setText(Html.fromHtml(size));
				// Only a warning toast at 60 or more characters; this watcher does not cut the
				// text.
				if (s.length() >= 60) {
					ToastUtil
							.show(getApplicationContext(), "你输入的内容已达到字数上限!");
				}
			}
		});

		addButton = (Button) findViewById(R.id.cash_coupon_add);
		// Changes the text colour on press and back on release or cancel; returning false lets the
		// click listener still get the tap.
		addButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					addButton.setTextColor(Color.WHITE);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					addButton.setTextColor(0xFF4EB7E7);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					addButton.setTextColor(0xFF4EB7E7);
				}
				return false;
			}
		});
		addButton.setOnClickListener(listener);

	}

	/**
	 * 按钮监听
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cash_coupon_add: {
				// The checks run in order and stop at the first failing field, which gets the
				// focus.
				if (targetMoney.length() == 0) {
					ToastUtil.show(getApplicationContext(), "目标金额不能为空");
					targetMoney.requestFocus();
					break;
				}
				if (discountMoney.length() == 0) {
					ToastUtil.show(getApplicationContext(), "优惠金额不能为空");
					discountMoney.requestFocus();
					break;
				}
				// The || short-circuits, so copies is parsed only when not empty; zero or less is
				// refused.
				if (copies.length() == 0
						|| Integer.valueOf(copies.getText().toString().trim()) <= 0) {
					ToastUtil.show(getApplicationContext(), "发放份数不能为0");
					copies.requestFocus();
					break;
				}
				// Only opens the pay dialog; nothing is sent until the password is accepted there.
				handler.sendEmptyMessage(0);
				break;
			}
			// The same listener is given to initTitleBar, so the back arrow lands here.
			case R.id.titilebar_back:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 添加new代金券
	 */
	public void addCashCoupon() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Shows the progress dialog before the network call.
					handler.sendEmptyMessage(1);
					String urlStr = ConectionURL.HTTP + ConectionURL.urlStr
							+ ConectionURL.CashCouponSavePath;

					String contextStr;
					// An empty description is sent as "--".
					if (context.length() == 0) {
						contextStr = "--";
					} else {
						contextStr = context.getText().toString().trim();
					}
					StringBuffer sBuffer = new StringBuffer();
					// The JSON is built by hand: amounts parse to Double, so "50" goes out as
					// "50.0", and amounts, status "1" and num are quoted strings; content goes
					// through JSONObject.quote, so quotes and backslashes in user text are
					// escaped.
					sBuffer.append("{\"downConsume\":\"")
							.append(Double.valueOf(targetMoney.getText()
									.toString().trim()))
							.append("\",\"favorableMonery\":\"")
							.append(Double.valueOf(discountMoney.getText()
									.toString().trim()))
							.append("\",\"status\":\"").append("1")
							.append("\",\"content\":").append(JSONObject.quote(contextStr))
							.append(",\"num\":\"")
							.append(Integer.valueOf(copies.getText().toString()
									.trim()))
							.append("\"}");
					List<NameValuePair> dataList = new ArrayList<NameValuePair>();
					// The whole JSON string is encrypted and sent as "data", with the store id
					// read from preferences (empty if unset).
					dataList.add(new BasicNameValuePair("data", DESHelper
							.getInstense().encrypt(sBuffer.toString())));
					dataList.add(new BasicNameValuePair("storeIds",
							PreferenceUtils.getPrefString(
									getApplicationContext(), "storeID", "")));
					dataList.add(new BasicNameValuePair("str",
							CHECKKEY));
					String result = Conection.httpJson(urlStr, dataList);
					// A null result means no usable response, shown as a server error.
					if (result == null) {
						handler.sendEmptyMessage(3);
						return;
					}
					JSONObject json = new JSONObject(result);
					LogUtils.d(result);
					// State "1" is success and "-1" is low balance; any other value, or a missing
					// or unparsable state through the JSONException catch, gives code 3.
					if ("1".equals(json.getString("state"))) {
						handler.sendEmptyMessage(2);
					} else if ("-1".equals(json.getString("state"))) {
						handler.sendEmptyMessage(4);
					} else {
						handler.sendEmptyMessage(3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

}
