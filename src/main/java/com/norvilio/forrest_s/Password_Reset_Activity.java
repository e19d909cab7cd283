/*
 * Menu screen with two rows. The login-password row opens Password_Reset_Info_Activity with
 * passInfo set to 1, and the payment-password row opens PassWord_Pay_Reset_Activity. The title-bar
 * back button closes the screen.
 */
package com.norvilio.forrest_s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.norvilio.forrest_s.base.BaseActivity;

public class Password_Reset_Activity extends BaseActivity {
	private LinearLayout login_password;
	private LinearLayout pay_password;

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.password_login:
				Intent intent = new Intent(Password_Reset_Activity.this,
						Password_Reset_Info_Activity.class);
				intent.putExtra("passInfo", 1);
				startActivity(intent);
				break;
			case R.id.password_pay:
				startTo(PassWord_Pay_Reset_Activity.class);
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password__reset_);
		initTitleBar(0, "密码修改", -1, listener);
		this.setActionBarColor(this.getResources().getColor(R.color.nomal_yellow));
		login_password=(LinearLayout) findViewById(R.id.password_login);
		pay_password=(LinearLayout) findViewById(R.id.password_pay);
		// Both rows share the one listener, which dispatches on the clicked view's id.
		login_password.setOnClickListener(listener);
		pay_password.setOnClickListener(listener);
	}

}
