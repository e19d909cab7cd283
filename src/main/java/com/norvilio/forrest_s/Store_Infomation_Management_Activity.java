/*
 * Lets the user edit a store's name, introduction, phone and address plus a grid of titled photos,
 * then upload everything and save it locally. The form and grid start from values saved in
 * preferences, and the grid adapter always keeps an "add" placeholder as its last item. A gallery
 * pick sets pathImage in onActivityResult; onResume then shrinks and saves that image and inserts
 * it before the placeholder. Tapping a photo opens Store_PicInfo_Activity with the serialized
 * list, and its result replaces the grid. The upload button validates the form, and upLoadInfo
 * posts on a worker thread, reporting back to the main thread through handler messages.
 */
package com.norvilio.forrest_s;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.forrest_s.adapter.StoreInfoGridAdapter;
import com.norvilio.forrest_s.base.BaseActivity;
import com.norvilio.forrest_s.entity.StorePicInfo;
import com.norvilio.forrest_s.entity.StorePicSInfo;
import com.norvilio.forrest_s.net.ConectionURL;
import com.norvilio.forrest_s.net.UploadUtil;
import com.norvilio.forrest_s.utils.DESHelper;
import com.norvilio.forrest_s.utils.ImageUti;
import com.norvilio.forrest_s.utils.ListUtil;
import com.norvilio.forrest_s.utils.LogUtils;
import com.norvilio.forrest_s.utils.PreferenceUtils;
import com.norvilio.forrest_s.utils.SaveBitmap;
import com.norvilio.forrest_s.utils.ToastUtil;
import com.norvilio.forrest_s.view.AutoGridView;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: Store_Infomation_Management_Activity
 * @Description: 店铺管理
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class Store_Infomation_Management_Activity extends BaseActivity {
	// The last cell is always the placeholder, so every loop over real photos stops at size - 1.
	private AutoGridView gridView1;
	private StoreInfoGridAdapter adapter;
	// Placeholder bitmap, kept so onActivityResult can re-append it after replacing the list.
	private Bitmap bmp;

	private EditText editText1, editText2, editText3, editText4;

	private TextView textView;
	// Request code for the gallery pick; the photo-detail screen uses request code 7.
	private final int IMAGE_OPEN = 1; // 打开图片标记

	// Set in onActivityResult, then used and reset to null in onResume, so each picked image is
	// added once.
	private String pathImage; // 选择图片路径
	public List<String> picPathList; // 图片地址集合
	// Reused by getCurrentPicInfo, which clears it on every call, so the returned list changes on
	// the next call.
	public List<StorePicSInfo> picInfoList; // 图片实体集合
	private Bitmap photo = null; // 图片

	// Folder for the shrunken photo copies; upLoadInfo builds the same path again to find the
	// files to send.
	private String picSavePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store__information__management_);
		setActionBarColor(getResources().getColor(R.color.nomal_yellow));
		initTitleBar(R.drawable.icon_cancel33, "店铺管理", R.drawable.icon_upload,
				listener);
		picSavePath = SaveBitmap.setFilePath(phoneNumber+File.separator+"storePhoto");
		picPathList = new ArrayList<String>();
		picInfoList = new ArrayList<StorePicSInfo>();
		editText1 = (EditText) findViewById(R.id.store_edit1);
		editText2 = (EditText) findViewById(R.id.store_edit2);
		editText3 = (EditText) findViewById(R.id.store_edit3);
		editText4 = (EditText) findViewById(R.id.store_edit4);
		editText1.setText(PreferenceUtils.getPrefString(getApplicationContext(),
				"storeName", ""));
		// "--" is what an upload stores for an empty introduction, so it is shown as a blank
		// field.
		if("--".equals(PreferenceUtils.getPrefString(getApplicationContext(),
				"storeProfile", ""))){
			editText2.setText("");
		}else{
		editText2.setText(PreferenceUtils.getPrefString(getApplicationContext(),
				"storeProfile", ""));
		}
		editText3.setText(PreferenceUtils.getPrefString(getApplicationContext(),
				"storeTel", ""));
		editText4.setText(PreferenceUtils.getPrefString(getApplicationContext(),
				"storeAddress", ""));
		textView = (TextView) findViewById(R.id.store_info_count);

		// 设置editText2文本的变化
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
				// Counter shows the current length out of 140, e.g. 25 characters gives "25/140"
				// with the count in grey.
				String htmlstr = "<font color='#606366'>" + s.length()
						+ "</font>";
				htmlstr += "<font>/140</font>";
				textView.setText(Html.fromHtml(htmlstr));
			}
		});

		adapter = new StoreInfoGridAdapter(this);
		gridView1 = (AutoGridView) findViewById(R.id.store_info_gridView);

		String listStr = PreferenceUtils.getPrefString(getApplicationContext(),
				"storePhotoInfo", "");
		// Saved photos are added before the placeholder so that the placeholder ends up last.
		initInfo(listStr);

		bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.store_management_bg_add);
		// The click handler and upLoadInfo rely on this placeholder being at index size - 1.
		adapter.addData(new StorePicInfo(bmp, null));
		gridView1.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// 为控件设置监听
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// E.g. with 3 photos the size is 4, so position 3 opens the gallery and positions
				// 0-2 open the detail screen.
				if (position == adapter.getlist().size() - 1) {
					ToastUtil.show(Store_Infomation_Management_Activity.this,
							"添加图片");
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, IMAGE_OPEN);
				} else {
					Intent intent = new Intent();
					intent.setClass(Store_Infomation_Management_Activity.this,
							Store_PicInfo_Activity.class);
					try {
						// Sends the list without the placeholder and the tapped index; if
						// serialization throws, the screen still opens, without the extras.
						intent.putExtra(
								"storeInfoListStr",
								ListUtil.List2String(getCurrentPicInfo()));
						intent.putExtra("selectPosition", position);
					} catch (IOException e) {
						e.printStackTrace();
					}

					startActivityForResult(intent, 7);
				}

			}
		});
	}

	/**
	 * 返回结果处理：相册选择的图片、图片信息编辑结果
	 * 
	 * @param requestCode
	 *            请求码
	 * @param resultCode
	 *            结果码
	 * @param data
	 *            返回的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only turns the content URI into a file path through the DATA column; onResume adds the
		// image.
		if (resultCode == RESULT_OK && requestCode == IMAGE_OPEN) {
			Uri uri = data.getData();
			// If the authority is empty, pathImage stays unchanged and nothing is added.
			if (!TextUtils.isEmpty(uri.getAuthority())) {
				// 查询选择图片
				Cursor cursor = getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, null,
						null, null);
				// 返回 没找到选择图片
				if (null == cursor) {
					return;
				}
				// 光标移动至开头 获取图片路径
				cursor.moveToFirst();
				pathImage = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();
			}
		}

		// Result 5 from request 7 carries the edited list, which replaces the grid contents before
		// the placeholder is re-appended.
		if (resultCode == 5 && requestCode == 7) {
			String picInfoMsg = data.getStringExtra("storePicInfo");
			try {
				List<StorePicSInfo> lInfos = ListUtil.String2List(picInfoMsg);
				List<StorePicInfo> aInfos = new ArrayList<StorePicInfo>();
				for (int i = 0; i < lInfos.size(); i++) {
					aInfos.add(new StorePicInfo(lInfos.get(i).getTitle(), lInfos
							.get(i).getPicPath()));
				}
				adapter.setList(aInfos);
				adapter.addData(new StorePicInfo(bmp, null));
				adapter.notifyDataSetChanged();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// On return from the gallery this runs after onActivityResult, so pathImage is already set
		// here.
		if (TextUtils.isEmpty(pathImage) == false) {
			Bitmap addbmp = ImageUti.getSmallBitmap(pathImage);
			// The file name is the text after the last slash, e.g. "/sdcard/DCIM/a.jpg" gives
			// "a.jpg", saved under picSavePath.
			SaveBitmap.saveBitmap(picSavePath,pathImage.substring(pathImage.lastIndexOf("/") + 1),addbmp);
			LogUtils.d(pathImage.substring(pathImage.lastIndexOf("/") + 1));
			adapter.addData(new StorePicInfo(addbmp, null,pathImage.substring(pathImage.lastIndexOf("/") + 1)));
			// addData appends after the placeholder, so the swap moves the new image before it,
			// e.g. [p1, add, new] becomes [p1, new, add].
			Collections.swap(adapter.getlist(), adapter.getlist().size() - 1,
					adapter.getlist().size() - 2);
			gridView1.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			pathImage = null;
		}
	}

	// Turns every adapter item except the trailing placeholder into a serializable StorePicSInfo;
	// with only the placeholder present it returns an empty list.
	private List<StorePicSInfo> getCurrentPicInfo() {
		picInfoList.clear();
		if (adapter.getlist().size() > 1) {
			for (int i = 0; i < adapter.getlist().size() - 1; i++) {
				StorePicInfo item = adapter.getlist().get(i);
				StorePicSInfo picSInfo = new StorePicSInfo(item.getTitle(),
						item.getPicPath());
				picInfoList.add(picSInfo);
			}
		}
		return picInfoList;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.clear();
		adapter = null;
		picPathList.clear();
		picPathList = null;
		picInfoList.clear();
		picInfoList = null;
		bmp = null;
	}

	// An empty string adds nothing; if parsing fails, the error is printed and items added before
	// the failure stay in the grid.
	public void initInfo(String str) {
		if (TextUtils.isEmpty(str) == false) {
			try {
				List<StorePicSInfo> storeInfoList = ListUtil.String2List(str);
				for (int i = 0; i < storeInfoList.size(); i++) {
					picPathList.add(storeInfoList.get(i).getPicPath());
					adapter.addData(new StorePicInfo(storeInfoList.get(i)
							.getTitle(), storeInfoList.get(i).getPicPath()));
				}
				gridView1.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	// 转义JSON字符串值中的特殊字符
	private static String escapeJson(String value) {
		if (value == null) {
			return "null";
		}
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	// Message 1 shows the progress dialog first; the parameters are built on the calling thread,
	// and only the post runs on the worker thread.
	public void upLoadInfo() {
		// 上传店铺信息
		handler.sendEmptyMessage(1);

		// An empty introduction is sent as "--", the same marker onCreate treats as blank.
		String content = "--";
		if (editText2.getText().toString().trim().length() != 0) {
			content = editText2.getText().toString().trim();
		}

		final StringBuffer infoBuffer = new StringBuffer();
		infoBuffer.append("{\"storeName\":\"")
				.append(escapeJson(editText1.getText().toString().trim()))
				.append("\",\"recommend\":\"").append(escapeJson(content))
				.append("\",\"telephone\":\"")
				.append(escapeJson(editText3.getText().toString().trim()))
				.append("\",\"storeAddress\":\"")
				.append(escapeJson(editText4.getText().toString().trim())).append("\"}");

		// Builds one object per real photo, with no comma after index size - 2 and "--" for a
		// missing title; e.g. two photos (size 3): i=0 ends "},", and i=1 ends "}".
		StringBuffer photosBuffer = new StringBuffer();
		photosBuffer.append("{\"photos\":[");
		for (int i = 0; i < adapter.getlist().size() - 1; i++) {
			StorePicInfo item = adapter.getlist().get(i);
			photosBuffer.append("{\"photo\":\"")
					.append(escapeJson(item.getPicPath()))
					.append("\",\"title\":\"");
			if (i == adapter.getlist().size() - 2) {
				if (item.getTitle() == null) {
					photosBuffer.append("--").append("\"}");
				} else {
					photosBuffer.append(escapeJson(item.getTitle()))
							.append("\"}");
				}
			} else {
				if (item.getTitle() == null) {
					photosBuffer.append("--").append("\"},");
				} else {
					photosBuffer.append(escapeJson(item.getTitle()))
							.append("\"},");
				}
			}

		}
		photosBuffer.append("]}");
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", infoBuffer.toString());
		// Only the photo JSON goes through DESHelper; the store fields are sent as built.
		params.put("photos", DESHelper.getInstense().encrypt(photosBuffer.toString()));
		params.put("storeIds", PreferenceUtils.getPrefString(getApplicationContext(),
				"storeID", ""));
		params.put("str", CHECKKEY);
		LogUtils.d("data"+infoBuffer.toString());
		LogUtils.d("photos"+photosBuffer.toString());
		LogUtils.d("storeIds"+PreferenceUtils.getPrefString(getApplicationContext(),
				"storeID", ""));

		// The map is a field, read later by the worker thread. Keys run store1, store2, … in grid
		// order, and each value is the folder plus the item's picPath.
		files = new HashMap<String, File>();
		if (adapter.getlist().size() - 1 != 0) {
			for (int i = 0; i < adapter.getlist().size() - 1; i++) {
				 files.put("store" + (i + 1),
						 new File(SaveBitmap.setFilePath(phoneNumber+File.separator+"storePhoto") + adapter.getlist().get(i).getPicPath()));
				LogUtils.d((files.get("store" + (i + 1)).getAbsolutePath())+"files.path");
			}
		}

		new Thread(new Runnable() {

			public void run() {

				try {
					String str = UploadUtil.post(ConectionURL.HTTP
							+ ConectionURL.urlStr
							+ ConectionURL.storeInfoUpdatePath, params, files);
					JSONObject json = new JSONObject(str);
					// State "1" writes the fields back to the preference keys that onCreate reads,
					// sets RESULT_OK and sends 2. State "-1" sends 3, any other state sends 4, an
					// IOException sends 6 and bad JSON sends 4.
					if ("1".equals(json.getString("state"))) {
						try {

							PreferenceUtils.setPrefString(getApplicationContext(),
									"storeName",
									editText1.getText().toString().trim());
							if (editText2.getText().toString().trim().length()!=0) {
								PreferenceUtils.setPrefString(getApplicationContext(),
									"storeProfile",
									editText2.getText().toString().trim());
							} else {
								PreferenceUtils.setPrefString(getApplicationContext(),
										"storeProfile",
										"--");
							}
							PreferenceUtils.setPrefString(getApplicationContext(),
									"storeTel", editText3.getText().toString().trim());
							PreferenceUtils.setPrefString(getApplicationContext(),
									"storeAddress",
									editText4.getText().toString().trim());
							// Same key that onCreate passes to initInfo, so the saved grid comes
							// back on the next visit.
							PreferenceUtils.setPrefString(getApplicationContext(),
									"storePhotoInfo", ListUtil
											.List2String(getCurrentPicInfo()));
						} catch (IOException e) {
							e.printStackTrace();
						}

						Intent intent = new Intent();
						Store_Infomation_Management_Activity.this.setResult(
								RESULT_OK, intent);

						handler.sendEmptyMessage(2);
					} else if ("-1".equals(json.getString("state"))) {
						LogUtils.d("失败");
						handler.sendEmptyMessage(3);
					} else {
						LogUtils.d("失败");
						handler.sendEmptyMessage(4);
					}

				} catch (IOException e) {
					handler.sendEmptyMessage(6);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(4);
				}
			}
		}).start();

	}

	/**
	 * 消息处理
	 */
	Map<String, File> files = null;
	// Codes: 1 shows the dialog; 2 reports success and schedules 5; 3, 4 and 6 close the dialog
	// and show an error; 5 finishes the screen.
	Handler handler = new Handler() {
		// Created only by message 1; upLoadInfo always sends 1 before its worker thread can send
		// 2, 3, 4 or 6.
		ProgressDialog mProgressDialog = null;

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mProgressDialog = new ProgressDialog(
						Store_Infomation_Management_Activity.this,
						AlertDialog.THEME_HOLO_LIGHT);
				mProgressDialog.setProgress(0);
				mProgressDialog.setMessage("数据提交中，请勿关闭当前页面");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();

			}
			if (msg.what == 2) {
				mProgressDialog.dismiss();
				ToastUtil.show(Store_Infomation_Management_Activity.this
						.getApplicationContext(), "发送成功");
				// The 2-second delay lets the toast show before finishing; setResult(2) there
				// replaces the earlier RESULT_OK.
				handler.sendEmptyMessageDelayed(5, 2000);
			}
			if (msg.what == 3) {
				mProgressDialog.dismiss();
				ToastUtil.show(Store_Infomation_Management_Activity.this
						.getApplicationContext(), "店铺信息异常！！");
			}
			if (msg.what == 4) {
				mProgressDialog.dismiss();
				ToastUtil.show(Store_Infomation_Management_Activity.this
						.getApplicationContext(), "服务器异常");
			}
			if (msg.what == 5) {
				Store_Infomation_Management_Activity.this.setResult(2);
				Store_Infomation_Management_Activity.this.finish();
			}
			if (msg.what == 6) {
				mProgressDialog.dismiss();
				ToastUtil.show(Store_Infomation_Management_Activity.this
						.getApplicationContext(), "请检查SD卡或您的网络");
			}
		}
	};

	/**
	 * 标题栏返回和上传按钮的点击监听
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titilebar_back:
				finish();
				break;
			case R.id.titlebar_image_right:
				Log.d("vivi", "存储");
				// Checks run in order and only the first failure is shown; the phone number needs
				// more than 7 characters, so 8 digits pass.
				if(editText1.getText().toString().trim().length() <= 0){
					ToastUtil.show(getApplicationContext(), "店铺名称不能为空");
				}else if (editText3.getText().toString().trim().length() <= 7) {
					ToastUtil.show(getApplicationContext(), "请填写完整的联系电话");
					editText3.requestFocus();
				}else if (editText4.getText().toString().trim().length() <= 0){
					ToastUtil.show(getApplicationContext(), "店铺地址不能为空");
				}else{
					upLoadInfo();
				}
				
			}
		}
	};
}
