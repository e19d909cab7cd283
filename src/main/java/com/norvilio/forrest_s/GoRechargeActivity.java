/*
 * Tops up the store balance. The screen shows the account and the cached balance. The user enters
 * an amount, picks one of two payment channels, and presses the pay button, which hands the amount
 * to PaymentClient. PaymentClient reports back through a callback that closes the progress dialog
 * and shows a result dialog. The balance shown on screen is read once in onCreate and is not
 * refreshed by this code.
 */
package com.norvilio.forrest_s;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;

import pay.PaymentClient;

/**
 * 充值：给店铺余额充值，通过支付平台付款
 */
public class GoRechargeActivity extends BaseActivity {

	private EditText amount;
	private CheckBox check1;
	private CheckBox check3;
	private ProgressDialog progressDialog;

	/**
	 * Shared by the title bar and the views wired in onCreate. The two layout rows behave like a
	 * radio pair: each click checks one box and clears the other.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.go_recharge_layout1:
				check1.setChecked(true);
				check3.setChecked(false);
				break;
			case R.id.go_recharge_layout3:
				check1.setChecked(false);
				check3.setChecked(true);
				break;
			case R.id.go_recharge_btn:
				recharge();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go_recharge);
		initTitleBar(0, "充值", -1, listener);
		((TextView) findViewById(R.id.go_recharge_account)).setText(phoneNumber);
		((TextView) findViewById(R.id.go_recharge_balance)).setText(PreferenceUtils
				.getPrefString(getApplicationContext(), "balance", "0.00"));
		amount = (EditText) findViewById(R.id.go_recharge_amount);
		check1 = (CheckBox) findViewById(R.id.go_recharge_check1);
		check3 = (CheckBox) findViewById(R.id.go_recharge_check3);
		findViewById(R.id.go_recharge_layout1).setOnClickListener(listener);
		findViewById(R.id.go_recharge_layout3).setOnClickListener(listener);
		findViewById(R.id.go_recharge_btn).setOnClickListener(listener);
	}

	private void recharge() {
		// Only an empty amount is rejected. The trimmed text is passed on as typed, with no
		// numeric check here.
		final String money = amount.getText().toString().trim();
		if (money.length() == 0) {
			ToastUtil.show(getApplicationContext(), "请输入充值金额");
			return;
		}
		progressDialog = ProgressDialog.show(this, null, getString(R.string.paying));
		// The WeChat channel is used only when check1 is ticked, so with neither box ticked the
		// payment goes through the Alipay channel.
		PaymentClient.pay(check1.isChecked() ? PaymentClient.CHANNEL_WECHAT
				: PaymentClient.CHANNEL_ALIPAY, phoneNumber, money,
				new PaymentClient.PayCallback() {
					@Override
					public void onPayResult(int result) {
						// The dialog is dismissed before the finishing check so it never outlives
						// the activity. No result dialog is built once the activity is finishing.
						progressDialog.dismiss();
						if (isFinishing()) {
							return;
						}
						String text;
						if (result == PaymentClient.RESULT_PAID) {
							text = "充值成功，已充值" + money + "元";
						} else {
							text = "支付未完成，余额未变";
						}
						new AlertDialog.Builder(GoRechargeActivity.this)
								.setTitle(R.string.pay_result_tip)
								.setMessage(getString(R.string.pay_result_callback_msg, text))
								.setPositiveButton("确定", null).show();
					}
				});
	}
}
