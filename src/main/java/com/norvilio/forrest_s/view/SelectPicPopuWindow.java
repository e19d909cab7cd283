package com.norvilio.forrest_s.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.norvilio.forrest_s.R;

/**
 * 选择图片来源（拍照、相册）的弹出界面，以startActivityForResult启动：
 * 拍照返回resultCode 1，相册返回2，取消不设结果（RESULT_CANCELED）
 */
public class SelectPicPopuWindow extends Activity implements View.OnClickListener {

	public static final int TAKE_PHOTO = 1;
	public static final int PICK_PHOTO = 2;

	private View layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popuwindow);
		layout = findViewById(R.id.pop_layout);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	/** 点在弹出框外面时关闭 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < layout.getTop()) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			setResult(TAKE_PHOTO);
			break;
		case R.id.btn_pick_photo:
			setResult(PICK_PHOTO);
			break;
		default:
			break;
		}
		finish();
	}
}
