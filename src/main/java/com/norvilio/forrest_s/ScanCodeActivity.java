/*
 * Hosts a QRCodeFragment in R.id.code under a title bar whose back button closes the screen.
 */
package com.norvilio.forrest_s;

import android.os.Bundle;
import android.view.View;

import com.norvilio.forrest_s.base.BaseActivity;

/**
 * 收款码页面：与“二维码”页相同的收款二维码
 */
public class ScanCodeActivity extends BaseActivity {

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.titilebar_back) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_code);
		initTitleBar(0, "扫码付款", -1, listener);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.code, new QRCodeFragment()).commit();
		}
	}
}
