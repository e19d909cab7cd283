/*
 * Lets the user attach one 2:1 cropped picture to a bid and upload it, then moves on to the next
 * page the server says is still open for editing. The image view opens a picture popup, then the
 * camera or gallery, then the system crop, and each step comes back through onActivityResult. The
 * crop result is saved to disk and becomes the only entry in files. Publishing posts files and the
 * bid id on a worker thread, which reports back through mHandler message codes. On success
 * isBiddingSuccess stores the next bid JSON in preferences and setTitle shows it again.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.ImageUti;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.SaveBitmap;
import com.norvilio.forrest_s.utils.ScreenUtils;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.SelectPicPopuWindow;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class BiddingADEditActivity extends BaseActivity {

	private ProgressDialog mProgressDialog;

	/**
	 * Holds the latest cropped bitmap; it is replaced on every crop.
	 */
	private Bitmap photo = null;

	/**
	 * One fixed name, used for both the camera output file and the saved crop, so each new picture
	 * overwrites the last.
	 */
	private static final String IMAGE_FILE_NAME = "biddingAD.jpg";
	/**
	 * Request codes tell apart the gallery, camera and crop results once the result code is
	 * RESULT_OK.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESIZE_REQUEST_CODE = 2;
	private String pathImage, picSavePath;

	private TextView title, publish;

	/**
	 * Indexed by the server's 1-based page number minus one, so page 1 maps to index 0 and page 8
	 * to index 7.
	 */
	private String[] areasString = { "首页第一页", "首页第二页", "首页第三页", "首页第四页", "惊喜第一页",
			"惊喜第二页", "惊喜第三页", "惊喜第四页" };

	/**
	 * Stays null until setTitle reads a stored bid whose state is "1"; publishing sends whatever
	 * value it has.
	 */
	private String bidIdString;

	/**
	 * Filled only by showResizeImage, so an empty map means no picture has been cropped yet.
	 */
	private Map<String, File> files;

	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bidding_adedit);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		publish = (TextView) findViewById(R.id.bidding_ad_publish);
		initTitleBar(0, "竞价广告", -1, listener);
		title = (TextView) findViewById(R.id.bidding_ad_area);
		setTitle();
		publish.setText("立即发布");
		LogUtils.d("-----" + DESHelper.getInstense().encrypt("你好"));
		image = (ImageView) findViewById(R.id.bidding_view);
		image.setOnClickListener(listener);
		image.setMaxWidth(ScreenUtils.getScreenWidth(getApplicationContext()));
		// Half the screen width keeps the view at the same 2:1 ratio as the crop.
		image.setMaxHeight(ScreenUtils.getScreenWidth(getApplicationContext()) / 2);
		publish.setOnClickListener(listener);
		picSavePath = SaveBitmap.setFilePath(phoneNumber);
		files = new HashMap<String, File>();
	}

	private void setTitle() {
		String string = PreferenceUtils.getPrefString(getApplicationContext(),
				"bidId", "{state=\"-1\"}");
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(string);
			if ("1".equals(jsonObject.getString("state"))) {
				// For example, a stored page of 3 shows areasString[2]; the areas value is stored
				// encrypted and decrypted here.
				title.setText("您当前正在编辑的页面是\n"
						+ DESHelper.getInstense().decrypt(
								jsonObject.getString("areas"))
						+ "\n"
						+ areasString[jsonObject.getInt("page") - 1]);
				bidIdString = jsonObject.getString("bidId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode first, because the popup is started with request code 0, the same
		// as IMAGE_REQUEST_CODE, and only its result code marks a take or pick choice. The
		// language forbids duplicate case labels, so those codes differ from RESULT_OK.
		switch (resultCode) {
		// result from the picture picker popup: take a photo
		case SelectPicPopuWindow.TAKE_PHOTO:
			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// 判断存储卡是否可以用，可用进行存储

			if (isSdcardExisting()) {
				// The camera writes to the fixed file, so its result is later read from
				// getImageUri and not from the returned data.
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
						getImageUri());
				intentFromCapture.putExtra(
						MediaStore.EXTRA_VIDEO_QUALITY, 0);
				startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
			} else {
				ToastUtil.show(getApplicationContext(), "请插入sd卡");
			}
			break;

		// result from the picture picker popup: choose from gallery
		case SelectPicPopuWindow.PICK_PHOTO:
			Intent intentFromGallery = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
			break;

		case RESULT_OK:
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// Gallery results carry the picked image's URI in data.
				resizeImage(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				if (isSdcardExisting()) {
					resizeImage(getImageUri());
				} else {
					ToastUtil.show(getApplicationContext(), "未找到存储卡，无法存储照片！");
				}
				break;
			case RESIZE_REQUEST_CODE:
				if (data != null) {
					showResizeImage(data);
				}
				break;
			}
			break;
		}
		// Calls the base handler after this class has dispatched the result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 检查sdcard是否存在
	 */
	private boolean isSdcardExisting() {
		final String state = Environment.getExternalStorageState();
		// Only a mounted state counts; a read-only mount returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.bidding_view:
				// Uses request code 0, so the popup's answer comes back with requestCode 0 and its
				// own result code.
				startActivityForResult(new Intent(getApplicationContext(),
						SelectPicPopuWindow.class), 0);
				break;
			case R.id.bidding_ad_publish:
				if (files.size() == 0) {
					ToastUtil.show(getApplicationContext(), "请先添加图片");
				} else {
					// Message 1 creates the dialog that codes 2, 3, 4 and 6 later dismiss, so it
					// is sent before the thread starts.
					mHandler.sendEmptyMessage(1);
					final Map<String, Object> params = new HashMap<String, Object>();
					params.put("storeIds", PreferenceUtils.getPrefString(
							getApplicationContext(), "storeID", "--"));
					params.put("bidId", bidIdString);

					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								String result = UploadUtil.post(
										ConectionURL.HTTP
												+ ConectionURL.urlStr
												+ ConectionURL.biddingADSavePath,
										params, files);
								JSONObject jsonObject = new JSONObject(
										result);
								// State "1" is success, "-1" is a missed edit window or a bad bid,
								// and any other state counts as a server error.
								if ("1".equals(jsonObject.getString("state"))) {
									mHandler.sendEmptyMessage(2);
								} else if ("-1".equals(jsonObject
										.getString("state"))) {
									mHandler.sendEmptyMessage(4);
								} else {
									mHandler.sendEmptyMessage(3);
								}
							} catch (IOException e) {
								// A network or file failure maps to code 6; a reply that is not
								// JSON, or has no state, maps to code 3.
								mHandler.sendEmptyMessage(6);
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(3);
								e.printStackTrace();
							}

						}
					}).start();

				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void resizeImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 2);
		// A 2:1 aspect with a 400 by 200 output matches the image view's limits.
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 200);
		// Asks the crop app to return the bitmap in the result extras under "data".
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESIZE_REQUEST_CODE);
	}

	/**
	 * 调用系统的裁剪后图片回传data显示图片
	 * 
	 * @param picdata
	 */
	private void showResizeImage(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// If no bitmap comes back in "data", the bitmap is decoded from a "filePath" extra
			// when one is present.
			photo = extras.getParcelable("data");
			if (photo == null) {
				String filePath = extras.getString("filePath");
				if (!TextUtils.isEmpty(filePath)) {
					photo = ImageUti.decodeBitmap(filePath);
				}
			}
			image.setImageBitmap(photo);
			// The saved file path is built by joining picSavePath and the name directly, so
			// picSavePath is expected to end with a separator.
			SaveBitmap.saveBitmap(picSavePath, IMAGE_FILE_NAME, photo);
			// Clearing first keeps exactly one file in the upload, the latest crop.
			files.clear();
			files.put(IMAGE_FILE_NAME, new File(picSavePath + IMAGE_FILE_NAME));
		}
	}

	private Uri getImageUri()
	{
		// Points at the root of external storage, shared by the camera output and the crop input.
		return Uri.fromFile(new File(
				android.os.Environment.getExternalStorageDirectory(),
				IMAGE_FILE_NAME));
	}

	/**
	 * Message codes: 1 shows the dialog, 2 is success, 3 is another server state or a reply that is
	 * not JSON, 4 is state -1, 5 closes the page, 6 is an IO failure. Codes 2, 3, 4 and 6 assume
	 * message 1 already created mProgressDialog.
	 */
	Handler mHandler = new Handler() {
		@SuppressLint("InlinedApi")
		public void handleMessage(Message msg) {
			// The handler is created on the UI thread, so each code runs there and may touch
			// views.
			if (msg.what == 1) {
				mProgressDialog = new ProgressDialog(BiddingADEditActivity.this,
						ProgressDialog.THEME_HOLO_LIGHT); // 实例化
				mProgressDialog.setProgress(0);
				mProgressDialog.setMessage("数据提交中，请勿关闭当前页面");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show(); // 显示进度条框
			}
			if (msg.what == 2) {
				mProgressDialog.dismiss();
				ToastUtil.show(getApplicationContext(), "发送成功,请继续编辑其他页面");
				// Runs only after a successful upload, to fetch the next page to edit.
				isBiddingSuccess();
			}
			if (msg.what == 3) {
				ToastUtil.show(getApplicationContext(), "服务器异常");
				mProgressDialog.dismiss();
			}
			if (msg.what == 4) {
				mProgressDialog.dismiss();
				ToastUtil.show(getApplicationContext(), "您已错过编辑时间或竞价信息有误");
			}
			if (msg.what == 5) {
				finish();
			}
			if (msg.what == 6) {
				mProgressDialog.dismiss();
				ToastUtil.show(getApplicationContext(), "请检查您的网络或SD卡");
			}
		};
	};

	private void isBiddingSuccess() {
		// Network work is kept off the UI thread; failures here are only logged, and the dialog
		// was already dismissed by code 2.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Map<String, Object> params = new HashMap<String, Object>();
				params.put("storeIds", PreferenceUtils.getPrefString(
						getApplicationContext(), "storeID", ""));
				try {
					String result = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.biddingIsSuccessPath, params, null);
					JSONObject jsonObject = new JSONObject(result);
					LogUtils.d("bidding++++++=====" + result);
					if ("1".equals(jsonObject.getString("state"))) {
						// Stores the whole reply under "bidId", which setTitle parses again, so
						// the reply is expected to carry state, areas, page and bidId.
						PreferenceUtils.setPrefString(getApplicationContext(),
								"bidId", result);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setTitle();
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ToastUtil
										.show(BiddingADEditActivity.this,
												"暂无其他广告页面需要编辑，页面将在两秒后关闭");
								// Code 5 finishes the activity two seconds later, to match the
								// toast text.
								mHandler.sendEmptyMessageDelayed(5, 2000);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}).start();
	}
}
