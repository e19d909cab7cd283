/*
 * Splash screen that waits 2000 ms via handler, then opens LoginActivity and finishes itself so
 * that back never returns here.
 */
package com.norvilio.forrest_s;

import android.os.Bundle;

import com.norvilio.forrest_s.base.BaseActivity;

/**
 * 启动页：显示片刻后进入登录页
 */
public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		setActionBarColor(0);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startTo(LoginActivity.class);
				finish();
			}
		}, 2000);
	}
}
