/*
 * Lets a store send a complaint or suggestion with a title, an optional contact and a body, pick
 * one of two kinds, and call a service number. One click listener handles the title bar back and
 * submit icons, the two kind options and the phone text. The options set type, which the
 * background thread in advice reads when building the form. advice posts the form through
 * UploadUtil and reports success or failure back on the UI thread through runOnUiThread or send
 * with TOASTKEY.
 */
package com.norvilio.forrest_s;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户投诉建议界面
 */
public class Complaint_Advice_Activity extends BaseActivity {

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One variable is reused for the selected and unselected icons in turn.
			Drawable drawable = null;
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.titlebar_image_right:
				// Title and body are required; the contact field is optional and is sent as "--"
				// when empty.
				if (editText1.length() == 0 || editText3.length() == 0) {
					ToastUtil.show(getApplicationContext(), "请先完善信息");
					break;
				}
				if (editText2.length() == 0) {
					advice("--");
				} else {
					advice(editText2.getText().toString().trim());
				}
				break;
			case R.id.complaint_text1: {
				// Picking option 1 gives it the orange choose4 icon and resets option 2 to the
				// grey choose3 icon; the next case mirrors this for option 2.
				type = 1;
				drawable = getResources().getDrawable(R.drawable.complaint_icon_choose4);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				textView1.setCompoundDrawables(drawable, null, null, null);
				textView1.setTextColor(0xFFFF9E01);
				drawable = getResources().getDrawable(R.drawable.complaint_icon_choose3);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				textView2.setCompoundDrawables(drawable, null, null, null);
				textView2.setTextColor(0xAA606366);
				break;
			}
			case R.id.complaint_text2:
				type = 2;
				drawable = getResources().getDrawable(R.drawable.complaint_icon_choose4);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				textView2.setCompoundDrawables(drawable, null, null, null);
				textView2.setTextColor(0xFFFF9E01);
				drawable = getResources().getDrawable(R.drawable.complaint_icon_choose3);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				textView1.setCompoundDrawables(drawable, null, null, null);
				textView1.setTextColor(0xAA606366);
				break;
			case R.id.complaint_text3: {
				// Asks for confirmation before placing the call.
				AlertDialog.Builder builder = new AlertDialog.Builder(Complaint_Advice_Activity.this);
				builder.setMessage("是否拨打客服电话");
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL dials at once rather than opening the dialer, which Android
						// allows only with the CALL_PHONE permission.
						Intent phoneIntent = new Intent("android.intent.action.CALL",Uri.parse("tel:0000-12345678"));
						Complaint_Advice_Activity.this.startActivity(phoneIntent);
					}
				});
				builder.show();
				break;
			}
			default:
				break;
			}
		}
	};
	private EditText editText1;
	private EditText editText2;
	private EditText editText3;
	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private TextView textcount;
	/**
	 * 1 or 2, changed only by the two option clicks.
	 */
	private int type = 1;

	/** 提交意见到服务器 */
	private void advice(final String phones) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The fields are read from the EditTexts when the thread runs, not when the button
				// was tapped.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("storeIds", PreferenceUtils.getPrefString(
						getApplicationContext(), "storeID", ""));
				map.put("idea", editText3.getText().toString().trim());
				map.put("title", editText1.getText().toString().trim());
				map.put("phones", DESHelper.getInstense().encrypt(phones));
				// type goes into the map as an Integer, not a string.
				map.put("type", type);
				try {
					String urlStr = ConectionURL.HTTP + ConectionURL.urlStr
							+ ConectionURL.complaintAndAdvicePath;
					String result = UploadUtil.post(urlStr, map, null);
					JSONObject json = new JSONObject(result);
					// State "1" shows a toast and closes the screen; any other state keeps the
					// screen open with a failure toast.
					if ("1".equals(json.getString("state"))) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ToastUtil.show(getApplicationContext(), "信息已提交");
								finish();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ToastUtil.show(getApplicationContext(), "服务器异常，提交失败");
							}
						});
					}
				} catch (IOException e) {
					// Network failures are reported through send with TOASTKEY and the message
					// text.
					send(TOASTKEY, "连接异常，请检查您的网络");
					e.printStackTrace();
				} catch (JSONException e) {
					send(TOASTKEY, "服务器异常，提交失败");
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complaint__advice_);

		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		// listener is passed here as well, so it also handles the title bar clicks.
		initTitleBar(0, "投诉建议", R.drawable.icon_tijiao, listener);

		textView1 = (TextView) findViewById(R.id.complaint_text1);
		textView2 = (TextView) findViewById(R.id.complaint_text2);
		textView3 = (TextView) findViewById(R.id.complaint_text3);
		textcount = (TextView) findViewById(R.id.complaint_count);
		editText1 = (EditText) findViewById(R.id.complaint_edit1);
		editText2 = (EditText) findViewById(R.id.complaint_edit2);
		editText3 = (EditText) findViewById(R.id.complaint_edit3);
		textView1.setOnClickListener(listener);
		textView2.setOnClickListener(listener);
		// 输入内容控制
		editText3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only a counter, shown as "n/140"; 25 characters give "25/140".
				String size = "<font color='#606366'>" + s.length() + "</font>";
				size = size + "<font>" + "/140" + "</font>";
				textcount.setText(Html.fromHtml(size));
			}
		});
		String html = "<font>紧急情况,请拨客服电话:</font>";
		// The number is underlined and coloured like a link; a tap reaches the complaint_text3
		// case, which asks before calling.
		html = html + "<u><font color='#0781be'>0000-12345678</font></u>"; // <u>表示添加下滑线
		textView3.setText(Html.fromHtml(html));
		textView3.setOnClickListener(listener);
	}
}
