/*
 * Screen for composing a free ad: a required title, an optional body with a live 140-character
 * counter, and a grid of cropped 2:1 pictures that always ends with an "add" tile. Tapping the add
 * tile opens SelectPicPopuWindow, whose choice comes back as a result code and leads to the camera
 * or gallery, then the system crop, then showResizeImage, which saves the picture and inserts it
 * before the tile. Publishing builds a hand-written JSON payload, encrypts it, saves a screenshot
 * of the form and uploads everything on a worker thread. The worker reports back only through
 * handler message codes 1 to 6, which drive the progress dialog, toasts and closing the screen.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.FreeADGridAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.StorePicInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.DateString;
import com.norvilio.forrest_s.utils.ImageUti;
import com.norvilio.forrest_s.utils.SaveBitmap;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.AutoGridView;
import com.norvilio.forrest_s.view.SelectPicPopuWindow;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InlinedApi", "HandlerLeak" })
public class Free_AD_Activity extends BaseActivity {

	// Request codes that onActivityResult uses to tell results apart. IMAGE_REQUEST_CODE serves
	// both the picker popup and the gallery pick.
	private static final int CAMERA_REQUEST_CODE = 1;
	// Fixed file at the external storage root for camera output, so each new capture overwrites
	// the previous one.
	private static final String IMAGE_FILE_NAME = "free.jpg";
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int RESIZE_REQUEST_CODE = 2;
	private EditText editText1;
	private EditText editText2;
	private TextView count, publish, tips;
	private AutoGridView gridView;
	// The adapter list always ends with the add tile, which has no path, so the picture count is
	// size() - 1.
	private FreeADGridAdapter adapter;
	private Bitmap bmp;
	private ProgressDialog mProgressDialog;
	// Read from the "viewType" extra. When it is 1, the title bar and tips are shown and the
	// one-picture limit is lifted.
	private int type = 0;

	private ScrollView UIView;
	private Bitmap photo = null;
	// Per-user temp folder that prefixes every saved picture path; it is deleted after a
	// successful upload.
	private String picSavePath;

	// Runs on the main thread. Code 1 shows a non-cancelable dialog, 2 means success, 3 a server
	// or JSON error, 4 a rate limit whose obj holds the formatted time, 5 closes the screen and 6
	// an I/O failure.
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mProgressDialog = new ProgressDialog(Free_AD_Activity.this, ProgressDialog.THEME_HOLO_LIGHT);
				mProgressDialog.setProgress(0);
				mProgressDialog.setMessage("数据提交中，请勿关闭当前页面");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();

			}
			if (msg.what == 2) {
				mProgressDialog.dismiss();
				ToastUtil.show(getApplicationContext(), "发送成功");
				// The 2000 ms delay leaves the success toast visible before finish() runs through
				// message 5.
				handler.sendEmptyMessageDelayed(5, 2000);

			}
			if (msg.what == 3) {
				ToastUtil.show(getApplicationContext(), "服务器异常");
				mProgressDialog.dismiss();

			}
			if (msg.what == 4) {
				mProgressDialog.dismiss();
				ToastUtil.show(getApplicationContext(),
						"您已在" + msg.obj + "前发布过免费广告，请稍后再发布！！");

			}
			if (msg.what == 5) {
				finish();
			}
			if (msg.what == 6) {
				mProgressDialog.dismiss();
				ToastUtil.show(getApplicationContext(), "发送失败，网络或SD卡异常");
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free__ad_);

		type = getIntent().getIntExtra("viewType", 0);
		tips = (TextView) Free_AD_Activity.this.findViewById(R.id.free_ad_tips);
		publish = (TextView) this.findViewById(R.id.free_ad_publish);
		picSavePath = SaveBitmap.setFilePath(phoneNumber + File.separator
				+ "temp");

		if (type == 1) {
			initTitleBar(0, "免费广告", -1, listener);
			tips.setVisibility(View.VISIBLE);
			
			publish.setText("免费发布");
		} 

		UIView = (ScrollView) this.findViewById(R.id.free_ad_view);

		// Any touch on the form hides the keyboard. Returning false lets the ScrollView still
		// handle scrolling.
		UIView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager m = (InputMethodManager) Free_AD_Activity.this
						.getSystemService(INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(Free_AD_Activity.this.getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});

		setActionBarColor(this.getResources().getColor(R.color.nomal_yellow));
		count = (TextView) this.findViewById(R.id.free_ad_count);
		editText1 = (EditText) this.findViewById(R.id.free_ad_edit1);
		editText2 = (EditText) this.findViewById(R.id.free_ad_edit2);
		gridView = (AutoGridView) this.findViewById(R.id.free_ad_gridView);

		editText2.addTextChangedListener(new TextWatcher() {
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
				// Renders the counter as HTML: after 12 characters it reads "12/140" with the
				// number in grey. The watcher never trims the text; it only shows a warning.
				String tem = "<font color='#606366'>" + s.length() + "</font>";
				tem += "<font>/140</font>";
				count.setText(Html.fromHtml(tem));

				if (s.length() >= 140) {
					ToastUtil.show(getApplicationContext(), "输入字数不能超过140字");
				}
			}
		});

		publish.setOnClickListener(listener);
		// Pressed colours are swapped by hand. Returning false keeps the click listener firing.
		publish.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					publish.setTextColor(0xffffffff);
					publish.setBackgroundResource(R.drawable.btn_yellow1);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					publish.setBackgroundResource(R.drawable.btn_yellow);
					publish.setTextColor(0xfff19803);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					publish.setBackgroundResource(R.drawable.btn_yellow);
					publish.setTextColor(0xfff19803);
				}
				return false;
			}
		});

		adapter = new FreeADGridAdapter(this);

		bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.store_management_bg_add);

		// The add tile has a null path and must stay the last element, because the publish loop
		// and the swap in showResizeImage rely on that.
		adapter.addData(new StorePicInfo(bmp, null));

		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
									long id) {
				// A size of 10 means 9 pictures plus the add tile.
				if (adapter.getlist().size() == 10) {
					ToastUtil.show(Free_AD_Activity.this, "图片数9张已满");
				} else {

					if (index == adapter.getlist().size() - 1) {

						// When type is not 1, the picker opens only while the list holds just the
						// tile, so at most one picture can be added.
						if (type == 1 || adapter.getlist().size() < 2) {
							// 弹出底部对话框
							Intent intent = new Intent(getApplicationContext(),
									SelectPicPopuWindow.class);
							startActivityForResult(intent, IMAGE_REQUEST_CODE);
						}

					}
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch goes on resultCode first because the popup reports the user's choice as its
		// result code. Java requires TAKE_PHOTO and PICK_PHOTO to differ from RESULT_OK, since
		// duplicate case labels are not allowed.
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case IMAGE_REQUEST_CODE:
						resizeImage(data.getData());
						break;
					case CAMERA_REQUEST_CODE:
						if (isSdcardExisting()) {
							// The camera wrote to the getImageUri() file, so the returned intent
							// is not read.
							resizeImage(getImageUri());
						} else {
							ToastUtil.show(getApplicationContext(),
									"未找到存储卡，无法存储照片！");
						}
						break;

					case RESIZE_REQUEST_CODE:
						if (data != null) {
							showResizeImage(data);
						}
						break;
				}
				break;

			case SelectPicPopuWindow.TAKE_PHOTO:// 拍照
				if (isSdcardExisting()) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// Asks the camera to write the full image to the fixed file instead of
					// returning a thumbnail.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					startActivityForResult(intent, CAMERA_REQUEST_CODE);
				} else {
					ToastUtil.show(getApplicationContext(), "请插入sd卡");
				}
				break;
			case SelectPicPopuWindow.PICK_PHOTO:// 相册
				Intent intent1 = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent1, IMAGE_REQUEST_CODE);
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isSdcardExisting() {
		final String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	public void resizeImage(Uri uri) {

		// Requests a 2:1 crop scaled to 400x200. Because return-data is true, the bitmap comes
		// back in the "data" extra under RESIZE_REQUEST_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESIZE_REQUEST_CODE);
	}

	private void showResizeImage(Intent data) {
		Bundle extras = data.getExtras();

		if (extras != null) {
			photo = extras.getParcelable("data");

			// Falls back to decoding the "filePath" extra when no bitmap was returned.
			if (photo == null) {
				String filePath = extras.getString("filePath");
				if (!TextUtils.isEmpty(filePath)) {
					photo = ImageUti.decodeBitmap(filePath);

				}
			}

			// The name drops the first four digits of the millis: 1700000123456 becomes
			// "000123456free.jpg".
			String picName = (System.currentTimeMillis() + "").substring(4)
					+ "free.jpg";
			String picPath = picSavePath + picName;

			SaveBitmap.saveBitmap(picSavePath, picName, photo);

			adapter.addData(new StorePicInfo(photo, null, picPath));
			// addData appends after the tile, and the swap moves the picture in front of it: [A,
			// add] plus B gives [A, add, B], then [A, B, add].
			Collections.swap(adapter.getlist(), adapter.getlist().size() - 1,
					adapter.getlist().size() - 2);
			// The adapter is set again so the grid re-measures with the new item.
			gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

		}

	}

	private Uri getImageUri() {
		return Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), IMAGE_FILE_NAME));
	}

	// Shared by the publish button and the title bar back button, which gets this listener through
	// initTitleBar.
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.free_ad_publish:
					if (editText1.getText().length() == 0) {
						ToastUtil.show(getApplicationContext(), "请输入广告标题！");
						editText1.requestFocus();
					} else {
						// The message is handled only after onClick returns, so the dialog appears
						// after the screenshot and payload are built.
						handler.sendEmptyMessage(1);
						final Map<String, File> files = new HashMap<String, File>();
						final Map<String, Object> params = new HashMap<String, Object>();

						params.put(
								"str",
								CHECKKEY);

						String content = "";

						if (editText2.getText().length() == 0) {
							// An empty body is sent as "--".
							content = "--";
						} else {
							content = editText2.getText().toString().trim();
						}

						StringBuffer sBuffer = new StringBuffer();
						// Title and content are escaped with JSONObject.quote. storeId goes
						// through Integer.valueOf, which throws NumberFormatException for a
						// non-numeric value. Example result:
						// {"title":"T","content":"--","photo":"freeADCut.jpg","storeId":5,"adPphotos":[{"photo":"123free.jpg"}]}.
						sBuffer.append("{\"title\":")
								.append(JSONObject.quote(editText1.getText().toString().trim()))
								.append(",\"content\":").append(JSONObject.quote(content))
								.append(",\"photo\":\"").append("freeADCut.jpg")
								.append("\",\"storeId\":").append(Integer.valueOf(storeID));
						sBuffer.append(",\"adPphotos\":[");

						if (adapter.getlist().size() - 1 != 0) {
							// Pictures sit at indices 0 to size-2. They are uploaded as
							// free1..freeN and listed by the file name after the last '/'.
							for (int i = 0; i < adapter.getlist().size() - 1; i++) {
								files.put(
										"free" + (i + 1),
										new File(adapter.getlist().get(i)
												.getPicPath()));
								sBuffer.append("{\"photo\":\"")
										.append(adapter
												.getlist()
												.get(i)
												.getPicPath()
												.substring(
														adapter.getlist()
																.get(i)
																.getPicPath()
																.lastIndexOf("/") + 1));
								// The entry at size-2 is the last picture, so it gets no trailing
								// comma.
								if (i == adapter.getlist().size() - 2) {
									sBuffer.append("\"}");
								} else {
									sBuffer.append("\"},");
								}

							}

						}

						sBuffer.append("]}");

						// The whole JSON travels encrypted in "data", with CHECKKEY in "str".
						params.put("data", DESHelper.getInstense().encrypt(
								sBuffer.toString()));

						// 广告截图

						SaveBitmap.saveBitmap(
								"freeADCut.jpg",
								ImageUti.getBitmapFromView(UIView));
						// The form screenshot is uploaded as "cut", and its file name matches the
						// "photo" field in the JSON.
						files.put(
								"cut",
								new File(SaveBitmap.ALBUM_PATH + "freeADCut.jpg"));

						// The upload runs off the main thread, and its results reach the UI only
						// through the handler.
						new Thread(new Runnable() {


							@Override
							public void run() {
								try {
									String str = UploadUtil.post(ConectionURL.HTTP
											+ ConectionURL.urlStr
											+ ConectionURL.freeADSavePath, params,
											files);
									System.out.println(str);
									JSONObject json = new JSONObject(str);
									// State "1" clears the temp pictures and reports success.
									// State "-1" formats the "time" field into message 4. Any
									// other state counts as a server error.
									if ("1".equals(json.getString("state"))) {

										SaveBitmap.delete(new File(picSavePath));
										handler.sendEmptyMessage(2);

									} else if ("-1".equals(json.getString("state"))) {
										long time = json.getLong("time");
										Message msg = new Message();
										msg.what = 4;
										msg.obj = DateString
												.getDHMSFbyMillis2(time);
										handler.sendMessage(msg);
									} else {
										handler.sendEmptyMessage(3);
									}
								} catch (IOException e) {
									// Network or file failures map to code 6, while a response
									// that does not parse as JSON maps to code 3.
									e.printStackTrace();
									handler.sendEmptyMessage(6);
								} catch (JSONException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(3);
								}
							}
						}).start();
					}
					break;

				case R.id.titilebar_back:
					Free_AD_Activity.this.finish();
					break;
			}
		}

	};
}
